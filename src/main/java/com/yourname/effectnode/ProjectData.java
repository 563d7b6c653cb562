/*
 * Holds the project-wide scene settings (camera, rotation, scale, background color, video and
 * image backgrounds) along with lists of emitter layers and models. toJSON writes them as one
 * object with short keys, followed by the layers array and then the models array. fromJSON
 * reverses this by splitting the text: it reads the scalar keys, then finds the two arrays by text
 * markers and hands each element to the element class's own parser. The parser only handles text
 * laid out exactly as toJSON writes it, so the key spelling and the order of layers before models
 * must stay in step between the two methods.
 */
package com.yourname.effectnode;

import java.util.ArrayList;
import java.util.List;

public class ProjectData {
    public float cameraDistance = 6.0f;
    public float cameraRotX = 0, cameraRotY = 0;
    public float cameraTargetX = 0, cameraTargetY = 0, cameraTargetZ = 0;
    public float rotationX = 0, rotationY = 0, rotationZ = 0;
    public float systemScale = 1.0f;
    public float bgColorR = 0.0f, bgColorG = 0.0f, bgColorB = 0.0f;
    public boolean hasVideoBackground = false, hasImageBackground = false;
    public String videoBackgroundPath = null, imageBackgroundBase64 = null;
    public float videoBgScaleX = 1.0f, videoBgScaleY = 1.0f;
    public float imageBgScaleX = 1.0f, imageBgScaleY = 1.0f;
    public int videoBgRotation = 0, imageBgRotation = 0;
    /**
     * Layers are written before models, and fromJSON finds the models array by searching from the
     * end of the layers array.
     */
    public List<EmitterData> layers = new ArrayList<EmitterData>();
    public List<ModelData> models = new ArrayList<ModelData>();
 
    public String toJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"camDist\":").append(cameraDistance).append(",");
        sb.append("\"camRotX\":").append(cameraRotX).append(",");
        sb.append("\"camRotY\":").append(cameraRotY).append(",");
        sb.append("\"camTX\":").append(cameraTargetX).append(",");
        sb.append("\"camTY\":").append(cameraTargetY).append(",");
        sb.append("\"camTZ\":").append(cameraTargetZ).append(",");
        sb.append("\"rotX\":").append(rotationX).append(",");
        sb.append("\"rotY\":").append(rotationY).append(",");
        sb.append("\"rotZ\":").append(rotationZ).append(",");
        sb.append("\"scale\":").append(systemScale).append(",");
        sb.append("\"bgR\":").append(bgColorR).append(",");
        sb.append("\"bgG\":").append(bgColorG).append(",");
        sb.append("\"bgB\":").append(bgColorB).append(",");
        sb.append("\"hasVid\":").append(hasVideoBackground).append(",");
        // A null path is written as an empty string, which fromJSON turns back into null.
        sb.append("\"vidPath\":\"").append(videoBackgroundPath != null ? videoBackgroundPath : "").append("\",");
        sb.append("\"hasImg\":").append(hasImageBackground).append(",");
        // The Base64 text is written as it is between quotes. Base64 uses no quotes or commas, so
        // the fromJSON split leaves it whole.
        sb.append("\"imgB64\":\"").append(imageBackgroundBase64 != null ? imageBackgroundBase64 : "").append("\",");
        sb.append("\"vidSX\":").append(videoBgScaleX).append(",");
        sb.append("\"vidSY\":").append(videoBgScaleY).append(",");
        sb.append("\"imgSX\":").append(imageBgScaleX).append(",");
        sb.append("\"imgSY\":").append(imageBgScaleY).append(",");
        sb.append("\"vidRot\":").append(videoBgRotation).append(",");
        sb.append("\"imgRot\":").append(imageBgRotation).append(",");
        // Each element supplies its own object text, and elements are joined with commas and no
        // spaces.
        sb.append("\"layers\":[");
        for (int i = 0; i < layers.size(); i++) {
            if(i > 0) sb.append(",");
            sb.append(layers.get(i).toJSON());
        }
        sb.append("],");
        sb.append("\"models\":[");
        for (int i = 0; i < models.size(); i++) {
            if(i > 0) sb.append(",");
            sb.append(models.get(i).toJSON());
        }
        sb.append("]");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Any field missing or unparsable keeps its default. If an unexpected exception occurs, the
     * outer catch returns whatever was filled in so far.
     */
    public static ProjectData fromJSON(String json) {
        ProjectData p = new ProjectData();
        try {
            // split on commas that are outside quoted strings
            String[] pairs = json.replace("{", "").replace("}", "").split(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");
            for (String pair : pairs) {
                // The limit of 2 splits at the first colon only, so a value containing colons,
                // such as a file path, stays whole. Fragments with no colon are skipped.
                String[] kv = pair.split(":", 2);
                if(kv.length<2) continue;
                String key = kv[0].trim().replace("\"", "");
                String val = kv[1].trim().replace("\"", "");
                // A per-pair catch means one bad number leaves only that field at its default, and
                // parsing goes on with the next pair.
                try {
                    switch(key) {
                        case "camDist": p.cameraDistance = Float.parseFloat(val); break;
                        case "camRotX": p.cameraRotX = Float.parseFloat(val); break;
                        case "camRotY": p.cameraRotY = Float.parseFloat(val); break;
                        case "camTX": p.cameraTargetX = Float.parseFloat(val); break;
                        case "camTY": p.cameraTargetY = Float.parseFloat(val); break;
                        case "camTZ": p.cameraTargetZ = Float.parseFloat(val); break;
                        case "rotX": p.rotationX = Float.parseFloat(val); break;
                        case "rotY": p.rotationY = Float.parseFloat(val); break;
                        case "rotZ": p.rotationZ = Float.parseFloat(val); break;
                        case "scale": p.systemScale = Float.parseFloat(val); break;
                        case "bgR": p.bgColorR = Float.parseFloat(val); break;
                        case "bgG": p.bgColorG = Float.parseFloat(val); break;
                        case "bgB": p.bgColorB = Float.parseFloat(val); break;
                        case "hasVid": p.hasVideoBackground = Boolean.parseBoolean(val); break;
                        case "vidPath": p.videoBackgroundPath = val.isEmpty()?null:val; break;
                        case "hasImg": p.hasImageBackground = Boolean.parseBoolean(val); break;
                        case "imgB64": p.imageBackgroundBase64 = val.isEmpty()?null:val; break;
                        case "vidSX": p.videoBgScaleX = Float.parseFloat(val); break;
                        case "vidSY": p.videoBgScaleY = Float.parseFloat(val); break;
                        case "imgSX": p.imageBgScaleX = Float.parseFloat(val); break;
                        case "imgSY": p.imageBgScaleY = Float.parseFloat(val); break;
                        case "vidRot": p.videoBgRotation = Integer.parseInt(val); break;
                        case "imgRot": p.imageBgRotation = Integer.parseInt(val); break;
                    }
                } catch(Exception e) {}
            }
            // The offset 10 is the length of "layers":[ and is used to start just inside the
            // bracket.
            int lStart = json.indexOf("\"layers\":[");
            // This marker is the text toJSON writes between the two arrays. If it is missing, lEnd
            // is −1 and layers are skipped.
            int lEnd = json.indexOf("],\"models\"");
            if (lStart >= 0 && lEnd > lStart) {
                String lStr = json.substring(lStart + 10, lEnd);
                for (String item : Keyframe.objects(lStr)) p.layers.add(EmitterData.fromJSON(item));
            }
            // When lEnd is −1, indexOf treats the negative start as 0 and searches the whole
            // string.
            int mStart = json.indexOf("\"models\":[", lEnd);
            // toJSON ends with "]}", so the last ']' closes the models array.
            int mEnd = json.lastIndexOf("]");
            if (mStart >= 0 && mEnd > mStart) {
                String mStr = json.substring(mStart + 10, mEnd);
                for (String item : Keyframe.objects(mStr)) p.models.add(ModelData.fromJSON(item));
            }
        } catch(Exception e) {}
        return p;
    }
}
