/*
 * Holds a camera animation as six independent keyframe tracks: distance, two rotation angles, and
 * the x, y and z of a target point. addKeyframe keeps each track ordered by time, and getValue
 * linearly interpolates a track at a given time. applyToCamera samples every non-empty track at
 * currentTime and writes the results onto the renderer's camera fields. Nothing in this class
 * changes currentTime or isPlaying; applyToCamera samples whatever currentTime holds.
 */
package com.yourname.effectnode;

import java.util.ArrayList;
import java.util.List;

// ==================== CAMERA ANIMATION ====================

public class CameraAnimationData {
    public String name;
    public float duration = 10f;
    public boolean looping = true;
    public boolean isPlaying = false;
    public float currentTime = 0f;
    
    public List<Keyframe> distanceKeys = new ArrayList<>();
    public List<Keyframe> rotXKeys = new ArrayList<>();
    public List<Keyframe> rotYKeys = new ArrayList<>();
    public List<Keyframe> targetXKeys = new ArrayList<>();
    public List<Keyframe> targetYKeys = new ArrayList<>();
    public List<Keyframe> targetZKeys = new ArrayList<>();
    
    public static class Keyframe {
        public float time;
        public float value;
        
        public Keyframe(float t, float v) {
            time = t;
            value = v;
        }
        
        public Keyframe copy() {
            return new Keyframe(time, value);
        }
    }
    
    /**
     * A key within 0.001 of an existing key's time replaces that key in place, so repeated edits
     * at one time do not pile up duplicates. Otherwise the key is appended and the list re-sorted,
     * keeping the ascending order that getValue depends on.
     */
    public void addKeyframe(List<Keyframe> list, float time, float value) {
        for (int i = 0; i < list.size(); i++) {
            if (Math.abs(list.get(i).time - time) < 0.001f) {
                list.set(i, new Keyframe(time, value));
                return;
            }
        }
        list.add(new Keyframe(time, value));
        list.sort((a, b) -> Float.compare(a.time, b.time));
    }
    
    /**
     * Expects the list sorted ascending by time. Times before the first key or after the last
     * clamp to the end values, and an empty track yields 0.
     */
    public float getValue(List<Keyframe> list, float time) {
        if (list.isEmpty()) return 0f;
        if (list.size() == 1) return list.get(0).value;
        
        if (time <= list.get(0).time) return list.get(0).value;
        if (time >= list.get(list.size() - 1).time) 
            return list.get(list.size() - 1).value;
        
        for (int i = 0; i < list.size() - 1; i++) {
            Keyframe k1 = list.get(i);
            Keyframe k2 = list.get(i + 1);
            
            if (time >= k1.time && time <= k2.time) {
                // Example: keys (0, 2) and (4, 10) at time 1 give t = 0.25 and value 2 + 8 × 0.25
                // = 4.
                float t = (time - k1.time) / (k2.time - k1.time);
                return k1.value + (k2.value - k1.value) * t;
            }
        }
        
        return list.get(list.size() - 1).value;
    }
    
    /**
     * Empty tracks are skipped, so the renderer keeps its current value for that field rather than
     * being forced to the 0 that getValue returns for an empty list.
     */
    public void applyToCamera(SceneRenderer renderer) {
        if (!distanceKeys.isEmpty()) 
            renderer.cameraDistance = getValue(distanceKeys, currentTime);
        if (!rotXKeys.isEmpty()) 
            renderer.cameraRotX = getValue(rotXKeys, currentTime);
        if (!rotYKeys.isEmpty()) 
            renderer.cameraRotY = getValue(rotYKeys, currentTime);
        if (!targetXKeys.isEmpty()) 
            renderer.cameraTargetX = getValue(targetXKeys, currentTime);
        if (!targetYKeys.isEmpty()) 
            renderer.cameraTargetY = getValue(targetYKeys, currentTime);
        if (!targetZKeys.isEmpty()) 
            renderer.cameraTargetZ = getValue(targetZKeys, currentTime);
    }
}
