/*
 * Tracks the progress and state of a frame-by-frame export. startExport sets the frame count and
 * output path and marks the export running. The caller then calls incrementFrame once per finished
 * frame; this reports progress every fifth frame and clears running after the last frame.
 * stopExport ends the export early and also sets stopped, which a natural finish never does. Both
 * flags are volatile, so another thread can poll them.
 */
package com.yourname.effectnode;

import android.os.Environment;

import java.io.File;

public class VideoExporter {
    private ExportListener listener;
    private volatile boolean running = false;
    private volatile boolean stopped = false;
    private int width, height;
    private int totalFrames, currentFrame;
    private int fps = 30;
    private String outputPath;
    
    public interface ExportListener {
        void onProgress(int current, int total);
        void onComplete(String outputPath);
        void onError(String message);
    }
    
    public void setListener(ExportListener listener) {
        this.listener = listener;
    }
    
    public ExportListener getListener() {
        return listener;
    }
    
    public int getCurrentFrame() {
        return currentFrame;
    }
    
    public int getTotalFrames() {
        return totalFrames;
    }
    
    public String getOutputPath() {
        return outputPath;
    }
    
    public void setOutputPath(String path) {
        this.outputPath = path;
    }
    
    /**
     * For 2 seconds at 30 fps (60 frames), onProgress fires at frames 5, 10, … 60.
     */
    public void incrementFrame() {
        currentFrame++;
        if (listener != null && currentFrame % 5 == 0) {
            listener.onProgress(currentFrame, totalFrames);
        }
        // If totalFrames is 0, the first call ends the export.
        if (currentFrame >= totalFrames) {
            running = false;
        }
    }
    
    /**
     * Calls are ignored while an export is running. totalFrames is duration × fps, for example 3 s
     * × 30 = 90.
     */
    public void startExport(int width, int height, int durationSeconds, int fps) {
        if (running) return;
        this.width = width;
        this.height = height;
        this.totalFrames = durationSeconds * fps;
        this.currentFrame = 0;
        this.fps = fps;
        
        try {
            File outDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EffectNode");
            outDir.mkdirs();
            // An outputPath set earlier is kept and reused by later exports unless setOutputPath
            // changes it.
            if (outputPath == null) {
                outputPath = new File(outDir, "effect_" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
            }
            running = true;
            stopped = false;
            
        } catch (Exception e) {
            if (listener != null) listener.onError(e.getMessage());
        }
    }
    
    public void stopExport() {
        stopped = true;
        running = false;
    }
    
    public boolean isRunning() {
        return running;
    }
    
    public boolean isStopped() {
        return stopped;
    }
}
