/*
 * Holds one snapshot of a particle emitter's settings plus per-model transforms, and converts it
 * to and from a compact JSON string with short keys. toJSON writes the emitter fields, then a
 * "models" array built from each ModelKeyframeData.toJSON. fromJSON reads that array first with
 * objects() and ModelData.fromJSON, cuts it off, and then splits the remaining text into key/value
 * pairs. LayerData uses startTime and duration to pick the keyframe active at a given moment, and
 * copies the emitter fields to and from its own.
 */
package com.yourname.effectnode;

import java.util.ArrayList;
import java.util.List;

public class Keyframe {
    /**
     * Per-model state stored with this keyframe; fromJSON fills it from the "models" array in
     * array order.
     */
    public List<ModelKeyframeData> modelData = new ArrayList<>();
    /**
     * startTime and time carry the same moment: fromJSON sets both from either "t" or "st", and
     * LayerData.createKeyframeFromCurrent sets both.
     */
    public float startTime = 0;
    /**
     * A duration of zero or less makes the keyframe open-ended in LayerData.getKeyframeAtTime.
     */
    public float duration = 0;
    public float time = 0;
    public float emitterX = 0;
    public float emitterY = 1;
    public float emitterZ = 0;
    public float targetX = 0;
    public float targetY = -1;
    public float targetZ = 0;
    public float sourceRadius = 0.5f;
    public float targetRadius = 0.5f;
    public float emitRate = 15;
    public int maxParticles = 500;
    public float startLifetime = 2;
    public float startSize = 0.5f;
    public float speedMultiplier = 1;
    public float colorR = 1;
    public float colorG = 0.6f;
    public float colorB = 0.1f;

    public static class ModelKeyframeData {
        public String modelName;
        public float posX, posY, posZ;
        public float rotX, rotY, rotZ;
        public float scaleX = 1, scaleY = 1, scaleZ = 1;
        public float colorR, colorG, colorB;
        public float colorA = 1;
        public boolean visible = true;

        /**
         * Builds the object by plain concatenation: floats print in Java's default form, such as
         * 1.0, visible prints as true or false, and modelName is inserted as-is between quotes.
         */
        public String toJSON() {
            return "{\"name\":\"" + modelName + "\",\"px\":" + posX + ",\"py\":" + posY + ",\"pz\":" + posZ +
                   ",\"rx\":" + rotX + ",\"ry\":" + rotY + ",\"rz\":" + rotZ +
                   ",\"sx\":" + scaleX + ",\"sy\":" + scaleY + ",\"sz\":" + scaleZ +
                   ",\"cr\":" + colorR + ",\"cg\":" + colorG + ",\"cb\":" + colorB + ",\"ca\":" + colorA +
                   ",\"vis\":" + visible + "}";
        }
    }

    /**
     * Only time is written, under "t", and startTime is left out, so a keyframe read back takes
     * its startTime from "t". The model list is always the last key, which fromJSON depends on
     * when it cuts the list off.
     */
    public String toJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"t\":").append(time).append(",");
        sb.append("\"dur\":").append(duration).append(",");
        sb.append("\"ex\":").append(emitterX).append(",");
        sb.append("\"ey\":").append(emitterY).append(",");
        sb.append("\"ez\":").append(emitterZ).append(",");
        sb.append("\"tx\":").append(targetX).append(",");
        sb.append("\"ty\":").append(targetY).append(",");
        sb.append("\"tz\":").append(targetZ).append(",");
        sb.append("\"sr\":").append(sourceRadius).append(",");
        sb.append("\"tr\":").append(targetRadius).append(",");
        sb.append("\"er\":").append(emitRate).append(",");
        sb.append("\"mp\":").append(maxParticles).append(",");
        sb.append("\"sl\":").append(startLifetime).append(",");
        sb.append("\"ss\":").append(startSize).append(",");
        sb.append("\"sm\":").append(speedMultiplier).append(",");
        sb.append("\"cr\":").append(colorR).append(",");
        sb.append("\"cg\":").append(colorG).append(",");
        sb.append("\"cb\":").append(colorB).append(",");
        sb.append("\"models\":[");
        for (int i = 0; i < modelData.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(modelData.get(i).toJSON());
        }
        sb.append("]");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Never throws: any exception stops parsing and the keyframe is returned with the fields set
     * so far, the rest at their defaults. A null argument fails at trim and also ends in the outer
     * catch.
     */
    public static Keyframe fromJSON(String json) {
        Keyframe k = new Keyframe();
        try {
            String s = json.trim();
            // Strips one outer brace pair so the pair split below sees bare key:value text.
            if (s.startsWith("{")) s = s.substring(1);
            if (s.endsWith("}")) s = s.substring(0, s.length() - 1);
            // the model list comes last and is read on its own, so its keys stay off the keyframe
            int mStart = s.indexOf("\"models\":[");
            if (mStart >= 0) {
                // Skips the 10 characters of the "models":[ marker, so the scan starts inside the
                // array.
                for (String item : objects(s.substring(mStart + 10))) {
                    ModelData md = ModelData.fromJSON(item);
                    ModelKeyframeData m = new ModelKeyframeData();
                    m.modelName = md.name;
                    m.posX = md.posX; m.posY = md.posY; m.posZ = md.posZ;
                    m.rotX = md.rotX; m.rotY = md.rotY; m.rotZ = md.rotZ;
                    m.scaleX = md.scaleX; m.scaleY = md.scaleY; m.scaleZ = md.scaleZ;
                    m.colorR = md.colorR; m.colorG = md.colorG; m.colorB = md.colorB; m.colorA = md.colorA;
                    m.visible = md.visible;
                    k.modelData.add(m);
                }
                // Keeping only the text before the marker leaves a trailing comma, and split drops
                // the empty piece after it.
                s = s.substring(0, mStart);
            }
            // split on commas that are outside quoted strings
            String[] pairs = s.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            for (String pair : pairs) {
                // Splits at the first colon only, so a value that contains colons stays whole;
                // pieces without a colon are skipped.
                String[] kv = pair.split(":", 2);
                if (kv.length < 2) continue;
                // Quote marks are removed from both key and value.
                String key = kv[0].trim().replace("\"", "");
                String val = kv[1].trim().replace("\"", "");
                // Each value parses on its own, so a bad number leaves just that field at its
                // default, and unknown keys fall through the switch. If both "t" and "st" appear,
                // the later one sets both times.
                try {
                    switch (key) {
                        case "t": k.time = Float.parseFloat(val); k.startTime = k.time; break;
                        case "dur": k.duration = Float.parseFloat(val); break;
                        case "st": k.startTime = Float.parseFloat(val); k.time = k.startTime; break;
                        case "ex": k.emitterX = Float.parseFloat(val); break;
                        case "ey": k.emitterY = Float.parseFloat(val); break;
                        case "ez": k.emitterZ = Float.parseFloat(val); break;
                        case "tx": k.targetX = Float.parseFloat(val); break;
                        case "ty": k.targetY = Float.parseFloat(val); break;
                        case "tz": k.targetZ = Float.parseFloat(val); break;
                        case "sr": k.sourceRadius = Float.parseFloat(val); break;
                        case "tr": k.targetRadius = Float.parseFloat(val); break;
                        case "er": k.emitRate = Float.parseFloat(val); break;
                        // mp is read as an integer: a value written as 500.0 fails
                        // Integer.parseInt, and maxParticles stays 500.
                        case "mp": k.maxParticles = Integer.parseInt(val); break;
                        case "sl": k.startLifetime = Float.parseFloat(val); break;
                        case "ss": k.startSize = Float.parseFloat(val); break;
                        case "sm": k.speedMultiplier = Float.parseFloat(val); break;
                        case "cr": k.colorR = Float.parseFloat(val); break;
                        case "cg": k.colorG = Float.parseFloat(val); break;
                        case "cb": k.colorB = Float.parseFloat(val); break;
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return k;
    }

    // The {...} items at the top level of a JSON list
    static List<String> objects(String list) {
        List<String> items = new ArrayList<>();
        // depth counts open braces and start marks where the current top-level object began. For
        // {a}{b{c}}] the result is {a} and {b{c}}. A } seen before any { leaves start at -1, so
        // nothing is added for it.
        int depth = 0, start = -1;
        for (int i = 0; i < list.length(); i++) {
            if (list.charAt(i) == '{') { if (depth == 0) start = i; depth++; }
            else if (list.charAt(i) == '}') { depth--; if (depth == 0 && start >= 0) items.add(list.substring(start, i + 1)); }
        }
        return items;
    }
}
