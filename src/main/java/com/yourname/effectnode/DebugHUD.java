/*
 * Collects per-frame diagnostics and paints them as a text panel on an Android Canvas. update is
 * meant to run once per frame: it times the frame interval to keep a smoothed FPS figure, reads
 * heap usage from the Java Runtime, then rebuilds the warning text through checkWarnings. The
 * object, model, particle and bullet counts are public fields filled in by the caller. draw only
 * reads those counts and the state left by the last update, so it shows whatever they held at that
 * moment.
 */
package com.yourname.effectnode;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.text.DecimalFormat;

// ==================== DEBUG HUD với cảnh báo ====================

public class DebugHUD {
    private DecimalFormat df = new DecimalFormat("#.##");
    
    // FPS
    public float fps = 0f;
    /**
     * 0 means no frame has been seen yet, so the first update only records a timestamp and
     * computes no FPS.
     */
    private long lastFrameTime = 0;
    /**
     * Counts update calls. checkWarnings ignores low FPS until more than 60 frames have passed,
     * because fps starts at 0 and climbs only gradually through the moving average.
     */
    private int frameCount = 0;
    private float currentFPS = 0f;
    
    // Device info
    public int objectCount = 0;
    public int modelCount = 0;
    public int particleCount = 0;
    public int bulletCount = 0;
    public long usedMemoryMB = 0;
    public long maxMemoryMB = 0;
    
    // Warnings
    public String warning = "";
    public boolean showWarn = false;
    
    // Paint
    private Paint paint = new Paint();
    private Paint paintWarn;
    private Paint paintBg;
    
    public DebugHUD() {
        paint.setColor(Color.WHITE);
        paint.setTextSize(24);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setShadowLayer(2, 1, 1, Color.BLACK);
        
        paintWarn = new Paint();
        paintWarn.setColor(Color.RED);
        paintWarn.setTextSize(28);
        paintWarn.setAntiAlias(true);
        paintWarn.setTypeface(Typeface.DEFAULT_BOLD);
        paintWarn.setShadowLayer(4, 2, 2, Color.BLACK);
        
        paintBg = new Paint();
        paintBg.setColor(Color.argb(150, 0, 0, 0));
    }
    
    public void update() {
        long now = System.nanoTime();
        
        // Tính FPS
        if (lastFrameTime > 0) {
            float deltaTime = (now - lastFrameTime) / 1000000000f;
            // Guards against a zero interval, which would divide by zero.
            if (deltaTime > 0) {
                currentFPS = 1f / deltaTime;
                // Exponential moving average that gives the newest frame a weight of 0.1. With fps
                // at 60 and a 20 ms frame, currentFPS is 50 and fps becomes 59.
                fps = fps * 0.9f + currentFPS * 0.1f;
            }
        }
        lastFrameTime = now;
        frameCount++;
        
        // Memory info
        Runtime runtime = Runtime.getRuntime();
        // Used memory is allocated heap minus its free part. Integer division truncates the result
        // to whole megabytes.
        usedMemoryMB = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
        maxMemoryMB = runtime.maxMemory() / (1024 * 1024);
        
        // Kiểm tra cảnh báo
        checkWarnings();
    }
    
    private void checkWarnings() {
        // The text and showWarn are reset on every call, so a condition that clears stops showing
        // after the next update. Each triggered check adds one newline-terminated line.
        StringBuilder warnings = new StringBuilder();
        showWarn = false;
        
        if (fps < 15 && frameCount > 60) {
            warnings.append("\u26a0 FPS TH\u1ea4P: ").append((int)fps).append("\n");
            showWarn = true;
        }
        
        // Fires once used heap exceeds 80% of the maximum heap the runtime allows.
        if (usedMemoryMB > maxMemoryMB * 0.8) {
            warnings.append("\u26a0 RAM S\u1eaeP \u0110\u1ea6Y: ").append(usedMemoryMB).append("MB\n");
            showWarn = true;
        }
        
        if (bulletCount > 20) {
            warnings.append("\u26a0 NHI\u1ec0U \u0110\u1ea0N: ").append(bulletCount).append("\n");
            showWarn = true;
        }
        
        if (particleCount > 200) {
            warnings.append("\u26a0 NHI\u1ec0U H\u1ea0T: ").append(particleCount).append("\n");
            showWarn = true;
        }
        
        if (objectCount > 100) {
            warnings.append("\u26a0 NHI\u1ec0U OBJECT: ").append(objectCount).append("\n");
            showWarn = true;
        }
        
        warning = warnings.toString();
    }
    
    public void draw(Canvas canvas, int screenWidth, int screenHeight) {
        int y = 60;
        int lineHeight = 28;
        
        // Background
        canvas.drawRect(10, 10, 400, y + lineHeight * 10, paintBg);
        
        // Title
        paint.setColor(Color.YELLOW);
        // The single paint is recoloured between sections, so each section must set its colour
        // before it draws.
        canvas.drawText("=== DEBUG HUD ===", 20, y, paint);
        y += lineHeight;
        
        // FPS
        if (fps >= 50) paint.setColor(Color.GREEN);
        else if (fps >= 25) paint.setColor(Color.YELLOW);
        else paint.setColor(Color.RED);
        canvas.drawText("FPS: " + df.format(fps), 20, y, paint);
        y += lineHeight;
        
        // Counts
        paint.setColor(Color.WHITE);
        canvas.drawText("Objects: " + objectCount, 20, y, paint);
        y += lineHeight;
        
        canvas.drawText("Models: " + modelCount, 20, y, paint);
        y += lineHeight;
        
        // The count turns red at lower thresholds (over 150 particles, over 15 bullets) than
        // checkWarnings uses (200 and 20), so the number reddens before a warning appears.
        if (particleCount > 150) paint.setColor(Color.RED);
        else paint.setColor(Color.WHITE);
        canvas.drawText("Particles: " + particleCount, 20, y, paint);
        y += lineHeight;
        
        if (bulletCount > 15) paint.setColor(Color.RED);
        else paint.setColor(Color.WHITE);
        canvas.drawText("Bullets: " + bulletCount, 20, y, paint);
        y += lineHeight;
        
        // Memory
        float memPercent = (float)usedMemoryMB / maxMemoryMB * 100;
        if (memPercent > 80) paint.setColor(Color.RED);
        else if (memPercent > 60) paint.setColor(Color.YELLOW);
        else paint.setColor(Color.GREEN);
        canvas.drawText("RAM: " + usedMemoryMB + "/" + maxMemoryMB + "MB (" + (int)memPercent + "%)", 
                       20, y, paint);
        y += lineHeight;
        
        // Cảnh báo
        if (showWarn) {
            // The extra line height leaves a blank gap between the stats and the warning header.
            y += lineHeight;
            canvas.drawText("=== C\u1ea2NH B\u00c1O ===", 20, y, paintWarn);
            y += lineHeight;
            
            // String.split drops trailing empty strings, so the final newline from checkWarnings
            // does not draw an empty extra line.
            String[] lines = warning.split("\n");
            for (String line : lines) {
                canvas.drawText(line, 20, y, paintWarn);
                y += lineHeight;
            }
        }
    }
}
