/*
 * Holds gameplay state for one renderer model: a copy of its transform plus collider, rigidbody,
 * script, audio, enemy, player and bullet settings. The constructor copies the model's transform
 * in, game logic edits the copy, and syncToModel writes it back, so changes made directly to the
 * model while playing are overwritten at the next sync unless syncFromModel is called first.
 * collidesWith offers a box overlap test scaled by each object's scale.
 */
package com.yourname.effectnode;

import android.graphics.Bitmap;

public class GameObject {

    // ── BACKREFERENCE ──────────────────────────────────
    public Model3D model;
    public String name;

    // ── TRANSFORM ──────────────────────────────────────
    public float posX, posY, posZ;
    public float rotX, rotY, rotZ;
    public float velocityX = 0f, velocityY = 0f, velocityZ = 0f;
    /**
     * An empty tag is skipped by the engine's behavior dispatch, so the object gets physics only.
     */
    public String tag = "";

    public float angularVelocityX = 0f;
    public float angularVelocityZ = 0f;
    public String bulletSoundPath = "";
    /**
     * The shooter's own sound is used only when this is true and bulletSoundPath is non-empty.
     */
    public boolean hasBulletSound = false;
    // ── SCALE (masing-masing sumbu) ──────────────
    public float scaleX = 1f, scaleY = 1f, scaleZ = 1f;

    // ── COLLIDER ───────────────────────────────────────
    public boolean hasCollider = true;
    public String colliderType = "BOX"; // BOX, SPHERE
    public float colliderSizeX = 1f, colliderSizeY = 1f, colliderSizeZ = 1f;

    // ── RIGIDBODY (Physics) ────────────────────────────
    public boolean hasRigidbody = true;
    public float mass = 1f;
    /**
     * Multiplies the engine's gravity of 15 units per second squared; 0 disables falling while
     * hasRigidbody still allows ground landing and pushes.
     */
    public float gravityScale = 1f; // 1 = realistis, 0 = nggak kena gravitasi

    // ── SCRIPT ─────────────────────────────────────────
    public String scriptName = ""; // nama script, misal "PlayerController"
    public String scriptCode = ""; // kode script dalam format teks (bisa diedit)

    // ── AUDIO ──────────────────────────────────────────
    public String audioPath = ""; // path ke file audio
    public boolean isAudioSource = false;

    /**
     * Read for Enemy-tagged objects; at 0 or below the engine hides and removes the object.
     */
    public float enemyHP = 50f;  // HP enemy
    public float playerSpeed = 5f;
    public float playerHP = 100f;      // Current health
    public float playerMaxHP = 100f;   // Max health
    public float playerJumpForce = 10f;
    public float enemySpeed = 4f;
    public float enemyDetectRange = 8f;
    public float enemyAttackRange = 2f;
    public float enemyAttackCooldown = 1.5f;
    /**
     * Seconds accumulated toward the next enemy shot; reset to 0 each time one fires.
     */
    public float enemyAttackTimer = 0f;

    // Bullet state
    public float bulletSpeed = 15f;    // Kecepatan peluru
    public float bulletDamage = 10f;   // Damage ke target
    /**
     * Counted down by dt while moving; the engine removes the bullet once it reaches 0.
     */
    public float bulletLife = 3f;      // Detik sebelum hancur sendiri
    public float bulletColorR = 1f, bulletColorG = 0f, bulletColorB = 0f; // Warna peluru

    /**
     * Requires a non-null model, since the name and transform are read from it immediately.
     */
    public GameObject(Model3D model) {
        this.model = model;
        this.name = model.name;
        syncFromModel();
    }

    // Sync dari Model3D ke GameObject
    public void syncFromModel() {
        posX = model.posX; posY = model.posY; posZ = model.posZ;
        rotX = model.rotX; rotY = model.rotY; rotZ = model.rotZ;
        scaleX = model.scaleX; scaleY = model.scaleY; scaleZ = model.scaleZ;
    }

    // Sync dari GameObject ke Model3D
    public void syncToModel() {
        model.posX = posX; model.posY = posY; model.posZ = posZ;
        model.rotX = rotX; model.rotY = rotY; model.rotZ = rotZ;
        model.scaleX = scaleX; model.scaleY = scaleY; model.scaleZ = scaleZ;
    }

    // Cek collision dengan objek lain (AABB)
    public boolean collidesWith(GameObject other) {
        // Axis-aligned box overlap using collider size times absolute scale on each axis; false
        // when either side has colliders disabled.
        if (!hasCollider || !other.hasCollider) return false;

        float halfW1 = colliderSizeX * Math.abs(scaleX) / 2;
        float halfH1 = colliderSizeY * Math.abs(scaleY) / 2;
        float halfD1 = colliderSizeZ * Math.abs(scaleZ) / 2;
        float halfW2 = other.colliderSizeX * Math.abs(other.scaleX) / 2;
        float halfH2 = other.colliderSizeY * Math.abs(other.scaleY) / 2;
        float halfD2 = other.colliderSizeZ * Math.abs(other.scaleZ) / 2;

        // Two unit boxes at scale 1 with X 0 and 0.9 overlap, since 0.9 < 0.5 + 0.5; at exactly
        // 1.0 apart they do not, because the comparison is strict.
        return Math.abs(posX - other.posX) < (halfW1 + halfW2) &&
                Math.abs(posY - other.posY) < (halfH1 + halfH2) &&
                Math.abs(posZ - other.posZ) < (halfD1 + halfD2);
    }

    // Set tekstur
    public void setTexture(Bitmap bmp) {
        // Does nothing when the model is null; otherwise stores the bitmap and marks the model as
        // textured.
        if (model != null) {
            model.textureBitmap = bmp;
            model.hasTexture = true;
        }
    }
}
