/*
 * Holds the settings of one particle emitter and converts them to and from a flat JSON object
 * text. toJSON writes every field under a fixed key, with the "keyframes" array last, and fromJSON
 * reads that same layout back. fromJSON relies on this order: it cuts the text at the keyframes
 * key, splits the part before it on commas and colons, and treats the rest as a list of keyframe
 * objects. Fields missing from the input keep the constructor's defaults. A value that fails to
 * parse also keeps its default.
 */
package com.yourname.effectnode;

import java.util.ArrayList;
import java.util.List;

// 发射器数据结构
public class EmitterData {
    public String name;
    public float emitterX, emitterY, emitterZ;      // 发射源XYZ
    public float targetX, targetY, targetZ;         // 运动终点XYZ
    public float sourceRadius;                       // 发射源半径
    public float targetRadius;                       // 终点半径
    public float emitRate;                           // 发射频率
    public int maxParticles;                         // 最大粒子数
    public float startLifetime;              // 粒子寿命
    public float startSize;                          // 粒子大小
    public float speedMultiplier;                    // 粒子速度倍率
    public float colorR, colorG, colorB;            // 粒子颜色
    public float systemScale;                        // 整个粒子系统放大倍率
    public float rotationX, rotationY, rotationZ;   // 旋转角度
    public String imageBase64;                       // 粒子贴图
    public String linkedModelName = null;            // 关联的模型名称
    public float startDelay = 0f;                   // 开始播放时间
    public float autoDestroyTime = -1f;             // 自动销毁时间
    public float rotateSpeedX = 0f;                 // 旋转速度X
    public float rotateSpeedY = 0f;                 // 旋转速度Y
    public float rotateSpeedZ = 0f;                 // 旋转速度Z
    public float scaleStart = 1f;                   // 初始大小
    public float scaleEnd = 1f;                     // 终点大小
    public float scaleDuration = 1f;                // 缩放持续时间
    public boolean shellOnly = false;               // 是否仅发射模型外框
    /**
     * Each entry is the full text of one JSON object, braces included, because toJSON copies
     * entries into the output unchanged.
     */
    public List<String> keyframesJSON;

    /**
     * fromJSON starts from these defaults, so input without a maxParticles key still gets 500 and
     * an empty keyframe list.
     */
    public EmitterData() {
        maxParticles = 500;
        keyframesJSON = new ArrayList<>();
    }

    /**
     * Keys are written in a fixed order, and "keyframes" has to come last, since fromJSON treats
     * everything from that key on as the keyframe array. For name "fire" and emitterX 1.5, the
     * output starts {"name":"fire","emitterX":1.5, and float values are printed in Java's
     * Float.toString form.
     */
    public String toJSON() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("\"name\":\"").append(name).append("\",");
        sb.append("\"emitterX\":").append(emitterX).append(",");
        sb.append("\"emitterY\":").append(emitterY).append(",");
        sb.append("\"emitterZ\":").append(emitterZ).append(",");
        sb.append("\"targetX\":").append(targetX).append(",");
        sb.append("\"targetY\":").append(targetY).append(",");
        sb.append("\"targetZ\":").append(targetZ).append(",");
        sb.append("\"sourceRadius\":").append(sourceRadius).append(",");
        sb.append("\"targetRadius\":").append(targetRadius).append(",");
        sb.append("\"emitRate\":").append(emitRate).append(",");
        sb.append("\"maxParticles\":").append(maxParticles).append(",");
        sb.append("\"startLifetime\":").append(startLifetime).append(",");
        sb.append("\"startSize\":").append(startSize).append(",");
        sb.append("\"speedMultiplier\":").append(speedMultiplier).append(",");
        sb.append("\"colorR\":").append(colorR).append(",");
        sb.append("\"colorG\":").append(colorG).append(",");
        sb.append("\"colorB\":").append(colorB).append(",");
        sb.append("\"rotationX\":").append(rotationX).append(",");
        sb.append("\"rotationY\":").append(rotationY).append(",");
        sb.append("\"rotationZ\":").append(rotationZ).append(",");
        sb.append("\"systemScale\":").append(systemScale).append(",");
        // A null texture or model name is written as an empty string, and fromJSON turns an empty
        // string back into null, so null survives a round trip.
        sb.append("\"imageBase64\":\"").append(imageBase64 != null ? imageBase64 : "").append("\",");
        sb.append("\"linkedModelName\":\"").append(linkedModelName != null ? linkedModelName : "").append("\",");
        sb.append("\"startDelay\":").append(startDelay).append(",");
        sb.append("\"autoDestroyTime\":").append(autoDestroyTime).append(",");
        sb.append("\"rotateSpeedX\":").append(rotateSpeedX).append(",");
        sb.append("\"rotateSpeedY\":").append(rotateSpeedY).append(",");
        sb.append("\"rotateSpeedZ\":").append(rotateSpeedZ).append(",");
        sb.append("\"scaleStart\":").append(scaleStart).append(",");
        sb.append("\"scaleEnd\":").append(scaleEnd).append(",");
        sb.append("\"scaleDuration\":").append(scaleDuration).append(",");
        sb.append("\"shellOnly\":").append(shellOnly).append(",");
        sb.append("\"keyframes\":[");
        // Entries are joined with commas, with no comma before the first, so an empty list gives
        // "keyframes":[].
        for (int i = 0; i < keyframesJSON.size(); i++) {
            if (i > 0) sb.append(",");
            sb.append(keyframesJSON.get(i));
        }
        sb.append("]");
        sb.append("}");
        return sb.toString();
    }

    /**
     * This is a lenient parser for text shaped like toJSON output, not a general JSON reader. It
     * never throws on bad input and returns an object with as many fields filled as could be read.
     */
    public static EmitterData fromJSON(String json) {
        EmitterData d = new EmitterData();
        try {
            // The offset 13 used below is the length of the 13 characters "keyframes":[, so the
            // keyframe text begins right after the opening bracket.
            int kfStart = json.indexOf("\"keyframes\":[");
            String mainPart = json;
            String kfPart = "";
            
            if (kfStart >= 0) {
                mainPart = json.substring(0, kfStart);
                // The last ']' in the whole text closes the keyframe array, because toJSON writes
                // only the closing '}' after it. This leaves out the final "]}".
                int kfEnd = json.lastIndexOf("]");
                kfPart = json.substring(kfStart + 13, kfEnd);
            }
            
            // Every brace and quote is removed before splitting, so "emitterX":1.5 becomes
            // emitterX:1.5. The comma left before the keyframes key produces an empty final piece.
            String[] pairs = mainPart.replace("{", "").replace("}", "").replace("\"", "").split(",");
            
            for (String pair : pairs) {
                // The limit of 2 splits only at the first colon, so any later colons stay in the
                // value. A piece with no colon, such as the empty trailing one, is skipped.
                String[] kv = pair.split(":", 2);
                if (kv.length < 2) continue;
                String key = kv[0].trim();
                String val = kv[1].trim();
                
                // Each field is parsed inside its own try, so one bad number, such as "abc" for
                // emitterY, leaves that field at its default and the other fields are still read.
                // Unknown keys match no case and are ignored.
                try {
                    switch(key) {
                        case "name": d.name = val; break;
                        case "emitterX": d.emitterX = Float.parseFloat(val); break;
                        case "emitterY": d.emitterY = Float.parseFloat(val); break;
                        case "emitterZ": d.emitterZ = Float.parseFloat(val); break;
                        case "targetX": d.targetX = Float.parseFloat(val); break;
                        case "targetY": d.targetY = Float.parseFloat(val); break;
                        case "targetZ": d.targetZ = Float.parseFloat(val); break;
                        case "sourceRadius": d.sourceRadius = Float.parseFloat(val); break;
                        case "targetRadius": d.targetRadius = Float.parseFloat(val); break;
                        case "emitRate": d.emitRate = Float.parseFloat(val); break;
                        case "maxParticles": d.maxParticles = Integer.parseInt(val); break;
                        case "startLifetime": d.startLifetime = Float.parseFloat(val); break;
                        case "startSize": d.startSize = Float.parseFloat(val); break;
                        case "speedMultiplier": d.speedMultiplier = Float.parseFloat(val); break;
                        case "colorR": d.colorR = Float.parseFloat(val); break;
                        case "colorG": d.colorG = Float.parseFloat(val); break;
                        case "colorB": d.colorB = Float.parseFloat(val); break;
                        case "rotationX": d.rotationX = Float.parseFloat(val); break;
                        case "rotationY": d.rotationY = Float.parseFloat(val); break;
                        case "rotationZ": d.rotationZ = Float.parseFloat(val); break;
                        case "systemScale": d.systemScale = Float.parseFloat(val); break;
                        // An empty string means null here, the reverse of what toJSON writes.
                        case "imageBase64": d.imageBase64 = val.isEmpty() ? null : val; break;
                        case "linkedModelName": d.linkedModelName = val.isEmpty() ? null : val; break;
                        case "startDelay": d.startDelay = Float.parseFloat(val); break;
                        case "autoDestroyTime": d.autoDestroyTime = Float.parseFloat(val); break;
                        case "rotateSpeedX": d.rotateSpeedX = Float.parseFloat(val); break;
                        case "rotateSpeedY": d.rotateSpeedY = Float.parseFloat(val); break;
                        case "rotateSpeedZ": d.rotateSpeedZ = Float.parseFloat(val); break;
                        case "scaleStart": d.scaleStart = Float.parseFloat(val); break;
                        case "scaleEnd": d.scaleEnd = Float.parseFloat(val); break;
                        case "scaleDuration": d.scaleDuration = Float.parseFloat(val); break;
                        case "shellOnly": d.shellOnly = Boolean.parseBoolean(val); break;
                    }
                } catch (Exception e) {
                }
            }
            
            if (!kfPart.isEmpty()) {
                // Each item is trimmed, and any missing outer brace is added back. This way every
                // stored entry is a complete object literal that toJSON can write unchanged.
                for (String item : Keyframe.objects(kfPart)) {
                    item = item.trim();
                    if (!item.startsWith("{")) item = "{" + item;
                    if (!item.endsWith("}")) item = item + "}";
                    d.keyframesJSON.add(item);
                }
            }
        } catch (Exception e) {
        }
        // If parsing stops early, for example on null input, the partly filled object is returned
        // instead of an error.
        return d;
    }
}
