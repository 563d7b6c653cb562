/*
 * Runs the whole app under Robolectric through AppTest's helpers: it touches the overlay view,
 * clicks buttons and lets frames pass, then checks game, HUD and sound state. press sends a down
 * and an up at one point and lets 16 frames run. shoot and the jump press hit points measured from
 * the overlay's bottom-right corner. script selects an object's row in the hierarchy list, opens
 * the add-script dialog, types the code and confirms it.
 */
package com.yourname.effectnode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.media.MediaPlayer;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

// Jobs 3, 4, 15 and 16: playing the scene in the running app
public class PlayTest extends AppTest {

    /**
     * Touch points come from the overlay's size, so they follow its layout.
     */
    int w() { return app.overlay.getWidth(); }
    int h() { return app.overlay.getHeight(); }

    void press(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(16);
    }

    /**
     * 120 px from the right and 420 px from the bottom of the overlay; tests find a new bullet
     * after pressing there.
     */
    void shoot() { press(w() - 120, h() - 420); }

    int bullets() {
        int n = 0;
        for (GameObject go : app.engine.gameObjects) if ("Bullet".equals(go.tag)) n++;
        return n;
    }

    void script(GameObject go, String code) {
        // Uses the object's index in gameObjects as the list row, so the hierarchy list must keep
        // the same order.
        int row = app.engine.gameObjects.indexOf(go);
        ((ListView) app.findViewById(R.id.hierarchy_list)).performItemClick(null, row, row);
        click(R.id.btn_add_script);
        ((EditText) shadowOf(dialog()).getView()).setText(code);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames(16);
    }

    @Test
    public void playerEnemyAndStop() {
        GameObject player = add("Player");
        add("Ground");
        GameObject enemy = add("Enemy");
        place(enemy, 0, 6);
        click(R.id.btn_run);
        frames(1500);
        // -2.55 is the ground top of -2.95 plus 0.4.
        assertEquals(-2.55f, player.posY, 1e-4); // fell onto the ground and rests there
        assertEquals(0f, player.velocityY, 0);
        assertEquals(2f, enemy.posZ - player.posZ, 1e-3); // chased into attack range
        frames(1500);
        assertEquals(1, bullets()); // and shot after its cooldown

        shoot(); // the player faces +z, at the enemy
        frames(100);
        // One hit takes the enemy to 40; four more, 1000 frames apart, remove it from the scene
        // and hide its model.
        assertEquals(40f, enemy.enemyHP, 0);
        for (int i = 0; i < 4; i++) {
            frames(1000);
            shoot();
        }
        frames(100);
        assertFalse(app.engine.gameObjects.contains(enemy));
        assertFalse(enemy.model.visible);

        // The joystick base is 150 px from the left and bottom edges; dragging 80 px to the right
        // pushes along +x.
        float base = 150, stickY = h() - 150;
        touch(MotionEvent.ACTION_DOWN, base, stickY);
        touch(MotionEvent.ACTION_MOVE, base + 80, stickY);
        frames(500);
        touch(MotionEvent.ACTION_UP, base + 80, stickY);
        // Holding the stick right for 500 frames moves the player about 2.5 along x and turns it
        // to face 90 degrees.
        assertEquals(2.5f, player.posX, 0.15f);
        assertEquals(90f, player.rotY, 1e-3);

        press(w() - 120, h() - 650); // jump
        frames(100);
        assertTrue(player.posY > -2.0f);

        // After stop, further frames change neither the object's y nor its model's.
        click(R.id.btn_stop);
        float y = player.posY;
        frames(500);
        assertEquals(y, player.posY, 0);
        assertEquals(y, player.model.posY, 0);
    }

    @Test
    public void joystickFollowsItsOwnFingerAmongOthers() {
        click(R.id.btn_run);
        float base = 150, stickY = h() - 150;
        touch(MotionEvent.ACTION_DOWN, w() / 2f, 100); // a first finger rests on the view
        // POINTER_DOWN with pointer index 1 in the action bits: a second finger lands on the stick
        // base while the first stays down.
        fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w() / 2f, base, stickY);
        assertTrue(app.joystick.active);
        fingers(MotionEvent.ACTION_MOVE, w() / 2f, base + 80, stickY);
        // The stick tracks pointer id 1, so its 80 px move right gives dirX 1 even though pointer
        // 0 rests elsewhere.
        assertEquals(1f, app.joystick.dirX, 1e-5);
    }

    // two fingers: the first at (x0, 100), the second at (x1, y1)
    void fingers(int action, float x0, float x1, float y1) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // Pointer 0 keeps the default id 0.
        props[1].id = 1;
        coords[0].x = x0; coords[0].y = 100;
        coords[1].x = x1; coords[1].y = y1;
        // Two pointers with no meta or button state, precision 1 and no device, edge flags, source
        // or flags.
        app.overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void scriptsMoveTheirObjectsAndFollowTouches() {
        add("Ground");
        GameObject a = add("Cube");
        place(a, 3, 3);
        script(a, "move x 2\nrotate y 90\ncolor 255 0 0");
        GameObject b = add("Sphere");
        place(b, -3, 3);
        script(b, "if TOUCH {\ntouchmove 4\n}");
        GameObject c = add("Cone");
        place(c, 3, -3);
        script(c, "destroy");
        // The script text is stored exactly as typed.
        assertEquals("destroy", c.scriptCode);

        click(R.id.btn_run);
        frames(1000);
        assertEquals(5f, a.posX, 0.1f);
        assertEquals(45f * (a.posX - 3), a.rotY, 1e-3); // both per second of frames
        assertEquals(1f, a.model.colorR, 0);
        // b's script moves only while touched, so it stays at x -3.
        assertEquals(-3f, b.posX, 0);
        assertFalse(app.engine.gameObjects.contains(c));
        assertFalse(app.renderer.models.contains(c.model));

        // default camera: the eye at (0, 0, 6) looks at the origin; the touch meets the Ground's top, y = -2.95
        touch(MotionEvent.ACTION_DOWN, w() / 2f, h() * 0.75f);
        assertTrue(app.engine.touchActive);
        assertEquals(0f, app.engine.touchTargetX, 1e-3);
        assertEquals(-8.24f, app.engine.touchTargetZ, 0.01f);
        frames(3000);
        assertEquals(0f, b.posX, 0.1f); // touchmove stops within 0.1
        assertEquals(-8.24f, b.posZ, 0.11f);
        touch(MotionEvent.ACTION_UP, w() / 2f, h() * 0.75f);
        assertFalse(app.engine.touchActive);

        // Swapping a's script for stop ends play within a few frames.
        script(a, "stop");
        frames(100);
        assertFalse(app.engine.isPlaying);
    }

    @Test
    public void hudCountsFollowTheScene() {
        add("Player");
        add("Cube");
        frames(32);
        assertEquals(2, app.hud.objectCount);
        assertEquals(2, app.hud.modelCount);
        click(R.id.btn_run);
        frames(32);
        // 92 = the 2 scene models plus 90 for the bullet pool.
        assertEquals(92, app.hud.modelCount); // with the bullet pool
        shoot();
        frames(16);
        // The shot adds one bullet object, taking objects from 2 to 3.
        assertEquals(1, app.hud.bulletCount);
        assertEquals(3, app.hud.objectCount);
        assertFalse(app.hud.warning.contains("OBJECT"));

        // 99 more cubes bring objects to 102, and the HUD warning shows that count.
        for (int i = 0; i < 99; i++) app.api.createCube(5, 0, 5);
        frames(32);
        assertEquals(102, app.hud.objectCount);
        assertTrue(app.hud.showWarn);
        assertTrue(app.hud.warning.contains("OBJECT: 102"));
    }

    @Test
    public void bulletSoundAndMusic() {
        String shot = "/sdcard/shot.mp3", music = "/sdcard/music.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(shot), new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(music), new ShadowMediaPlayer.MediaInfo(60000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        List<MediaPlayer> created = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> { created.add(mp); players.add(shadow); });

        GameObject player = add("Player");
        player.hasBulletSound = true;
        player.bulletSoundPath = shot;
        app.engine.defaultBulletSoundPath = "/sdcard/default.mp3";
        // Set before run, so starting play creates the music player first, started and looping.
        app.engine.setBackgroundMusic(music);
        click(R.id.btn_run);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        assertTrue(created.get(0).isLooping());

        shoot();
        assertEquals(2, players.size()); // the object's own sound, not the default
        assertEquals(DataSource.toDataSource(shot), players.get(1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());

        click(R.id.btn_stop);
        // Stop pauses the music instead of releasing it.
        assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
    }
}
