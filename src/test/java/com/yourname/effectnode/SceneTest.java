/*
 * Before each test, builds a SceneRenderer, a GameEngine on it with the Robolectric application as
 * context, and a GameAPI over both, so every subclass test starts with new objects. The order
 * matters because the engine needs the renderer and the API needs both.
 */
package com.yourname.effectnode;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// A scene joined as MainActivity joins it, without the screen
@RunWith(RobolectricTestRunner.class)
public abstract class SceneTest {
    /**
     * Package-private, so subclass tests reach them directly.
     */
    SceneRenderer renderer;
    GameEngine engine;
    GameAPI api;

    @Before
    public void joinScene() {
        renderer = new SceneRenderer();
        engine = new GameEngine(renderer, RuntimeEnvironment.getApplication());
        api = new GameAPI(engine, renderer);
    }
}
