/*
 * Holds one particle layer: emitter placement and emission settings, live particle lists, timers
 * for delay, lifetime, rotation and scaling, texture bitmaps, and a keyframe list sorted by start.
 * Keyframes feed the live fields: getKeyframeAtTime picks the keyframe that covers a moment,
 * applyKeyframe copies its emitter values into this layer, and createKeyframeFromCurrent does the
 * reverse. Both directions copy the same sixteen emitter values, so a round trip through a
 * keyframe keeps them.
 */
package com.yourname.effectnode;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class LayerData {
    public String name;
    public boolean visible = true;
    public boolean isDrawing = false;
    public boolean markedForRemoval = false;

    public boolean shellOnly = false;
    /**
     * Names added through addModelToGroup, without duplicates; isGroup follows whether this list
     * is non-empty.
     */
    public List<String> groupMembers = new ArrayList<>();
    public boolean isGroup = false;

    public float emitterX = 0;
    public float emitterY = 1;
    public float emitterZ = 0;
    public float targetX = 0;
    public float targetY = -1;
    public float targetZ = 0;
    public float sourceRadius = 0.5f;
    public float targetRadius = 0.5f;
    public float emitRate = 15;
    public float startLifetime = 2;
    public float startSize = 0.5f;
    public float speedMultiplier = 1;
    public float colorR = 1;
    public float colorG = 0.6f;
    public float colorB = 0.1f;

    public List<Particle> particles = new ArrayList<>();
    public List<Particle> pendingParticles = new ArrayList<>();

    public float startDelay = 0;
    public float delayTimer = 0;
    public boolean started = true;
    public float autoDestroyTime = -1;
    public float lifeTimer = 0;

    public float rotateSpeedX = 0;
    public float rotateSpeedY = 0;
    public float rotateSpeedZ = 0;
    public float rotateX = 0;
    public float rotateY = 0;
    public float rotateZ = 0;

    public float scaleStart = 1.0f;
    public float scaleEnd = 1.0f;
    public float scaleDuration = 1.0f;
    public float scaleTimer = 0.0f;
    public float currentScale = 1.0f;

    public float originalEmitRate = 15;
    public float lastTouchX, lastTouchY;

    public Bitmap pendingBitmap;
    public Bitmap textureBitmap;
    public Bitmap originalBitmap = null;
    public int textureId = 0;
    public boolean hasTexture = false;
    
    public List<Keyframe> keyframes = new ArrayList<>();
    public Keyframe activeKeyframe = null;

    private Random random = new Random();
    public boolean enableTrail = false;
    public float trailLength = 0.5f;
    
    public String linkedModelName = null;

    public LayerData(String name) {
        this.name = name;
        // Records the initial emitRate, 15.
        this.originalEmitRate = this.emitRate;
        if (startDelay > 0) {
            this.started = false;
            this.emitRate = 0;
        }
    }

    /**
     * Returns a point on the horizontal plane through (cx, cy, cz): y stays cy, while x and z move
     * by a random angle and distance. With shellOnly set, every point lies exactly radius away.
     * Otherwise, for example, radius 2 and a random draw of 0.25 give r = sqrt(0.25) * 2 = 1.
     */
    public float[] randomPointOnCircle(float cx, float cy, float cz, float radius) {
        float angle = (float) (Math.random() * Math.PI * 2);
        float r;
        if (shellOnly) {
            r = radius;
        } else {
            // sqrt gives a uniform distribution over the disc area
            r = (float) Math.sqrt(Math.random()) * radius;
        }
        float x = cx + (float) Math.cos(angle) * r;
        float y = cy;
        float z = cz + (float) Math.sin(angle) * r;
        return new float[]{x, y, z};
    }
    
    /**
     * Among keyframes whose window contains timeSeconds, with both ends inclusive, returns the one
     * with the latest startTime, or null if none does. Example: A starts at 0 with duration 0 and
     * B starts at 2 with duration 1; at 2.5 B wins, and at 3.5 only A covers the moment. On equal
     * start times the first in list order wins, because the comparison is strict.
     */
    public Keyframe getKeyframeAtTime(float timeSeconds) {
        Keyframe best = null;
        for (Keyframe kf : keyframes) {
            if (timeSeconds >= kf.startTime) {
                // A duration of zero or less means the keyframe never ends.
                float endTime = kf.duration > 0 ? kf.startTime + kf.duration : Float.MAX_VALUE;
                if (timeSeconds <= endTime) {
                    if (best == null || kf.startTime > best.startTime) {
                        best = kf;
                    }
                }
            }
        }
        return best;
    }
    
    public void applyKeyframe(Keyframe kf) {
        // A null argument leaves all fields unchanged, so a null from getKeyframeAtTime can be
        // passed straight in.
        if (kf == null) return;
        emitterX = kf.emitterX;
        emitterY = kf.emitterY;
        emitterZ = kf.emitterZ;
        targetX = kf.targetX;
        targetY = kf.targetY;
        targetZ = kf.targetZ;
        sourceRadius = kf.sourceRadius;
        targetRadius = kf.targetRadius;
        emitRate = kf.emitRate;
        maxParticles = kf.maxParticles;
        startLifetime = kf.startLifetime;
        startSize = kf.startSize;
        speedMultiplier = kf.speedMultiplier;
        colorR = kf.colorR;
        colorG = kf.colorG;
        colorB = kf.colorB;
    }
    
    public void addKeyframe(Keyframe kf) {
        keyframes.add(kf);
        // Re-sorts after each add so the list stays ordered by startTime. Collections.sort is
        // stable, so keyframes with equal starts keep their insertion order.
        Collections.sort(keyframes, (a, b) -> Float.compare(a.startTime, b.startTime));
    }
    
    public void removeKeyframe(int index) {
        // Out-of-range indices are ignored rather than thrown.
        if (index >= 0 && index < keyframes.size()) {
            keyframes.remove(index);
        }
    }
    
    /**
     * Model data is not captured, so the new keyframe's modelData list starts empty.
     */
    public Keyframe createKeyframeFromCurrent(float time) {
        Keyframe kf = new Keyframe();
        kf.startTime = time;
        kf.time = time;
        kf.emitterX = emitterX;
        kf.emitterY = emitterY;
        kf.emitterZ = emitterZ;
        kf.targetX = targetX;
        kf.targetY = targetY;
        kf.targetZ = targetZ;
        kf.sourceRadius = sourceRadius;
        kf.targetRadius = targetRadius;
        kf.emitRate = emitRate;
        kf.maxParticles = maxParticles;
        kf.startLifetime = startLifetime;
        kf.startSize = startSize;
        kf.speedMultiplier = speedMultiplier;
        kf.colorR = colorR;
        kf.colorG = colorG;
        kf.colorB = colorB;
        return kf;
    }
    
    /**
     * Empties both the live and pending particle lists and zeroes emissionTimer, leaving emitter
     * settings and keyframes intact.
     */
    public void clearAllParticles() {
        particles.clear();
        pendingParticles.clear();
        emissionTimer = 0;
    }

    public float emissionTimer = 0;
    public int maxParticles = 500;

    public void addModelToGroup(String modelName) {
        if (!groupMembers.contains(modelName)) {
            groupMembers.add(modelName);
        }
        // Recomputed from the list, so once any name has been added this stays true through later
        // calls.
        isGroup = !groupMembers.isEmpty();
    }
}
