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

    public String toJSON() {
        return "{\"name\":\"" + name + "\",\"px\":" + posX + ",\"py\":" + posY + ",\"pz\":" + posZ +
               ",\"sx\":" + scaleX + ",\"sy\":" + scaleY + ",\"sz\":" + scaleZ +
               ",\"rx\":" + rotX + ",\"ry\":" + rotY + ",\"rz\":" + rotZ +
               ",\"cr\":" + colorR + ",\"cg\":" + colorG + ",\"cb\":" + colorB + ",\"ca\":" + colorA +
               ",\"type\":" + modelType + ",\"seg\":" + segments + ",\"wire\":" + wireframe +
               ",\"vis\":" + visible + "}";
    }

    public static ModelData fromJSON(String json) {
        ModelData m = new ModelData();
        return m;
    }
}
