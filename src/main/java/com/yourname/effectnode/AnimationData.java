/*
 * Holds a named, serializable keyframe animation made of nine independent tracks (position,
 * rotation and scale on each axis), each a list of time/value keys. addKeyframe keeps every track
 * sorted by time, and getValue relies on that order to clamp and linearly interpolate.
 * applyToModel samples each non-empty track at the shared currentTime and writes the result onto
 * the matching model field. Callers advance currentTime; resetToStart moves it back to the
 * earliest key across all tracks.
 */
package com.yourname.effectnode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// ==================== ANIMATION SYSTEM ====================
public class AnimationData implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public String name;
    public float duration = 2f; // 2 giây mặc định
    public boolean looping = true; // Mặc định lặp
    public boolean isPlaying = false;
    public float currentTime = 0f;
    
    // Keyframe data cho từng thuộc tính
    public List<Keyframe> posXKeys = new ArrayList<>();
    public List<Keyframe> posYKeys = new ArrayList<>();
    public List<Keyframe> posZKeys = new ArrayList<>();
    public List<Keyframe> rotXKeys = new ArrayList<>();
    public List<Keyframe> rotYKeys = new ArrayList<>();
    public List<Keyframe> rotZKeys = new ArrayList<>();
    public List<Keyframe> scaleXKeys = new ArrayList<>();
    public List<Keyframe> scaleYKeys = new ArrayList<>();
    public List<Keyframe> scaleZKeys = new ArrayList<>();
    
    /**
     * One sample of a single property; time uses the same units as currentTime and duration.
     */
    public static class Keyframe implements Serializable {
        private static final long serialVersionUID = 1L;
        public float time;
        public float value;
        
        public Keyframe(float time, float value) {
            this.time = time;
            this.value = value;
        }
        
        public Keyframe copy() {
            return new Keyframe(time, value);
        }
    }
    
    public AnimationData(String name) {
        this.name = name;
    }
    
    // Thêm keyframe (tự động sắp xếp)
    public void addKeyframe(List<Keyframe> list, float time, float value) {
        // Thay keyframe cũ ở cùng thời điểm này (nếu có)
        for (int i = 0; i < list.size(); i++) {
            // A key within 0.001 of the requested time counts as the same key, so keying 1.0 and
            // then 1.0004 replaces the value instead of adding a near-duplicate, and it returns
            // without re-sorting.
            if (Math.abs(list.get(i).time - time) < 0.001f) {
                list.set(i, new Keyframe(time, value));
                return;
            }
        }
        
        // Thêm keyframe mới
        list.add(new Keyframe(time, value));
        // Sorting after each append keeps the list in ascending time order, which the bracketing
        // search in getValue depends on.
        list.sort((a, b) -> Float.compare(a.time, b.time));
    }
    
    // Xóa keyframe đầu tiên nằm trong khoảng tolerance quanh thời điểm này
    public void removeKeyframeNear(List<Keyframe> list, float time, float tolerance) {
        for (int i = 0; i < list.size(); i++) {
            // Only the first match in list order is removed, even if several keys fall inside the
            // tolerance; a zero or negative tolerance removes nothing.
            if (Math.abs(list.get(i).time - time) < tolerance) {
                list.remove(i);
                return;
            }
        }
    }
    
    // Lấy giá trị tại thời điểm t (có interpolation)
    public float getValue(List<Keyframe> list, float time) {
        // An empty track yields 0, a single key holds its value at every time, and times outside
        // the first and last keys clamp to those keys' values.
        if (list.isEmpty()) return 0f;
        if (list.size() == 1) return list.get(0).value;
        
        // Nằm trước keyframe đầu
        if (time <= list.get(0).time) {
            return list.get(0).value;
        }
        
        // Nằm sau keyframe cuối
        if (time >= list.get(list.size() - 1).time) {
            return list.get(list.size() - 1).value;
        }
        
        // Tìm 2 keyframe bao quanh thời điểm t
        for (int i = 0; i < list.size() - 1; i++) {
            Keyframe k1 = list.get(i);
            Keyframe k2 = list.get(i + 1);
            
            if (time >= k1.time && time <= k2.time) {
                // Linear interpolation
                float t = (time - k1.time) / (k2.time - k1.time);
                return k1.value + (k2.value - k1.value) * t;
            }
        }
        
        // Reached only when no adjacent pair brackets the time, such as with unsorted keys or a
        // NaN time.
        return list.get(list.size() - 1).value;
    }
    
    // Apply animation cho model
    public void applyToModel(Model3D model) {
        if (model == null) return;
        
        // Chỉ apply nếu có keyframe
        if (!posXKeys.isEmpty()) model.posX = getValue(posXKeys, currentTime);
        if (!posYKeys.isEmpty()) model.posY = getValue(posYKeys, currentTime);
        if (!posZKeys.isEmpty()) model.posZ = getValue(posZKeys, currentTime);
        if (!rotXKeys.isEmpty()) model.rotX = getValue(rotXKeys, currentTime);
        if (!rotYKeys.isEmpty()) model.rotY = getValue(rotYKeys, currentTime);
        if (!rotZKeys.isEmpty()) model.rotZ = getValue(rotZKeys, currentTime);
        if (!scaleXKeys.isEmpty()) model.scaleX = getValue(scaleXKeys, currentTime);
        if (!scaleYKeys.isEmpty()) model.scaleY = getValue(scaleYKeys, currentTime);
        if (!scaleZKeys.isEmpty()) model.scaleZ = getValue(scaleZKeys, currentTime);
    }
    
    // Reset về đầu
    public void resetToStart() {
        // Starting at MAX_VALUE lets the first non-empty track win the minimum; since tracks are
        // sorted, element 0 is each track's earliest key.
        currentTime = Float.MAX_VALUE;
        
        // Đặt thời gian về keyframe đầu tiên
        for (List<Keyframe> list : Arrays.asList(posXKeys, posYKeys, posZKeys, rotXKeys, rotYKeys, rotZKeys, scaleXKeys, scaleYKeys, scaleZKeys)) {
            if (!list.isEmpty()) currentTime = Math.min(currentTime, list.get(0).time);
        }
        if (currentTime == Float.MAX_VALUE) currentTime = 0f;
    }
    
    // Clone animation
    public AnimationData copy() {
        // The clone starts with isPlaying false and currentTime 0, and each key is copied, so
        // editing the clone's keys leaves the original unchanged.
        AnimationData copy = new AnimationData(name + "_copy");
        copy.duration = duration;
        copy.looping = looping;
        
        // Copy keyframes
        for (Keyframe k : posXKeys) copy.posXKeys.add(k.copy());
        for (Keyframe k : posYKeys) copy.posYKeys.add(k.copy());
        for (Keyframe k : posZKeys) copy.posZKeys.add(k.copy());
        for (Keyframe k : rotXKeys) copy.rotXKeys.add(k.copy());
        for (Keyframe k : rotYKeys) copy.rotYKeys.add(k.copy());
        for (Keyframe k : rotZKeys) copy.rotZKeys.add(k.copy());
        for (Keyframe k : scaleXKeys) copy.scaleXKeys.add(k.copy());
        for (Keyframe k : scaleYKeys) copy.scaleYKeys.add(k.copy());
        for (Keyframe k : scaleZKeys) copy.scaleZKeys.add(k.copy());
        
        return copy;
    }
}
