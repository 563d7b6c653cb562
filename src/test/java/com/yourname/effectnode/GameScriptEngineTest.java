package com.yourname.effectnode;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Rules of object scripts
@RunWith(RobolectricTestRunner.class)
public class GameScriptEngineTest {
    SceneRenderer renderer;
    GameEngine engine;
    GameAPI api;

    @Before
    public void setUp() {
        renderer = new SceneRenderer();
        engine = new GameEngine(renderer, RuntimeEnvironment.getApplication());
        api = new GameAPI(engine, renderer);
    }

    GameObject scripted(String code) {
        GameObject go = api.createCube(0, 0, 0);
        go.scriptCode = code;
        return go;
    }

    void run(int frames, float dt, GameObject... objects) {
        for (int f = 0; f < frames; f++) {
            for (GameObject go : objects) engine.scriptEngine.runScript(go, dt);
        }
    }

    @Test
    public void onceAndEveryBlocksRunForEachObject() {
        GameObject a = scripted("once {\ncolor 255 0 0\n}\nevery 1 {\nself.x = self.x + 1\n}");
        GameObject b = scripted(a.scriptCode);
        run(30, 0.1f, a, b);
        assertEquals(1f, a.model.colorR, 0);
        assertEquals(1f, b.model.colorR, 0);
        assertEquals(3f, a.posX, 0);
        assertEquals(3f, b.posX, 0);
    }
}
