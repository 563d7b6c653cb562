/*
 * Drives GameEngine through its update loop with fixed time steps and checks what happens to game
 * objects: enemy bullets, the default shot sound, ground collision and how far each enemy and NPC
 * tag stays from the player. Each test builds objects through the engine and API that SceneTest
 * sets up. It advances time with run and finds a fired shot with bullet. setUp puts the engine in
 * playing mode before any test body runs.
 */
package com.yourname.effectnode;

import static org.junit.Assert.*;

import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

// Rules of the game loop: bullets, sounds, physics and tag behaviours
public class GameEngineTest extends SceneTest {

    @Before
    public void setUp() {
        engine.isPlaying = true;
    }

    /**
     * The loop adds dt to a float, so the step count only approximates seconds / dt; for example,
     * 3.05 at 0.05 gives about 61 updates, and rounding can add one more.
     */
    void run(float seconds, float dt) {
        for (float t = 0; t < seconds; t += dt) engine.update(dt);
    }

    /**
     * Returns the first object tagged "Bullet" in list order, or null when there is none, which
     * lets tests check that no shot has been fired yet.
     */
    GameObject bullet() {
        for (GameObject go : engine.gameObjects) if ("Bullet".equals(go.tag)) return go;
        return null;
    }

    @Test
    public void enemyBulletLeavesTheShooterTowardsThePlayer() {
        GameObject player = engine.createPlayer();
        GameObject shooter = api.spawnEnemy(0, 0, 10);
        shooter.tag = "Enemy_Shooter";
        // Zero gravity keeps both at their spawn heights, so only the chase and shoot rules move
        // them.
        player.gravityScale = shooter.gravityScale = 0;

        // Runs long enough for the shooter to have fired at least once; the extra 0.05 s guards
        // against the float drift in run.
        run(3.05f, 0.05f);
        GameObject b = bullet();
        assertNotNull(b);
        assertTrue(b.posZ < shooter.posZ); // spawned in front, on the player's side

        // After 20 more seconds the shooter is still in the scene at 50 HP, so the bullets it
        // fires at the player do not lower its own HP.
        run(20f, 0.05f);
        assertTrue(engine.gameObjects.contains(shooter));
        assertEquals(50f, shooter.enemyHP, 0);
    }

    @Test
    public void defaultBulletSoundPlaysWhenTheShooterHasNone() {
        String path = "/sdcard/pew.mp3";
        // Gives Robolectric's ShadowMediaPlayer a 300 ms entry for the path so it can be played,
        // and the create listener records every player the engine makes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        engine.defaultBulletSoundPath = path;
        engine.createPlayer();
        engine.update(0.01f);

        engine.playerShoot();
        // Exactly one player is created for the shot, and it plays the default path because the
        // player object has no sound of its own.
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void groundStopsFallingCollidersOnly() {
        // A 20 by 20 plane; the asserts below place its top at y = -2.95.
        engine.createPlane(20, 20);
        GameObject box = api.createCube(3, 5, 3);
        GameObject ghost = api.createCube(-3, 5, -3);
        // With no collider the ghost passes through the plane and keeps falling.
        ghost.hasCollider = false;
        // With scale 2 the mesh rests 1 above the ground top, while the cube rests 0.25 above it,
        // so the resting height is half of the object's scaled height.
        Model3D mesh = new Model3D("mesh"); // an imported mesh, scaled
        mesh.scaleX = mesh.scaleY = mesh.scaleZ = 2;
        GameObject imported = new GameObject(mesh);
        engine.gameObjects.add(imported);
        run(2f, 0.02f);
        assertEquals(-2.95f + 0.25f, box.posY, 1e-4); // ground top plus half its height
        assertEquals(-2.95f + 1f, imported.posY, 1e-4);
        assertEquals(0f, box.velocityY, 0);
        assertTrue(ghost.posY < -10f);

        // A single 0.02 s step from the resting y of -2.7 must take the box higher, so an upward
        // velocity is not clamped by the ground.
        box.velocityY = 5; // moving up passes the ground check
        engine.update(0.02f);
        assertTrue(box.posY > -2.7f);
    }

    @Test
    public void enemyChasesInsideDetectRangeAndShootsAfterCooldown() {
        GameObject player = engine.createPlayer();
        // The near enemy starts at z 5 and the far one at z -9; only the near one is inside its
        // detect range.
        GameObject near = api.spawnEnemy(0, 3, 5);
        GameObject far = api.spawnEnemy(0, 3, -9);
        player.gravityScale = near.gravityScale = far.gravityScale = 0;

        // After 1 s the near enemy has already stopped at z 2 without firing; the further 1.5 s
        // passes its cooldown.
        run(1f, 0.05f);
        assertEquals(2f, near.posZ, 1e-4); // stops at its attack range
        assertEquals(-9f, far.posZ, 0);   // outside its detect range
        assertNull(bullet());
        run(1.5f, 0.05f);
        assertNotNull(bullet()); // after the 1.5 s cooldown in range
    }

    @Test
    public void npcsAndShooterKeepTheirDistances() {
        GameObject player = engine.createPlayer();
        GameObject follow = api.spawnEnemy(6, 3, 0);
        follow.tag = "NPC_Follow";
        GameObject close = api.spawnEnemy(0, 3, 1);
        close.tag = "NPC_Follow";
        GameObject flee = api.spawnEnemy(-3, 3, 0);
        flee.tag = "NPC_Flee";
        GameObject shooter = api.spawnEnemy(0, 3, -4);
        shooter.tag = "Enemy_Shooter";
        GameObject onPlayer = api.spawnEnemy(0, 3, 0);
        onPlayer.tag = "NPC_Flee";
        // Gravity is turned off on every object, the player included, so only the tag steering
        // changes positions.
        for (GameObject go : engine.gameObjects) go.gravityScale = 0;

        run(2f, 0.05f);
        // The follower starts at x 6 and closes in on the player, but it stops between 2 and 2.5
        // instead of reaching it.
        assertTrue(follow.posX > 2f && follow.posX <= 2.5f); // follows, stops near 2
        assertTrue(close.posZ >= 1.5f);                      // too close: backs off
        // The fleeing NPC starts at x -3 and moves away until it is just beyond 5, at about -5.1;
        // the next second of updates leaves it where it is.
        assertEquals(-5.1f, flee.posX, 0.1f);                // flees while within 5
        float fled = flee.posX;
        run(1f, 0.05f);
        assertEquals(fled, flee.posX, 0);                    // then stays
        // The shooter starts at z -4, too close, and backs off to about -8.1.
        assertEquals(-8.1f, shooter.posZ, 0.1f);             // backs off to its safe distance 8
        assertEquals(0f, onPlayer.posX, 0);                  // at the player's place: no direction to go
    }
}
