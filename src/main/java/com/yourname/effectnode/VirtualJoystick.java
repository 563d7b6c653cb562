/*
 * Implements an on-screen joystick driven by a single finger. The owner passes each touch event to
 * onTouch, which returns true when it used the event, reads dirX and dirY as the stick direction,
 * and calls draw to paint it. A finger going down near the base claims the stick and moves the
 * base under it. Moves shift the knob, limited to the base radius, and set the direction. Lifting
 * that finger releases the stick and zeroes the direction.
 */
package com.yourname.effectnode;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public class VirtualJoystick {
    private float baseX, baseY;
    private float stickX, stickY;
    private float radius = 80;
    /**
     * −1 means no finger currently owns the joystick.
     */
    private int touchId = -1;
    /**
     * Each component lies in [−1, 1], and their combined length is at most 1.
     */
    public float dirX = 0, dirY = 0;
    public boolean active = false;
    private Paint basePaint, stickPaint;
    
    public VirtualJoystick() {
        basePaint = new Paint();
        basePaint.setColor(0x55FFFFFF);
        basePaint.setStyle(Paint.Style.FILL);
        stickPaint = new Paint();
        stickPaint.setColor(0xAAFFFFFF);
        stickPaint.setStyle(Paint.Style.FILL);
    }
    
    public void setPosition(float x, float y) {
        baseX = x; baseY = y;
        stickX = x; stickY = y;
    }
    
    public boolean onTouch(MotionEvent event) {
        int action = event.getActionMasked();
        // For down and up events this index points at the finger that changed. For a move event it
        // is 0, hence the lookup below.
        int pointerIndex = event.getActionIndex();
        // a move carries every finger: read the joystick's own
        if (action == MotionEvent.ACTION_MOVE && event.findPointerIndex(touchId) >= 0) pointerIndex = event.findPointerIndex(touchId);
        int pointerId = event.getPointerId(pointerIndex);
        float x = event.getX(pointerIndex);
        float y = event.getY(pointerIndex);
        
        // Measured from the old base, and used only when deciding whether a down event claims the
        // stick.
        float distFromCenter = (float)Math.sqrt((x-baseX)*(x-baseX)+(y-baseY)*(y-baseY));
        
        switch(action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The claim zone is 1.5 × radius, which is 120 px by default. Moving the base to
                // the touch point starts the knob centered with zero direction.
                if (touchId == -1 && distFromCenter < radius * 1.5f) {
                    touchId = pointerId;
                    active = true;
                    setPosition(x, y);
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (pointerId == touchId && active) {
                    float dx = x - baseX;
                    float dy = y - baseY;
                    float dist = (float)Math.sqrt(dx*dx + dy*dy);
                    // clamp the stick to the base radius
                    if (dist > radius) {
                        dx = dx / dist * radius;
                        dy = dy / dist * radius;
                    }
                    stickX = baseX + dx;
                    stickY = baseY + dy;
                    dirX = dx / radius;
                    dirY = dy / radius;
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any other finger leaves the stick untouched, because only the owning
                // pointer resets it.
                if (pointerId == touchId) {
                    touchId = -1;
                    active = false;
                    stickX = baseX;
                    stickY = baseY;
                    dirX = 0;
                    dirY = 0;
                    return true;
                }
                break;
        }
        return false;
    }
    
    /**
     * The knob is drawn at half the base radius on top of the translucent base.
     */
    public void draw(Canvas canvas) {
        canvas.drawCircle(baseX, baseY, radius, basePaint);
        canvas.drawCircle(stickX, stickY, radius * 0.5f, stickPaint);
    }
}
