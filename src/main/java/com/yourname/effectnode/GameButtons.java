/*
 * Draws two round buttons near the right edge and turns touches on them into onJump and onShoot
 * callbacks. setPosition must run first with the view's size, because it fixes both button centres
 * and the mid-line that cuts off the left half. Each button remembers which pointer id holds it,
 * so a press fires only once until that pointer lifts or the gesture is cancelled.
 */
package com.yourname.effectnode;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public class GameButtons {
    private float jumpX, jumpY;
    private float shootX, shootY;
    private float buttonRadius = 50f;
    /**
     * -1 means no pointer is holding the button.
     */
    private int jumpTouchId = -1;
    private int shootTouchId = -1;
    private float screenCenterX;
    
    // Callback
    public interface ButtonCallback {
        void onJump();
        void onShoot();
    }
    private ButtonCallback callback;
    
    private Paint jumpPaint, shootPaint, textPaint;
    
    public GameButtons(ButtonCallback cb) {
        this.callback = cb;
        
        jumpPaint = new Paint();
        jumpPaint.setColor(0xAA4CAF50);
        jumpPaint.setStyle(Paint.Style.FILL);
        
        shootPaint = new Paint();
        shootPaint.setColor(0xAAF44336);
        shootPaint.setStyle(Paint.Style.FILL);
        
        textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(30f);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }
    
    /**
     * Example: a 1080 by 1920 view puts jump at (960, 1270) and shoot at (960, 1500). The
     * 230-pixel gap is more than two 50-pixel radii, so the circles never overlap.
     */
    public void setPosition(float screenWidth, float screenHeight) {
        screenCenterX = screenWidth / 2; // in the view's own coordinates, as the touches are
        // Vị trí nút NHẢY
        jumpX = screenWidth - 120;
        jumpY = screenHeight - 650;
        // Vị trí nút BẮN
        shootX = screenWidth - 120;
        shootY = screenHeight - 420;
    }
    
    public boolean onTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // getActionIndex picks the pointer that changed, so with several fingers down, x and y
        // belong to the one going down or up.
        int pointerIndex = event.getActionIndex();
        int pointerId = event.getPointerId(pointerIndex);
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        
        // Bỏ qua chạm ở nửa trái màn hình (a finger that lifts there still lets go of its button)
        if (x < screenCenterX && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) return false;
        
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // Jump is tested first. A callback fires only on the down event, and a down that
                // hits neither free button falls through to return false.
                if (isInside(x, y, jumpX, jumpY) && jumpTouchId == -1) {
                    jumpTouchId = pointerId;
                    if (callback != null) callback.onJump();
                    return true;
                } else if (isInside(x, y, shootX, shootY) && shootTouchId == -1) {
                    shootTouchId = pointerId;
                    if (callback != null) callback.onShoot();
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                if (pointerId == jumpTouchId) jumpTouchId = -1;
                if (pointerId == shootTouchId) shootTouchId = -1;
                // Any lift returns true, whether or not it was holding a button.
                return true;
            case MotionEvent.ACTION_CANCEL:
                jumpTouchId = -1;
                shootTouchId = -1;
                return true;
        }
        return false;
    }
    
    private boolean isInside(float x, float y, float cx, float cy) {
        float dx = x - cx;
        float dy = y - cy;
        // The test is strict, so a touch exactly 50 pixels from the centre misses.
        return Math.sqrt(dx*dx + dy*dy) < buttonRadius;
    }
    
    public void draw(Canvas canvas) {
        canvas.drawCircle(jumpX, jumpY, buttonRadius, jumpPaint);
        canvas.drawCircle(shootX, shootY, buttonRadius, shootPaint);
        // Labels sit 10 pixels below the centre because drawText places the text's baseline at y.
        canvas.drawText("NHẢY", jumpX, jumpY + 10, textPaint);
        canvas.drawText("BẮN", shootX, shootY + 10, textPaint);
    }
}
