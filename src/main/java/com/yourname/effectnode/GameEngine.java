/*
 * Runs the play-mode loop for a 3D scene by wrapping each renderer model in a GameObject, mutating
 * those wrappers each frame, and copying their transforms back to the models at the end of update.
 * update applies gravity, lands rigidbodies on Ground-tagged objects, dispatches behavior by tag
 * string, resolves pairwise pushes, runs attached scripts, then drops spent bullets and dead
 * enemies. Bullets reuse a pool of hidden renderer models instead of creating new ones per shot.
 * Sounds are registered as key-to-path entries and each playback creates its own MediaPlayer.
 */
package com.yourname.effectnode;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GameEngine {

    // ════════════════════════════════════════════════════════════
    // STATE
    // ════════════════════════════════════════════════════════════
    public List<GameObject> gameObjects = new ArrayList<>();
    /**
     * Filled by refreshFromScene with the first wrapper when nothing is selected yet.
     */
    public GameObject selectedObject = null;
    /**
     * Gates both update and playerShoot, so nothing moves or fires while false.
     */
    public boolean isPlaying = false;
    public boolean isEditing = true;

    public GameObject pendingBulletSoundObject = null;
    public GameObject pendingScriptObject = null;
    public GameObject pendingTextureObject = null;
    public GameObject pendingAudioObject = null;

    /**
     * At most one looping background track; setBackgroundMusic replaces it and playMusic/stopMusic
     * act only when it exists.
     */
    private MediaPlayer bgMusic;

    public float touchTargetX;
    public float touchTargetY;
    public float touchTargetZ;
    public boolean touchActive = false;

    /**
     * Models here stay in the renderer for the whole session; visible == true marks a model as an
     * active bullet, false as free for reuse.
     */
    private List<Model3D> bulletPool = new ArrayList<>();

    private boolean bulletPoolCreated = false;

    // Global default sounds (fallback if objects don't have own)
    public String defaultBulletSoundPath = "";   // path ke file bullet sound
    public String defaultHitSoundPath = "";   // path ke file hit sound

    /**
     * Maps a sound key to a file path; loadSound overwrites an existing key, and playSound
     * silently ignores keys never registered.
     */
    private Map<String, String> soundPaths = new HashMap<>();
    private boolean soundPoolLoaded = false;

    // Default movement speeds
    public float defaultPlayerSpeed = 10f;
    public float defaultJumpForce = 10f;
    public float defaultEnemySpeed = 4f;

    // Touch/joystick input
    public boolean joystickActive = false;
    /**
     * updatePlayer treats X as world X and Y as world Z, and the values multiply the step, so a
     * smaller stick deflection moves the player more slowly.
     */
    public float joystickDirX = 0, joystickDirY = 0;

    private SceneRenderer renderer;
    private Context context;
    /**
     * Built with this engine so scripts run by update can reach the same object list and state.
     */
    public GameScriptEngine scriptEngine;

    // ════════════════════════════════════════════════════════════
    // CONSTRUCTOR
    // ════════════════════════════════════════════════════════════
    public GameEngine(SceneRenderer renderer, Context ctx) {
        this.renderer = renderer;
        this.context = ctx;
        this.scriptEngine = new GameScriptEngine(this);
    }

    // ════════════════════════════════════════════════════════════
    // CREATE OBJECTS
    // ════════════════════════════════════════════════════════════

    public void refreshFromScene() {
        // Rebuilding from scratch means every wrapper starts from GameObject defaults, so tags,
        // scripts and collider or rigidbody settings set on earlier wrappers are not carried over.
        gameObjects.clear();
        for (Model3D model : renderer.models) gameObjects.add(new GameObject(model));
        if (!gameObjects.isEmpty() && selectedObject == null) {
            selectedObject = gameObjects.get(0);
        }
    }

    public void removeModel(Model3D m) {
        renderer.models.remove(m);

    }

    /**
     * The player is set up as a falling sphere collider with gravity and tag Player, which is what
     * updatePlayer, the chase and flee behaviors and playerShoot search for.
     */
    public GameObject createPlayer() {
        // Buat sphere biru sebagai player
        renderer.createBuiltInModel(1, 16);
        // The new model is read back through getCurrentModel straight after creation and then
        // styled.
        Model3D pm = renderer.getCurrentModel();
        pm.name = "Player";
        pm.posY = 3f;
        pm.scaleX = 0.8f;
        pm.scaleY = 0.8f;
        pm.scaleZ = 0.8f;
        pm.colorR = 0.2f;
        pm.colorG = 0.5f;
        pm.colorB = 1.0f;

        // The wrapper is built after the model fields are set because its constructor copies
        // position and scale from the model.
        GameObject go = new GameObject(pm);
        go.tag = "Player";
        go.colliderType = "SPHERE";
        go.hasRigidbody = true;
        go.gravityScale = 1f;
        go.scriptCode = "";

        gameObjects.add(go);
        return go;
    }

    /**
     * With width 20 and depth 20 the ground spans 20 by 20 units at Y -3; its top surface for
     * collision is -3 + 1 * 0.1 / 2 = -2.95.
     */
    public GameObject createPlane(float width, float depth) {
        // Buat ground datar (skala Y tipis)
        renderer.createBuiltInModel(0, 4);
        Model3D pm = renderer.getCurrentModel();
        pm.name = "Ground";
        pm.scaleX = width;
        pm.scaleY = 0.1f;
        pm.scaleZ = depth;
        pm.posY = -3f;
        pm.colorR = 0.3f;
        pm.colorG = 0.8f;
        pm.colorB = 0.3f;

        GameObject go = new GameObject(pm);
        go.tag = "Ground";
        go.hasRigidbody = false;
        go.gravityScale = 0f;
        go.scriptCode = "";

        gameObjects.add(go);
        return go;
    }

    /**
     * Replaces the background track with a looping player for filePath; the old player is released
     * first so two tracks never overlap.
     */
    public void setBackgroundMusic(String filePath) {
        try {
            if (bgMusic != null) {
                bgMusic.release();
            }
            bgMusic = new MediaPlayer();
            bgMusic.setDataSource(filePath);
            // Prepares synchronously, so a bad path throws here and the catch leaves bgMusic null.
            bgMusic.prepare();
            bgMusic.setLooping(true);
        } catch (Exception e) {
            e.printStackTrace();
            // no half-made player is kept for playMusic
            if (bgMusic != null) bgMusic.release();
            bgMusic = null;
        }
    }

    /**
     * Starts or resumes the track; a second call while already playing is ignored.
     */
    public void playMusic() {
        if (bgMusic != null && !bgMusic.isPlaying()) {
            bgMusic.start();
        }
    }

    /**
     * Uses pause rather than stop so a later playMusic resumes from the same position without
     * preparing again.
     */
    public void stopMusic() {
        if (bgMusic != null && bgMusic.isPlaying()) {
            bgMusic.pause();
        }
    }

    // ════════════════════════════════════════════════════════════
    // UPDATE LOOP
    // ════════════════════════════════════════════════════════════
    private float playerShootCooldown = 0f;
    /**
     * Seconds between player shots; playerShoot sets the cooldown to this and update counts it
     * down by dt.
     */
    public float playerShootInterval = 1.0f;


    /**
     * Order matters: physics and ground landing run before tag behaviors so clampToGround sees the
     * post-gravity height, scripts run after collision pushes, removal happens before the final
     * sync so hidden bullets and dead enemies are not written back.
     */
    public void update(float dt) {
        // Kalau game berhenti, skip semua logic
        if (!isPlaying) return;

        // Counts only frames processed while playing.
        frameCounter++;

        // The pool is built on the first playing frame rather than in the constructor.
        if (isPlaying && !bulletPoolCreated) {
            createBulletPool();
            bulletPoolCreated = true;
        }

        // ── TICK COOLDOWN PLAYER SHOOT ───────────
        if (playerShootCooldown > 0f) {
            // May go slightly negative; playerShoot only checks for a value above zero.
            playerShootCooldown -= dt;
        }

        // ── FISIKA DASAR (gravity + vertical velocity) ───
        for (int i = 0; i < gameObjects.size(); i++) {
            GameObject go = gameObjects.get(i);

            // ── RIGIDBODY GRAVITY ────────────────
            if (go.hasRigidbody) {
                // With gravityScale 1 and dt 0.016, velocityY drops by 15 * 0.016 = 0.24 per
                // frame, then the position moves by the new velocity.
                go.velocityY -= go.gravityScale * 15f * dt;
                go.posY += go.velocityY * dt;

            }
        }

        // ── GROUND COLLISION ─────────────────────────
        for (int i = 0; i < gameObjects.size(); i++) {
            GameObject go = gameObjects.get(i);
            // Only objects that both fall and collide can land; each is tested against every
            // Ground-tagged object.
            if (!go.hasRigidbody || !go.hasCollider) continue;


            for (int j = 0; j < gameObjects.size(); j++) {
                GameObject ground = gameObjects.get(j);
                if (ground.tag == null) continue;
                if (!ground.tag.equals("Ground")) continue;
                if (!ground.hasCollider) continue;

                // For a default ground from createPlane and the default player, groundTopY is
                // -2.95 and the player's half height is 0.4, so a landed player rests at posY
                // -2.55.
                float groundTopY = ground.posY + (ground.colliderSizeY * Math.abs(ground.scaleY) / 2f);
                float objBottomY = go.posY - (go.colliderSizeY * Math.abs(go.scaleY) / 2f);

                // Requiring velocityY <= 0 lets an upward jump pass through the ground top instead
                // of being snapped back on its first frame.
                if (objBottomY <= groundTopY && go.velocityY <= 0) {
                    go.posY = groundTopY + (go.colliderSizeY * Math.abs(go.scaleY) / 2f);
                    go.velocityY = 0;
                }
            }
        }

        // ── UPDATE BEHAVIOR BERDASARKAN TAG ──────────
        for (int i = 0; i < gameObjects.size(); i++) {
            GameObject go = gameObjects.get(i);
            if (go.tag == null || go.tag.isEmpty()) continue;

            // Tags outside these six cases get physics, collisions and scripts but no built-in
            // behavior; the loop re-reads size, so bullets spawned by shooters here are also moved
            // in this same frame.
            switch (go.tag) {
                case "Player":
                    updatePlayer(go, dt);
                    break;
                case "NPC_Follow":
                    updateNPCFollow(go, dt);
                    break;
                case "NPC_Flee":
                    updateNPCFlee(go, dt);
                    break;
                case "Enemy":
                    updateEnemyChase(go, dt);
                    break;
                case "Enemy_Shooter":
                    updateEnemyShooter(go, dt);
                    break;
                case "Bullet":
                    updateBullet(go, dt);
                    break;
            }
        }

        // ── UPDATE COLLISION ANTAR OBJECT ────────────
        updateCollisionBetweenObjects();

        for (int i = 0; i < gameObjects.size(); i++) {
            GameObject go = gameObjects.get(i);
            // Scripts run after built-in behavior and collisions, so script changes to position
            // override them for this frame.
            if (go.scriptCode != null && !go.scriptCode.isEmpty()) {
                scriptEngine.runScript(go, dt);
            }
        }

        // ── HAPUS PELURU YANG HABIS ───────────────────
        for (int i = gameObjects.size() - 1; i >= 0; i--) {
            // Walking from the end keeps remove(i) from shifting an unvisited element into the
            // current index.
            GameObject go = gameObjects.get(i);
            if (go.tag == null) continue;
            if (!go.tag.equals("Bullet")) continue;

            if (go.bulletLife <= 0) {
                // Sembunyikan di renderer
                if (go.model != null) go.model.visible = false;
                // The model stays in the renderer, hidden, so spawnBullet can reuse it from the
                // pool.
                gameObjects.remove(i);
            }
        }
        // Setelah update behavior dan collision: hapus enemy yang HP-nya habis
        for (int i = gameObjects.size() - 1; i >= 0; i--) {
            GameObject go = gameObjects.get(i);
            // The prefix test covers both Enemy and Enemy_Shooter.
            if (go.tag != null && go.tag.startsWith("Enemy")) {
                if (go.enemyHP <= 0) {
                    // Hancurkan objek
                    if (go.model != null) go.model.visible = false;
                    gameObjects.remove(i);
                }
            }
        }

        // ── SYNC BALIK KE MODEL (posisi, rotasi, skala) ──
        for (int i = 0; i < gameObjects.size(); i++) {
            // Runs last so the renderer sees every change made during this frame.
            gameObjects.get(i).syncToModel();
        }
    }

    /**
     * Moves a bullet straight along its heading, ages it, and ends it on the first Enemy-tagged
     * object within 1 unit horizontally.
     */
    private void updateBullet(GameObject bullet, float dt) {
        float rad = (float) Math.toRadians(bullet.rotY);
        // rotY 0 moves along +Z and rotY 90 along +X, the same convention updatePlayer uses when
        // setting heading from the joystick.
        bullet.posX += (float) Math.sin(rad) * bullet.bulletSpeed * dt;
        bullet.posZ += (float) Math.cos(rad) * bullet.bulletSpeed * dt;
        bullet.bulletLife -= dt;

        // Deteksi tabrakan dengan enemy
        for (int i = 0; i < gameObjects.size(); i++) {
            GameObject target = gameObjects.get(i);
            if (target == bullet) continue;
            if (target.tag == null) continue;
            if (target.tag.equals("Player")) continue;

            // Pisahkan logika enemy dan npc
            if (target.tag.startsWith("Enemy")) {  // MUTLAK Enemy
                // Distance ignores Y, so height differences do not prevent a hit.
                float dx = target.posX - bullet.posX;
                float dz = target.posZ - bullet.posZ;
                float dist = (float) Math.sqrt(dx*dx + dz*dz);
                if (dist < 1.0f) {
                    // With the default enemyHP 50 and bulletDamage 10, an enemy is removed on the
                    // fifth hit.
                    target.enemyHP -= bullet.bulletDamage;
                    // Zero life makes the removal pass at the end of update hide and drop this
                    // bullet in the same frame.
                    bullet.bulletLife = 0;
                    return;
                }
            }
            // npc diabaikan
        }
    }

    private void removeGameObject(GameObject go) {
        if (go == null) return;
        if (go.model != null) {
            renderer.models.remove(go.model);  // langsung hapus dari renderer
        }
        gameObjects.remove(go);
    }

    /**
     * Activates a pooled model as a straight-moving bullet along the shooter's rotY, then plays
     * the shooter's own shot sound or the default one.
     */
    public void spawnBullet(GameObject shooter, GameObject target) {
        // Covers shots fired by playerShoot before update has built the pool.
        if (!bulletPoolCreated) { // a shot before the first frame
            createBulletPool();
            bulletPoolCreated = true;
        }
        Model3D bulletModel = null;
        // Cari peluru tidak aktif di pool
        for (Model3D m : bulletPool) {
            // First hidden model wins; the pool order decides which model is reused.
            if (!m.visible) {
                bulletModel = m;
                break;
            }
        }
        // Jika semua aktif, pakai yang pertama
        if (bulletModel == null) {
            // With all 90 models active, the first pool model is taken over and the wrapper still
            // holding it is dropped, so that shot vanishes early.
            bulletModel = bulletPool.get(0);
            bulletModel.visible = false;
            // Juga harus hapus GameObject lama yang memakai model ini
            for (int i = gameObjects.size()-1; i>=0; i--) {
                if (gameObjects.get(i).model == bulletModel) {
                    gameObjects.remove(i);
                    break;
                }
            }
        }

        // Aktifkan peluru
        bulletModel.visible = true;
        // The bullet starts 1.5 units ahead of the shooter along its heading and 0.3 above its
        // center.
        float rad = (float) Math.toRadians(shooter.rotY);
        bulletModel.posX = shooter.posX + (float)Math.sin(rad) * 1.5f;
        bulletModel.posY = shooter.posY + 0.3f;
        bulletModel.posZ = shooter.posZ + (float)Math.cos(rad) * 1.5f;

        // The model position is set before constructing the wrapper because the constructor copies
        // it from the model.
        GameObject bullet = new GameObject(bulletModel);
        bullet.tag = "Bullet";
        // At speed 15 and life 2 seconds a bullet travels at most 30 units before removal.
        bullet.bulletSpeed = 15f;
        bullet.bulletLife = 2.0f;
        bullet.rotY = shooter.rotY;
        gameObjects.add(bullet);

        // A shooter with its own sound registers and plays it under a per-name key; otherwise the
        // global default is used when set.
        if (shooter.hasBulletSound && !shooter.bulletSoundPath.isEmpty()) {
            loadSound(shooter.bulletSoundPath, "bullet_" + shooter.name);
            playSound("bullet_" + shooter.name);
        } else if (!defaultBulletSoundPath.isEmpty()) {
            loadSound(defaultBulletSoundPath, "default_bullet");
            playSound("default_bullet");
        }

        // Player shoot khusus
        if (shooter.tag != null && shooter.tag.equals("Player")) {
            // Plays only if something has registered the bullet_shoot key, since playSound ignores
            // unknown keys.
            playSound("bullet_shoot");
        }
    }

    // ════════════════════════════════════════════════════════════
    // CONTEXT-AWARE BEHAVIORS
    // ════════════════════════════════════════════════════════════

    public int frameCounter = 0;

    // ── Player: bergerak sesuai input joystick ──────────
    private void updatePlayer(GameObject player, float dt) {
        // Stick deflections of 0.1 or less on both axes count as no input.
        boolean hasInput = joystickActive &&
                (Math.abs(joystickDirX) > 0.1f || Math.abs(joystickDirY) > 0.1f);

        if (hasInput) {
            // Uses the player object's own playerSpeed, so a full-deflection step at speed 5 and
            // dt 0.016 is 0.08 units.
            float spd = player.playerSpeed * dt;
            float newX = player.posX + joystickDirX * spd;
            float newZ = player.posZ + joystickDirY * spd;

            boolean blocked = false;

            // Checks the candidate position against every NPC and Enemy; other tags never block or
            // get pushed.
            for (GameObject other : gameObjects) {
                if (other == player) continue;
                if (other.tag == null) continue;
                if (!other.tag.startsWith("NPC") &&
                        !other.tag.startsWith("Enemy")) continue;

                float odx = newX - other.posX;
                float odz = newZ - other.posZ;
                float dist = (float) Math.sqrt(odx * odx + odz * odz);

                // With a fixed 0.8 threshold the test ignores collider sizes and scale.
                float minDist = 0.8f;

                if (dist < minDist) {
                    // An NPC with a collider is shoved away by half the step, while any Enemy with
                    // a collider cancels the whole move; objects without colliders are passed
                    // through.
                    if (other.hasCollider) {
                        if (other.tag.startsWith("NPC")) {
                            other.posX += (odx / dist) * spd * 0.5f;
                            other.posZ += (odz / dist) * spd * 0.5f;
                        } else {
                            blocked = true;
                        }
                    }
                }
            }

            if (!blocked) {
                player.posX = newX;
                player.posZ = newZ;
            }

            // Heading follows the stick even when the move was blocked; stick (1, 0) gives 90
            // degrees, facing +X.
            player.rotY = (float) Math.toDegrees(Math.atan2(joystickDirX, joystickDirY));
        }

        // Keeps the player inside the first ground's footprint every frame, with or without input.
        clampToGround(player);
    }

    // ── NPC Follow: mengikuti player, berhenti jarak tertentu ──
    private void updateNPCFollow(GameObject npc, float dt) {
        // Keeps the NPC within a band of 1.5 to 2.5 units from the player: it approaches when
        // farther, backs off when closer, and holds still in between.
        GameObject player = findTag("Player");
        if (player == null) return;

        float dx   = player.posX - npc.posX;
        float dz   = player.posZ - npc.posZ;
        float dist = (float) Math.sqrt(dx * dx + dz * dz);
        float followDist = 2.0f; // berhenti kalau sudah dekat

        float spd = npc.enemySpeed * dt;
        if (dist > followDist + 0.5f) {
            // Capping by dist - 2 stops the NPC exactly at 2 units instead of overshooting; at
            // dist 2.6 and step 0.064 it moves the full 0.064.
            npc.posX += (dx / dist) * Math.min(spd, dist - followDist);
            npc.posZ += (dz / dist) * Math.min(spd, dist - followDist);
        } else if (dist < followDist - 0.5f && dist > 0) {
            // Terlalu dekat: mundur
            npc.posX -= (dx / dist) * spd;
            npc.posZ -= (dz / dist) * spd;
        }

        // Faces the player even while holding position inside the band.
        npc.rotY = (float) Math.toDegrees(Math.atan2(dx, dz));
        clampToGround(npc);
    }

    // ── NPC Flee: kabur dari player ────────────────────────────
    private void updateNPCFlee(GameObject npc, float dt) {
        // Moves straight away from the player only while closer than 5 units; at dist 0 the
        // direction is undefined so it stays put.
        GameObject player = findTag("Player");
        if (player == null) return;

        float dx   = npc.posX - player.posX;
        float dz   = npc.posZ - player.posZ;
        float dist = (float) Math.sqrt(dx*dx + dz*dz);
        float fleeDistance = 5.0f;

        // Heading is updated only while fleeing, so a resting NPC keeps its last facing.
        if (dist < fleeDistance && dist > 0) {
            float spd = npc.enemySpeed * dt;
            npc.posX += (dx / dist) * spd;
            npc.posZ += (dz / dist) * spd;
            npc.rotY  = (float) Math.toDegrees(Math.atan2(dx, dz));
        }

        clampToGround(npc);
    }

    // ── Enemy Chase: mengejar player ────────────────────────────
    private void updateEnemyChase(GameObject enemy, float dt) {
        // Always faces the player, closes in while inside the detection range but outside attack
        // range, and fires on a timer once within attack range.
        GameObject player = findTag("Player");
        if (player == null) return;

        float dx   = player.posX - enemy.posX;
        float dz   = player.posZ - enemy.posZ;
        float dist = (float) Math.sqrt(dx*dx + dz*dz);

        enemy.rotY = (float) Math.toDegrees(Math.atan2(dx, dz));

        if (dist < enemy.enemyDetectRange) {
            if (dist > enemy.enemyAttackRange) {
                // Capping the step by dist - enemyAttackRange stops the enemy at the edge of
                // attack range instead of stepping inside it.
                float spd = Math.min(enemy.enemySpeed * dt, dist - enemy.enemyAttackRange);
                enemy.posX += (dx / dist) * spd;
                enemy.posZ += (dz / dist) * spd;
            } else {
                // The timer only accumulates while in attack range and is not reset on leaving, so
                // a partly filled timer carries over to the next approach.
                enemy.enemyAttackTimer += dt;
                if (enemy.enemyAttackTimer >= enemy.enemyAttackCooldown) {
                    enemy.enemyAttackTimer = 0;
                    spawnBullet(enemy, player);
                }
            }
        }

        clampToGround(enemy);
    }

    // ── Enemy Shooter: menembak dari jarak jauh ──────────────────
    private void updateEnemyShooter(GameObject enemy, float dt) {
        // Backs away while closer than 8 units and, independently, fires every 3 seconds while
        // closer than 15, so it can retreat and shoot in the same frame.
        GameObject player = findTag("Player");
        if (player == null) return;

        float dx   = player.posX - enemy.posX;
        float dz   = player.posZ - enemy.posZ;
        float dist = (float) Math.sqrt(dx*dx + dz*dz);

        enemy.rotY = (float) Math.toDegrees(Math.atan2(dx, dz));

        float safeDistance = 8.0f;   // jarak aman: menjauh jika lebih dekat
        float shootRange   = 15.0f;  // jangkauan tembak: hanya menembak jika lebih dekat dari ini

        if (dist < safeDistance && dist > 0) {
            // Terlalu dekat: mundur menjauh
            float spd = enemy.enemySpeed * dt;
            enemy.posX -= (dx / dist) * spd;
            enemy.posZ -= (dz / dist) * spd;
        }
        // Tetap menembak meskipun mundur, dengan cooldown 3 detik
        if (dist < shootRange) {
            // Uses a fixed 3 second interval; enemyAttackCooldown is not read here.
            enemy.enemyAttackTimer += dt;
            if (enemy.enemyAttackTimer >= 3.0f) {
                enemy.enemyAttackTimer = 0;
                spawnBullet(enemy, player);
            }
        }

        clampToGround(enemy);
    }

    // ── Collision Antar Objek (Static vs Dynamic) ────────────
    private void updateCollisionBetweenObjects() {
        // Separates overlapping pairs of non-player, non-bullet colliders in the XZ plane as
        // circles; each pair is visited once because j starts at i + 1.
        for (int i = 0; i < gameObjects.size(); i++) {
            GameObject a = gameObjects.get(i);
            if (!a.hasCollider) continue;
            if (a.tag == null) continue;
            if (a.tag.equals("Player")) continue;
            if (a.tag.equals("Bullet")) continue;

            for (int j = i + 1; j < gameObjects.size(); j++) {
                GameObject b = gameObjects.get(j);
                if (!b.hasCollider) continue;
                if (b.tag == null) continue;
                if (b.tag.equals("Player")) continue; // player sudah handle sendiri
                if (b.tag.equals("Bullet")) continue;

                float dx = a.posX - b.posX;
                float dz = a.posZ - b.posZ;
                float dist = (float) Math.sqrt(dx*dx + dz*dz);
                // Uses the unscaled colliderSizeX as diameter, so scaling a model does not change
                // its push radius.
                float minDist = (a.colliderSizeX + b.colliderSizeX) / 2f;

                // With two size 1 colliders 0.6 apart, overlap is 0.4 and each rigidbody moves 0.2
                // away; a non-rigidbody does not move and its half is not given to the other;
                // pairs under 0.01 apart are skipped to avoid dividing by near zero.
                if (dist < minDist && dist > 0.01f) {
                    float overlap = minDist - dist;
                    float nx = (dx / dist) * overlap * 0.5f;
                    float nz = (dz / dist) * overlap * 0.5f;

                    // Hanya push objek yang punya rigidbody
                    if (a.hasRigidbody) { a.posX += nx; a.posZ += nz; }
                    if (b.hasRigidbody) { b.posX -= nx; b.posZ -= nz; }
                }
            }
        }
    }

    // ── Helper: Cari objek berdasarkan tag ──────────────────────
    private GameObject findTag(String tag) {
        // Returns the first match in list order, so with several Player-tagged objects only the
        // earliest is followed or chased.
        for (GameObject go : gameObjects) {
            if (go.tag != null && go.tag.equals(tag)) return go;
        }
        return null;
    }

    // ════════════════════════════════════════════════════════════
    // PLAYER ACTIONS
    // ════════════════════════════════════════════════════════════

    public void playerJump() {
        // Sets upward velocity on every Player-tagged object without a grounded check; with force
        // 10 and gravity 15 the rise peaks after about 0.67 s at 10 * 10 / (2 * 15), about 3.3
        // units.
        for (GameObject go : gameObjects) {
            if (go.tag != null && go.tag.equals("Player")) {
                go.velocityY = go.playerJumpForce;
            }
        }
    }



    /**
     * Restricts obj to the first Ground-tagged object's XZ footprint, inset by a margin, and to no
     * lower than that ground's center Y.
     */
    private void clampToGround(GameObject obj) {
        for (GameObject go : gameObjects) {
            if (go.tag == null) continue;
            if (go.tag.equals("Ground")) {
                // Ground from createPlane(20, 20) at X 0 gives halfW 10, so obj.posX is held
                // within -9.5 to 9.5.
                float halfW = go.scaleX * go.colliderSizeX / 2f;
                float halfL = go.scaleZ * go.colliderSizeZ / 2f;
                float margin = 0.5f; // margin agar tidak dekat tepi

                if (obj.posX < go.posX - halfW + margin) obj.posX = go.posX - halfW + margin;
                if (obj.posX > go.posX + halfW - margin) obj.posX = go.posX + halfW - margin;
                if (obj.posZ < go.posZ - halfL + margin) obj.posZ = go.posZ - halfL + margin;
                if (obj.posZ > go.posZ + halfL - margin) obj.posZ = go.posZ + halfL - margin;
                // Compares against the ground's center, not its top surface, so this only catches
                // objects that sank through the collider landing.
                if (obj.posY < go.posY) obj.posY = go.posY;
                break;
            }
        }
    }

    // Tembak ke arah rotY player (mengikuti arah joystick)
    public void playerShoot() {
        // Fires from the first Player-tagged object at most once per playerShootInterval, and only
        // while playing.
        if (!isPlaying) return;
        if (playerShootCooldown > 0f) return;
        for (GameObject go : gameObjects) {
            if (go.tag != null && go.tag.equals("Player")) {
                spawnBullet(go, null); // target null, peluru bergerak lurus ke arah rotY
                // The cooldown is set only after a player was found, so with no player nothing is
                // consumed.
                playerShootCooldown = playerShootInterval;
                break;
            }
        }
    }

    // ── Helper spawnPlayerBullet ───────────────────────────────────────
    // Peluru player = kuning kecil, durasi 3s, bergerak lurus ke arah rotY player
    private void spawnPlayerBullet(GameObject player) {
        // Batasi peluru aktif max 20
        int activeBullets = 0;
        for (GameObject go : gameObjects)
            if (go.tag != null && go.tag.equals("Bullet")) activeBullets++;
        if (activeBullets >= 20) return;

        float rad  = (float) Math.toRadians(player.rotY);
        float dirX = (float) Math.sin(rad);
        float dirZ = (float) Math.cos(rad);

        float spawnX = player.posX + dirX * 2.0f;
        float spawnY = player.posY + 0.8f;
        float spawnZ = player.posZ + dirZ * 2.0f;

        renderer.createBuiltInModel(1, 6);
        Model3D pm = renderer.getCurrentModel();
        pm.name   = "PBullet_" + System.nanoTime();
        pm.posX   = spawnX; pm.posY = spawnY; pm.posZ = spawnZ;
        pm.scaleX = 0.2f;   pm.scaleY = 0.2f; pm.scaleZ = 0.2f;
        pm.colorR = 1.0f;   pm.colorG = 1.0f; pm.colorB = 0.0f;

        GameObject bullet        = new GameObject(pm);
        bullet.tag               = "Bullet";
        bullet.hasRigidbody      = false;
        bullet.hasCollider       = true;
        bullet.colliderType      = "SPHERE";
        bullet.colliderSizeX     = 0.2f;
        bullet.colliderSizeY     = 0.2f;
        bullet.colliderSizeZ     = 0.2f;
        bullet.rotY              = player.rotY;  // ← ini yang mengontrol arah
        bullet.bulletSpeed       = 25f;
        bullet.bulletDamage      = 10f;
        bullet.bulletLife        = 3.0f;

        gameObjects.add(bullet);
        Log.d("BULLET", "Player shoot: rotY=" + player.rotY +
                " spawn=" + spawnX + "," + spawnZ);

        if (player.hasBulletSound && !player.bulletSoundPath.isEmpty()) {
            loadSound(player.bulletSoundPath, "bullet_shoot");
            playSound("bullet_shoot");
        }
    }

    // Daftarkan path file suara dengan sebuah key
    public void loadSound(String path, String key) {
        // Simpan path, MediaPlayer akan dibuat saat play
        soundPaths.put(key, path);
    }

    /**
     * Creates a fresh MediaPlayer per call, so overlapping shots play simultaneously rather than
     * cutting each other off.
     */
    public void playSound(String key) {
        if (!soundPaths.containsKey(key)) return;
        String path = soundPaths.get(key);
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(path);
            mp.prepare();
            // Each one-shot player releases itself when it finishes, so no reference is kept here.
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } catch (Exception e) {
            Log.e("SOUND", "Play error: " + e.getMessage());
            // On a load failure the player is released right away.
            mp.release();
        }
    }

    /**
     * Creates the 90 pooled bullet models up front; each is hidden and small, and spawnBullet
     * positions and shows them.
     */
    public void createBulletPool() {
        for (int i = 0; i < 90; i++) {
            renderer.createBuiltInModel(1, 4);
            Model3D m = renderer.getCurrentModel();
            // Hidden means free: spawnBullet picks the first model with visible false.
            m.visible = false;
            m.name = "bullet_pool_" + i;
            m.scaleX = m.scaleY = m.scaleZ = 0.15f;
            bulletPool.add(m);
        }

    }

}
