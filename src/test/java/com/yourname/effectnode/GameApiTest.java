/*
 * Checks GameAPI calls against the api, engine and renderer fields it inherits: that creation puts
 * matching models and objects in both lists with unique names, what the current model is, finding,
 * moving, turning and destroying objects, ground and force checks, input mapping from joystick and
 * touch, and a delayed action run by the main looper.
 */
package com.yourname.effectnode;

import static org.junit.Assert.*;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

// Job 5: GameAPI calls, with the objects they create in the renderer
public class GameApiTest extends SceneTest {

    @Test
    public void createCallsAddBuiltInModelsToScene() {
        GameObject cube = api.createCube(1, 2, 3);
        api.createSphere(0, 0, 0);
        api.createCone(0, 0, 0);
        GameObject cyl = api.createCylinder(0, 0, 0);
        GameObject cube2 = api.createCube(0, 0, 0);

        assertEquals(5, renderer.models.size());
        assertEquals(5, engine.gameObjects.size());
        // The second cube is named "Cube_2" because createBuiltInModel counts on from 2 once
        // "Cube" is taken.
        String[] names = {"Cube", "Sphere", "Cone", "Cylinder", "Cube_2"};
        int[] types = {0, 1, 2, 3, 0};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], renderer.models.get(i).name);
            assertEquals(types[i], renderer.models.get(i).modelType);
            assertSame(renderer.models.get(i), engine.gameObjects.get(i).model);
        }
        assertEquals(3f, cube.posZ, 0);
        assertEquals(2f, cube.model.posY, 0);
        assertSame(cube2.model, renderer.getCurrentModel());

        // a model taken out of the scene is no longer current
        engine.removeModel(cube2.model);
        assertNull(renderer.getCurrentModel());
        renderer.setCurrentModel(cyl.model);
        assertSame(cyl.model, renderer.getCurrentModel());

        GameObject plane = api.createPlane(2, -4, 5, 10, 10);
        assertEquals(2f, plane.posX, 0);
        assertEquals(-4f, plane.model.posY, 0);
        assertEquals(10f, plane.scaleZ, 0);
        GameObject player = api.spawnPlayer(1, 6, -2);
        assertEquals(6f, player.posY, 0);
        assertEquals(-2f, player.model.posZ, 0);
    }

    @Test
    public void findMoveDestroyAndInput() {
        GameObject e1 = api.spawnEnemy(0, 0, 0);
        GameObject e2 = api.spawnEnemy(3, 0, 4);
        GameObject cube = api.createCube(0, 0, 0);
        assertEquals("Enemy", e1.tag);
        assertEquals(50f, e1.enemyHP, 0);
        assertSame(e1, api.find("Enemy"));
        assertEquals(2, api.findAll("Enemy").length);
        assertNull(api.find("Player"));

        // e1 is at (0,0,0) and e2 at (3,0,4), so the distance is sqrt(9 + 16) = 5.
        assertEquals(5f, api.distance(e1, e2), 1e-5);
        api.moveTowards(e1, e2, 1f);
        // One unit along (3,4)/5 gives (0.6, 0.8).
        assertEquals(0.6f, e1.posX, 1e-5);
        assertEquals(0.8f, e1.posZ, 1e-5);
        api.lookAt(cube, e2);
        // The yaw toward e2 is atan2(3, 4), about 36.87 degrees.
        assertEquals((float) Math.toDegrees(Math.atan2(3, 4)), cube.rotY, 1e-4);

        api.destroy(cube);
        assertFalse(engine.gameObjects.contains(cube));
        // Destroying takes the object out of the list and hides its model.
        assertFalse(cube.model.visible);
        api.destroyAll("Enemy");
        assertTrue(engine.gameObjects.isEmpty());
        assertFalse(e2.model.visible);

        GameObject ball = api.createSphere(0, 0, 0);
        ball.velocityY = 0;
        // With no vertical speed the ball counts as grounded; after an upward force of 5 it does
        // not, and the x force of 1 shows up as velocityX.
        assertTrue(api.isGrounded(ball));
        api.addForce(ball, 1, 5, 0);
        assertFalse(api.isGrounded(ball));
        assertEquals(1f, ball.velocityX, 0);

        // x -0.5 gives LEFT, y 0.6 gives UP, and an active touch gives JUMP and FIRE; the axes
        // return the raw joystick values.
        engine.joystickDirX = -0.5f;
        engine.joystickDirY = 0.6f;
        engine.touchActive = true;
        assertTrue(api.isKeyDown("LEFT"));
        assertFalse(api.isKeyDown("RIGHT"));
        assertTrue(api.isKeyDown("UP"));
        assertTrue(api.isKeyDown("JUMP"));
        assertTrue(api.isKeyDown("FIRE"));
        assertEquals(-0.5f, api.getAxis("Horizontal"), 0);
        assertEquals(0.6f, api.getAxis("Vertical"), 0);
    }

    @Test
    public void delayRunsItsActionAfterTheTime() {
        boolean[] ran = {false};
        // A 0.5 s delay: it has not run after 400 ms, but has after 600 ms in total.
        api.delay(0.5f, () -> ran[0] = true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertFalse(ran[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ran[0]);
    }
}
