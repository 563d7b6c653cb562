/*
 * Simulates one particle that either moves in a straight line by its velocity or, when spiralSpeed
 * is nonzero, circles a center on a radius that grows with age. Only the third constructor sets
 * spiralSpeed, so it alone can give spiral motion. The caller calls update with each frame's time
 * step, which advances age and position and then recomputes size and alpha from normalized age.
 * isDead reports when age has reached lifetime, so the caller knows when to drop the particle.
 */
package com.yourname.effectnode;

import java.util.Random;

public class Particle {
    private static Random random = new Random();
    
    public float spiralAngle=0, spiralSpeed=0, spiralRadius=0;
    public float centerX=0, centerY=0, centerZ=0;
    // 螺旋模式下用于 z 插值的起始位置
    private float startX, startY, startZ;
    
    float x, y, z;
    float targetX, targetY, targetZ;
    float lifetime, age;
    float vx, vy, vz;
    private float baseSize;
    float size, alpha;
    float r, g, b;
    
    public Particle(float x1, float y1, float z1, float vx1, float vy1, float vz1, float lifetime1, float size1) {
        x=x1; y=y1; z=z1;
        startX=x1; startY=y1; startZ=z1;
        // The direction is scaled by 20 to get a nominal target, while the actual velocity is the
        // direction times a fixed 5.
        targetX=x1+vx1*20; targetY=y1+vy1*20; targetZ=z1+vz1*20;
        lifetime=lifetime1;
        age=0;
        float speed=5;
        vx=vx1*speed; vy=vy1*speed; vz=vz1*speed;
        baseSize=size1; size=size1; alpha=1;
        r=1; g=1; b=1;
    }
    
    public Particle(float x1, float y1, float z1, float targetX1, float targetY1, float targetZ1, float lifetime1, float size1, float speed) {
        x=x1; y=y1; z=z1;
        startX=x1; startY=y1; startZ=z1;
        targetX=targetX1; targetY=targetY1; targetZ=targetZ1;
        lifetime=lifetime1;
        age=0;
        // With speed 1 the particle reaches the target exactly at the end of its lifetime: going
        // from x=0 to 10 over lifetime 2 gives vx=5. With speed 2 it passes the target and ends at
        // 20.
        vx=(targetX-x1)/lifetime*speed;
        vy=(targetY-y1)/lifetime*speed;
        vz=(targetZ-z1)/lifetime*speed;
        baseSize=size1; size=size1; alpha=1;
        r=1; g=1; b=1;
    }
    
    public Particle(float x1, float y1, float z1, float centerX1, float centerY1, float centerZ1, float radius, float speed, float lifetime1, float size1) {
        x=x1; y=y1; z=z1;
        startX=x1; startY=y1; startZ=z1;
        centerX=centerX1; centerY=centerY1; centerZ=centerZ1;
        spiralRadius=radius;
        spiralSpeed=speed;
        // A random start angle in [0, 2π) puts particles that share a center at different points
        // on their circles.
        spiralAngle=(float)(Math.random()*Math.PI*2);
        lifetime=lifetime1;
        age=0;
        vx=0; vy=0; vz=0;
        baseSize=size1; size=size1; alpha=1;
    }
    
    public void update(float dt) {
        age += dt;
        // Choosing spiral mode by a nonzero speed means a spiral particle built with speed 0 falls
        // back to straight motion with zero velocity.
        if (spiralSpeed != 0) {
            spiralAngle += spiralSpeed * dt;
            // 半径随生命周期从0渐重增大（从中心向外散开）
            float startRadius=0;
            float endRadius=spiralRadius;
            // This t is not clamped, so the radius keeps growing if updates continue past the
            // lifetime.
            float t=age/lifetime;
            float currentRadius=startRadius+(endRadius-startRadius)*t;
            x = centerX + (float)Math.cos(spiralAngle) * currentRadius;
            y = centerY + (float)Math.sin(spiralAngle) * currentRadius;
            // z 轴从中心位置按目标与起始的差值随生命周期偏移
            z = centerZ + (targetZ - startZ) * (age/lifetime);
        } else {
            x+=vx*dt;
            y+=vy*dt;
            z+=vz*dt;
        }
        float t=age/lifetime;
        // Clamping keeps the size and alpha curves at their end values once the particle outlives
        // its lifetime.
        if(t>1) t=1;
        // Size grows from 20% to 100% over the first 15% of life, then shrinks back to 20%. At
        // t=0.5, shrinkProgress is 0.35/0.85≈0.41, so size≈0.67×baseSize.
        if (t < 0.15f) {
            float growProgress = t / 0.15f;
            size = baseSize * (0.2f + growProgress * 0.8f);
        } else {
            float shrinkProgress = (t - 0.15f) / 0.85f;
            size = baseSize * (1.0f - shrinkProgress * 0.8f);
        }
        // Alpha fades in over the first 10% of life and fades out over the last 20%. At t=0.9,
        // alpha is 1−0.1/0.2=0.5.
        if(t<0.1f)alpha=t/0.1f;
        else if(t>0.8f)alpha=1-(t-0.8f)/0.2f;
        else alpha=1;
    }
    
    public boolean isDead(){return age>=lifetime;}
}
