package com.yourname.effectnode;

import static org.junit.Assert.*;

import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

// Rules of the game loop: bullets, sounds, physics and tag behaviours
@RunWith(RobolectricTestRunner.class)
public class GameEngineTest {
    SceneRenderer renderer;
    GameEngine engine;
    GameAPI api;

    @Before
    public void setUp() {
        renderer = new SceneRenderer();
        engine = new GameEngine(renderer, RuntimeEnvironment.getApplication());
        api = new GameAPI(engine, renderer);
        engine.isPlaying = true;
    }

    void run(float seconds, float dt) {
        for (float t = 0; t < seconds; t += dt) engine.update(dt);
    }

    GameObject bullet() {
        for (GameObject go : engine.gameObjects) if ("Bullet".equals(go.tag)) return go;
        return null;
    }

    @Test
    public void enemyBulletLeavesTheShooterTowardsThePlayer() {
        GameObject player = engine.createPlayer();
        GameObject shooter = api.spawnEnemy(0, 0, 10);
        shooter.tag = "Enemy_Shooter";
        player.gravityScale = shooter.gravityScale = 0;

        run(3.05f, 0.05f);
        GameObject b = bullet();
        assertNotNull(b);
        assertTrue(b.posZ < shooter.posZ); // spawned in front, on the player's side

        run(20f, 0.05f);
        assertTrue(engine.gameObjects.contains(shooter));
        assertEquals(50f, shooter.enemyHP, 0);
    }

    @Test
    public void defaultBulletSoundPlaysWhenTheShooterHasNone() {
        String path = "/sdcard/pew.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(300, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        engine.defaultBulletSoundPath = path;
        engine.createPlayer();
        engine.update(0.01f);

        engine.playerShoot();
        assertEquals(1, players.size());
        assertEquals(DataSource.toDataSource(path), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }
}
