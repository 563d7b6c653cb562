/*
 * Holds one 3D model's position, scale, rotation, RGBA colour, shape settings and visibility as
 * public fields, and converts them to and from a flat JSON object string. toJSON writes every
 * field under a short key, and fromJSON reads those same keys back by splitting the string by hand
 * rather than through a JSON library.
 */
package com.yourname.effectnode;

public class ModelData {
    public String name;
    public float posX, posY, posZ;
    public float scaleX, scaleY, scaleZ;
    public float rotX, rotY, rotZ;
    public float colorR, colorG, colorB, colorA;
    public boolean visible;
    public int modelType;
    public int segments;
    public boolean wireframe;

    /**
     * Each field is written once, using Java's own string form for floats and booleans. For
     * example, posX 1.5f becomes "px":1.5, which the parsers in fromJSON accept.
     */
    public String toJSON() {
        return "{\"name\":\"" + name + "\",\"px\":" + posX + ",\"py\":" + posY + ",\"pz\":" + posZ +
               ",\"sx\":" + scaleX + ",\"sy\":" + scaleY + ",\"sz\":" + scaleZ +
               ",\"rx\":" + rotX + ",\"ry\":" + rotY + ",\"rz\":" + rotZ +
               ",\"cr\":" + colorR + ",\"cg\":" + colorG + ",\"cb\":" + colorB + ",\"ca\":" + colorA +
               ",\"type\":" + modelType + ",\"seg\":" + segments + ",\"wire\":" + wireframe +
               ",\"vis\":" + visible + "}";
    }

    /**
     * Any failure is swallowed and the method returns whatever was set so far. Keys that are
     * absent keep their defaults of 0, false or null, and a null json yields an all-default
     * object.
     */
    public static ModelData fromJSON(String json) {
        ModelData m = new ModelData();
        try {
            String s = json.trim();
            // Only one brace is stripped at each end, so nested objects are not unwrapped.
            if (s.startsWith("{")) s = s.substring(1);
            if (s.endsWith("}")) s = s.substring(0, s.length() - 1);
            // split on commas that are outside quoted strings
            String[] pairs = s.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)");
            for (String pair : pairs) {
                // The limit of 2 keeps any later colons in the value part, so a name such as a:b
                // stays whole.
                String[] kv = pair.split(":", 2);
                if (kv.length < 2) continue;
                String key = kv[0].trim().replace("\"", "");
                // All quotes are removed from the value, so "name":"box" becomes box.
                String val = kv[1].trim().replace("\"", "");
                // This inner catch covers one pair. A bad value such as "px":abc leaves posX at 0,
                // and parsing goes on with the next pair.
                try {
                    // A key that matches no case is skipped.
                    switch (key) {
                        case "name": m.name = val; break;
                        case "px": m.posX = Float.parseFloat(val); break;
                        case "py": m.posY = Float.parseFloat(val); break;
                        case "pz": m.posZ = Float.parseFloat(val); break;
                        case "sx": m.scaleX = Float.parseFloat(val); break;
                        case "sy": m.scaleY = Float.parseFloat(val); break;
                        case "sz": m.scaleZ = Float.parseFloat(val); break;
                        case "rx": m.rotX = Float.parseFloat(val); break;
                        case "ry": m.rotY = Float.parseFloat(val); break;
                        case "rz": m.rotZ = Float.parseFloat(val); break;
                        case "cr": m.colorR = Float.parseFloat(val); break;
                        case "cg": m.colorG = Float.parseFloat(val); break;
                        case "cb": m.colorB = Float.parseFloat(val); break;
                        case "ca": m.colorA = Float.parseFloat(val); break;
                        case "type": m.modelType = Integer.parseInt(val); break;
                        case "seg": m.segments = Integer.parseInt(val); break;
                        // parseBoolean yields true only for "true" in any letter case and never
                        // throws.
                        case "wire": m.wireframe = Boolean.parseBoolean(val); break;
                        case "vis": m.visible = Boolean.parseBoolean(val); break;
                    }
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return m;
    }
}
