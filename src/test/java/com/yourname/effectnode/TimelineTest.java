/*
 * Presses timeline controls by label through the AppTest helpers, advances simulated frame time in
 * milliseconds, and checks the model and camera values read straight from app.renderer. Keys are
 * set at 5 s of a 10 s clip, so the expected values are points on the line between keys.
 */
package com.yourname.effectnode;

import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;

// Jobs 6 and 7: model and camera animation on the timeline
public class TimelineTest extends AppTest {
    /**
     * These pick which bar timelineBar moves: the playhead time or the clip duration.
     */
    static final int TIME = 1000, DURATION = 2980;

    @Test
    public void modelAnimatesBetweenKeyframes() {
        GameObject cube = add("Cube");
        timelineButton("+ New");
        AnimationData anim = app.renderer.currentAnimation;
        assertEquals("Anim_1", anim.name);
        timelineBar(TIME, 500); // 5 s of 10
        ((EditText) app.findViewById(R.id.inspector_pos_x)).setText("4");
        timelineButton("+ KEYFRAME");
        // The clip already holds a key at 0 s, so the new 5 s key is the second one.
        assertEquals(2, anim.posXKeys.size());
        assertEquals(5f, anim.posXKeys.get(1).time, 0);

        timelineBar(TIME, 0);
        assertEquals(0f, cube.model.posX, 0);
        timelineButton("▶ Play");
        frames(2500);
        // Halfway from the 0 s key (x 0) to the 5 s key (x 4) gives 2.
        assertEquals(2f, cube.model.posX, 0.05f);

        timelineButton("🔁 Loop"); // now one-shot
        assertFalse(anim.looping);
        frames(8000);
        assertFalse(anim.isPlaying);
        // One-shot play stops at the 10 s end and holds the last key's x of 4.
        assertEquals(10f, anim.currentTime, 0);
        assertEquals(4f, cube.model.posX, 0);

        timelineButton("■ Stop All");
        assertEquals(0f, anim.currentTime, 0);
        assertEquals(0f, cube.model.posX, 0);
        timelineButton("▶▶ All");
        frames(1000);
        assertTrue(anim.isPlaying);
        // One second along a 0 to 4 ramp over 5 s gives 4 / 5 = 0.8.
        assertEquals(0.8f, cube.model.posX, 0.05f);

        float t = anim.currentTime;
        timelineBar(DURATION, 180); // 20 s: the time keeps its place
        assertEquals(20f, anim.duration, 0);
        // Going from a 10 s to a 20 s clip scales the playhead, so about 1 s becomes about 2 s.
        assertEquals(2 * t, anim.currentTime, 1e-4);

        timelineButton("Delete");
        assertTrue(app.renderer.animations.isEmpty());
        assertNull(app.renderer.currentAnimation);
        float x = cube.model.posX;
        frames(500); // a deleted animation no longer moves its model
        assertEquals(x, cube.model.posX, 0);
    }

    @Test
    public void playAllLeavesUnboundModelsAlone() {
        add("Cube");
        timelineButton("+ New");
        timelineButton("+ New"); // Anim_2, made on the Cube
        GameObject other = add("Cube");
        assertEquals("Cube_2", other.name);
        timelineButton("▶▶ All");
        // Only the first Cube carries animations, so Cube_2 gets no entry in the playing map.
        assertNull(app.renderer.modelAnimations.get(other.model));
    }

    @Test
    public void cameraFollowsItsKeyframes() {
        timelineButton("🎥 Camera");
        timelineButton("+ New");
        CameraAnimationData cam = app.renderer.cameraAnimation;
        assertNotNull(cam);
        timelineBar(TIME, 500);
        // 200 px across and 60 px down map to 100 and 30 degrees, half a degree per pixel.
        drag(100, 100, 300, 160); // orbit: +100 degrees around, +30 up
        assertEquals(100f, app.renderer.cameraRotY, 0);
        assertEquals(30f, app.renderer.cameraRotX, 0);
        app.renderer.cameraDistance = 10;
        app.renderer.cameraTargetX = 2;
        timelineButton("+ KEYFRAME");

        timelineBar(TIME, 0);
        assertEquals(0f, app.renderer.cameraRotY, 0);
        timelineButton("▶ Play");
        frames(2500);
        // At 2.5 s each camera value sits halfway to its 5 s key, as rotY from 0 to 100 gives 50.
        assertEquals(50f, app.renderer.cameraRotY, 1f);
        assertEquals(15f, app.renderer.cameraRotX, 0.3f);
        assertEquals(8f, app.renderer.cameraDistance, 0.05f);
        assertEquals(1f, app.renderer.cameraTargetX, 0.05f);
    }
}
