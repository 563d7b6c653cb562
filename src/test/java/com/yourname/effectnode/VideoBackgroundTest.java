/*
 * Builds a SceneRenderer without a GL surface, lets its first onSurfaceCreated make the
 * BackgroundManager, and runs a shadowed MediaPlayer through prepare, play, pause, seek and
 * release. Robolectric's main looper must be idled for the player's prepared and seek callbacks to
 * arrive.
 */
package com.yourname.effectnode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

// Job 14: video background, created on the GL thread's first surface
@RunWith(RobolectricTestRunner.class)
public class VideoBackgroundTest {

    @Test
    public void videoPlaysLoopingAndIsControlled() {
        Context ctx = RuntimeEnvironment.getApplication();
        Uri uri = Uri.parse("file:///sdcard/bg.mp4");
        // Registers an 8000 ms clip with a 100 ms preparation delay, so the player reports an 8 s
        // duration only after prepare completes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), new ShadowMediaPlayer.MediaInfo(8000, 100));
        MediaPlayer[] created = new MediaPlayer[1];
        // Captures the MediaPlayer the manager creates so the test can query it directly.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> created[0] = mp);

        SceneRenderer renderer = new SceneRenderer();
        assertNull(renderer.backgroundManager);
        renderer.onSurfaceCreated(null, null);
        BackgroundManager bg = renderer.backgroundManager;
        assertTrue(bg.getVideoTextureId() != 0);

        bg.setupVideoBackground(ctx, uri);
        assertFalse(bg.isVideoPlaying());
        // Runs pending tasks, then advances 100 ms to cover the preparation delay before playback
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(bg.isVideoPlaying());
        assertTrue(created[0].isLooping());
        assertTrue(created[0].isPlaying());
        assertEquals(16f / 9f, bg.getVideoAspectRatio(), 1e-6);
        assertEquals(8f, bg.getDuration(), 0);

        bg.pause();
        assertFalse(created[0].isPlaying());
        assertFalse(bg.isVideoPlaying());
        bg.seekTo(2.5f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2.5f, bg.getCurrentTime(), 0.01f);
        bg.play();
        assertTrue(created[0].isPlaying());

        // each frame lets the background update before clearing
        int[] updates = {0};
        // Swaps in a manager that only counts update calls, so one onDrawFrame must call update
        // exactly once.
        renderer.backgroundManager = new BackgroundManager() {
            @Override public void update() { updates[0]++; }
        };
        renderer.onDrawFrame(null);
        assertEquals(1, updates[0]);

        bg.release();
        assertFalse(bg.isVideoPlaying());
        assertEquals(0f, bg.getDuration(), 0);
    }
}
