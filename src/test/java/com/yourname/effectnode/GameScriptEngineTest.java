/*
 * Runs object scripts directly through the engine's script runner, one frame at a time, and checks
 * once, every, if, repeat, while, forever and function blocks as well as how expressions are
 * evaluated. run advances frameCounter once per frame and then runs every given object's script
 * with the same dt, so objects scripted alike end up alike.
 */
package com.yourname.effectnode;

import static org.junit.Assert.*;

import org.junit.Test;

// Rules of object scripts
public class GameScriptEngineTest extends SceneTest {

    /**
     * A cube at the origin with the script attached, so x, y and z start at 0.
     */
    GameObject scripted(String code) {
        GameObject go = api.createCube(0, 0, 0);
        go.scriptCode = code;
        return go;
    }

    void run(int frames, float dt, GameObject... objects) {
        for (int f = 0; f < frames; f++) {
            // Advanced by hand once per frame for all objects together, before any of them runs.
            engine.frameCounter++;
            for (GameObject go : objects) engine.scriptEngine.runScript(go, dt);
        }
    }

    @Test
    public void onceAndEveryBlocksRunForEachObject() {
        GameObject a = scripted("once {\ncolor 255 0 0\n}\nevery 1 {\nself.x = self.x + 1\n}\nonce {\nalpha 0.5\n}\nself.z = time");
        GameObject b = scripted(a.scriptCode);
        // 30 frames of 0.1 s make 3 s, so every 1 fires three times, moving x from 0 to 3, and
        // time reads 3.
        run(30, 0.1f, a, b);
        // The script's colour 255 comes out as 1.0.
        assertEquals(1f, a.model.colorR, 0);
        assertEquals(1f, b.model.colorR, 0);
        assertEquals(3f, a.posX, 0);
        assertEquals(3f, b.posX, 0);
        assertEquals(0.5f, b.model.colorA, 0); // the second once block runs too
        assertEquals(3f, a.posZ, 1e-4); // script time is the frames' time for every object
        assertEquals(3f, b.posZ, 1e-4);
    }

    @Test
    public void expressionsFollowPrecedenceAndParentheses() {
        // a = 2 + 12 = 14 and b = 5 * 4 = 20, so x = 14 - 20 / 10 = 12.
        GameObject go = scripted("var a = 2 + 3 * 4\nset b = (2 + 3) * 4\nself.x = a - b / 10\n"
                + "self.y = 10 - 4 - 3\nself.z = 3 + 4 / 0\nself.sx = abs(0 - 2)\nself.sy = sqrt(16)\n"
                + "self.sz = abs(0 - 3) + 1\nself.rx = sqrt(16) * sqrt(4)\nself.ry = -self.sy");
        run(1, 0.1f, go);
        assertEquals(12f, go.posX, 1e-5); // 14 - 20/10
        assertEquals(3f, go.posY, 1e-5);  // left to right
        assertEquals(3f, go.posZ, 1e-5);  // division by zero gives 0
        assertEquals(2f, go.scaleX, 1e-5);
        assertEquals(4f, go.scaleY, 1e-5);
        assertEquals(4f, go.scaleZ, 1e-5); // a call, then more arithmetic
        assertEquals(8f, go.rotX, 1e-5);
        assertEquals(-4f, go.rotY, 1e-5); // negation
    }

    @Test
    public void ifRepeatWhileAndFunctionBlocks() {
        GameObject go = scripted("self.x = 0\nif self.x >= 0 {\nself.y = 1\n}\nif self.x != 0 {\nself.y = 9\n}\n"
                + "repeat 3 {\nself.x = self.x + 1\n}\nwhile self.z < 5 {\nself.z = self.z + 2\n}\n"
                + "function grow() {\nscale all 2\n}\ngrow()");
        // move x 1 is scaled by dt, so one frame of 0.1 s moves it 0.1.
        GameObject forever = scripted("forever {\nmove x 1\n}");
        run(1, 0.1f, go, forever);
        assertEquals(0.1f, forever.posX, 1e-5); // once a frame
        assertEquals(1f, go.posY, 0);
        // The while loop steps z through 0, 2, 4 and 6, stopping at 6, the first value not below
        // 5.
        assertEquals(3f, go.posX, 0);
        assertEquals(6f, go.posZ, 0);
        assertEquals(2f, go.scaleY, 0);
    }
}
