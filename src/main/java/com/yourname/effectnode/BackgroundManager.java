/*
 * Plays a video into an OpenGL external (OES) texture for use as a background. The constructor
 * generates that texture and wraps it in a SurfaceTexture, so it must run on a thread with a
 * current GL context. setupVideoBackground builds a MediaPlayer that decodes into a Surface over
 * that SurfaceTexture and starts looped playback once async preparation finishes. onFrameAvailable
 * sets a volatile flag, and update, on the GL thread, consumes it and latches the newest frame.
 * release frees the player and Surface but keeps the texture for the next setup.
 */
package com.yourname.effectnode;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

// ==================== BACKGROUND MANAGER ====================
public class BackgroundManager implements SurfaceTexture.OnFrameAvailableListener {
    private int videoTextureId = 0;
    private MediaPlayer mediaPlayer;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private boolean isPlaying = false;
    private volatile boolean frameAvailable = false; // set on the callback thread
    /**
     * Stays at 16:9 until the prepared callback reads a real size, and also if the player reports
     * a width or height of 0.
     */
    private float videoAspectRatio = 16f / 9f;
    
    public BackgroundManager() {
        // Create video texture
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        videoTextureId = textures[0];
        
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 
            GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 
            GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        
        // Create SurfaceTexture
        surfaceTexture = new SurfaceTexture(videoTextureId);
        surfaceTexture.setOnFrameAvailableListener(this);
    }
    
    public void setupVideoBackground(Context context, Uri videoUri) {
        // Frees any previous player and Surface before replacing them, so repeated calls do not
        // leak decoders.
        release();
        
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(context, videoUri);
            surface = new Surface(surfaceTexture);
            mediaPlayer.setSurface(surface);
            mediaPlayer.setLooping(true);
            
            // Playback starts here because prepareAsync returns before the player is ready to
            // start.
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
                isPlaying = true;
                
                int vw = mp.getVideoWidth();
                int vh = mp.getVideoHeight();
                if (vw > 0 && vh > 0) {
                    // Example: a 1920x1080 video gives about 1.778.
                    videoAspectRatio = (float) vw / vh;
                }
            });
            
            mediaPlayer.setOnCompletionListener(mp -> {
                // Will loop automatically
            });
            
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            isPlaying = false;
            release(); // no unprepared player is kept
        }
    }
    
    public void update() {
        try {
            if (surfaceTexture != null && frameAvailable) {
                frameAvailable = false; // a frame that comes during the update is kept for the next one
                // Latches the newest decoded frame into videoTextureId; this must run on the
                // thread that owns the GL context.
                surfaceTexture.updateTexImage();
            }
        } catch (Exception e) {
            e.printStackTrace();
            frameAvailable = false;
        }
    }
    
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        if (st != null) {
            // Only a flag is set, because this callback can arrive on a thread without the GL
            // context.
            frameAvailable = true;
        }
    }
    
    public int getVideoTextureId() {
        return videoTextureId;
    }
    
    public boolean isVideoPlaying() {
        return isPlaying;
    }
    
    public float getVideoAspectRatio() {
        return videoAspectRatio;
    }
    
    /**
     * videoTextureId and surfaceTexture are kept, so setupVideoBackground can be called again
     * afterwards.
     */
    public void release() {
        if (mediaPlayer != null) {
            try {
                // Errors from stop and release are swallowed, so the player reference is always
                // cleared and isPlaying reset.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
            } catch (Exception e) {}
            try {
                mediaPlayer.release();
            } catch (Exception e) {}
            mediaPlayer = null;
            isPlaying = false;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }
    
    public int getVideoWidth() {
        // Returns 0 when no player exists, and also before the video size is known.
        return mediaPlayer != null ? mediaPlayer.getVideoWidth() : 0;
    }
    
    public int getVideoHeight() {
        return mediaPlayer != null ? mediaPlayer.getVideoHeight() : 0;
    }
    
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            // isPlaying is cleared only when the player was actually playing.
            isPlaying = false;
        }
    }
    
    // ==================== VIDEO CONTROL ====================

    public void play() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.start();
                isPlaying = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void seekTo(float timeSeconds) {
        if (mediaPlayer != null) {
            // Seconds are converted to whole milliseconds by truncation, so 1.2345 s seeks to 1234
            // ms.
            mediaPlayer.seekTo((int)(timeSeconds * 1000));
        }
    }

    public float getCurrentTime() {
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition() / 1000f;
        }
        return 0f;
    }

    public float getDuration() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration() / 1000f;
        }
        return 0f;
    }

    public void setSpeed(float speed) {
        if (mediaPlayer != null) {
            try {
                // Applies the speed to the player's current playback parameters; any failure is
                // printed and the previous speed stays in effect.
                mediaPlayer.setPlaybackParams(
                    mediaPlayer.getPlaybackParams().setSpeed(speed));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
