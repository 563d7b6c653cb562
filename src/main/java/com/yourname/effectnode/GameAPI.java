/*
 * Gives scripts a small set of calls over the engine's gameObjects list and the renderer. The
 * create and spawn methods make a model, wrap it in a GameObject and register it. The other
 * methods change object fields, read the joystick and touch state held by the engine, or wrap
 * math, logging and timing. The shape creators rely on the renderer making the new model its
 * current one, so createBuiltInModel must be followed at once by getCurrentModel.
 */
package com.yourname.effectnode;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GameAPI {
    private GameEngine engine;
    private SceneRenderer renderer;
    
    public GameAPI(GameEngine engine, SceneRenderer renderer) {
        this.engine = engine;
        this.renderer = renderer;
    }
    
    /**
     * Builds built-in model type 0 with 16 segments, takes it back as the renderer's current
     * model, places it at x, y, z and adds the object to the engine's list. The next three methods
     * differ only in the type code.
     */
    public GameObject createCube(float x, float y, float z) {
        renderer.createBuiltInModel(0, 16);
        Model3D model = renderer.getCurrentModel();
        model.posX = x; model.posY = y; model.posZ = z;
        GameObject go = new GameObject(model);
        engine.gameObjects.add(go);
        return go;
    }
    
    public GameObject createSphere(float x, float y, float z) {
        renderer.createBuiltInModel(1, 16);
        Model3D model = renderer.getCurrentModel();
        model.posX = x; model.posY = y; model.posZ = z;
        GameObject go = new GameObject(model);
        engine.gameObjects.add(go);
        return go;
    }
    
    public GameObject createCone(float x, float y, float z) {
        renderer.createBuiltInModel(2, 16);
        Model3D model = renderer.getCurrentModel();
        model.posX = x; model.posY = y; model.posZ = z;
        GameObject go = new GameObject(model);
        engine.gameObjects.add(go);
        return go;
    }
    
    public GameObject createCylinder(float x, float y, float z) {
        renderer.createBuiltInModel(3, 16);
        Model3D model = renderer.getCurrentModel();
        model.posX = x; model.posY = y; model.posZ = z;
        GameObject go = new GameObject(model);
        engine.gameObjects.add(go);
        return go;
    }
    
    /**
     * Here the engine creates and registers the object itself. The position is written to its
     * model, and syncFromModel is then called on the object.
     */
    public GameObject createPlane(float x, float y, float z, float width, float depth) {
        GameObject go = engine.createPlane(width, depth);
        go.model.posX = x; go.model.posY = y; go.model.posZ = z;
        go.syncFromModel();
        return go;
    }
    
    /**
     * The transform methods write the GameObject's own fields, not its model. setPosition replaces
     * the position, while move adds to it.
     */
    public void setPosition(GameObject go, float x, float y, float z) {
        go.posX = x; go.posY = y; go.posZ = z;
    }
    
    public void move(GameObject go, float dx, float dy, float dz) {
        go.posX += dx; go.posY += dy; go.posZ += dz;
    }
    
    public void rotate(GameObject go, float rx, float ry, float rz) {
        go.rotX = rx; go.rotY = ry; go.rotZ = rz;
    }
    
    public void scale(GameObject go, float sx, float sy, float sz) {
        go.scaleX = sx; go.scaleY = sy; go.scaleZ = sz;
    }
    
    /**
     * Colour and alpha are written on the model itself, unlike the transform methods.
     */
    public void setColor(GameObject go, float r, float g, float b) {
        go.model.colorR = r; go.model.colorG = g; go.model.colorB = b;
    }
    
    public void setAlpha(GameObject go, float a) {
        go.model.colorA = a;
    }
    
    /**
     * Returns the first object in list order whose tag equals tag, or null. Objects with a null
     * tag never match.
     */
    public GameObject find(String tag) {
        for (int i = 0; i < engine.gameObjects.size(); i++) {
            GameObject go = engine.gameObjects.get(i);
            if (go.tag != null && go.tag.equals(tag)) return go;
        }
        return null;
    }
    
    /**
     * Collects every match in list order, and returns an empty array when none match.
     */
    public GameObject[] findAll(String tag) {
        List<GameObject> list = new ArrayList<GameObject>();
        for (int i = 0; i < engine.gameObjects.size(); i++) {
            GameObject go = engine.gameObjects.get(i);
            if (go.tag != null && go.tag.equals(tag)) list.add(go);
        }
        return list.toArray(new GameObject[0]);
    }
    
    /**
     * Straight-line distance in 3D: (0,0,0) to (3,4,0) gives 5.
     */
    public float distance(GameObject a, GameObject b) {
        float dx = a.posX - b.posX;
        float dy = a.posY - b.posY;
        float dz = a.posZ - b.posZ;
        return (float)Math.sqrt(dx*dx + dy*dy + dz*dz);
    }
    
    /**
     * Moves only in the XZ plane, by speed units along the unit direction to the target. Within
     * 0.1 it does nothing, which also avoids dividing by a zero distance when both objects share a
     * spot.
     */
    public void moveTowards(GameObject go, GameObject target, float speed) {
        float dx = target.posX - go.posX;
        float dz = target.posZ - go.posZ;
        float dist = (float)Math.sqrt(dx*dx + dz*dz);
        if (dist > 0.1f) {
            go.posX += dx / dist * speed;
            go.posZ += dz / dist * speed;
        }
    }
    
    public void lookAt(GameObject go, GameObject target) {
        float dx = target.posX - go.posX;
        float dz = target.posZ - go.posZ;
        // atan2(dx, dz) measures yaw from +Z toward +X, so a target straight along +X gives 90
        // degrees. X and Z rotation are left unchanged.
        go.rotY = (float)Math.toDegrees(Math.atan2(dx, dz));
    }
    
    public void shoot(GameObject shooter) {
        engine.spawnBullet(shooter, null);
    }
    
    /**
     * Uses built-in model type 1 with 12 segments, scaled to 0.7 and tinted red. The Enemy tag
     * lets find, findAll and destroyAll reach it.
     */
    public GameObject spawnEnemy(float x, float y, float z) {
        renderer.createBuiltInModel(1, 12);
        Model3D model = renderer.getCurrentModel();
        model.posX = x; model.posY = y; model.posZ = z;
        model.scaleX = 0.7f; model.scaleY = 0.7f; model.scaleZ = 0.7f;
        model.colorR = 1.0f; model.colorG = 0.2f; model.colorB = 0.2f;
        GameObject go = new GameObject(model);
        go.tag = "Enemy";
        go.hasRigidbody = true;
        go.gravityScale = 1.0f;
        go.enemySpeed = 4.0f;
        go.enemyDetectRange = 8.0f;
        go.enemyAttackRange = 2.0f;
        go.enemyAttackCooldown = 1.5f;
        go.enemyHP = 50;
        engine.gameObjects.add(go);
        return go;
    }
    
    public GameObject spawnPlayer(float x, float y, float z) {
        GameObject go = engine.createPlayer();
        go.model.posX = x; go.model.posY = y; go.model.posZ = z;
        go.syncFromModel();
        return go;
    }
    
    /**
     * Hides the model, then removes this same object, matched by reference. The scan runs from the
     * end and stops at the first hit.
     */
    public void destroy(GameObject go) {
        if (go.model != null) go.model.visible = false;
        for (int i = engine.gameObjects.size() - 1; i >= 0; i--) {
            if (engine.gameObjects.get(i) == go) {
                engine.gameObjects.remove(i);
                break;
            }
        }
    }
    
    public void destroyAll(String tag) {
        // Walking backwards means remove(i) shifts only entries that have already been checked.
        for (int i = engine.gameObjects.size() - 1; i >= 0; i--) {
            GameObject go = engine.gameObjects.get(i);
            if (go.tag != null && go.tag.equals(tag)) {
                if (go.model != null) go.model.visible = false;
                engine.gameObjects.remove(i);
            }
        }
    }
    
    public void setGravity(GameObject go, float scale) {
        go.gravityScale = scale;
    }
    
    public void addForce(GameObject go, float x, float y, float z) {
        go.velocityX += x; go.velocityY += y; go.velocityZ += z;
    }
    
    public boolean isGrounded(GameObject go) {
        // True only when vertical velocity is exactly 0.
        return go.velocityY == 0;
    }
    
    /**
     * FIRE follows touchActive, and the other names compare joystick axes to thresholds. JUMP
     * needs 0.5 while UP needs 0.3, so joystickDirY 0.4 makes UP true but JUMP false. Unknown
     * names give false.
     */
    public boolean isKeyDown(String key) {
        if (key.equals("FIRE")) return engine.touchActive;
        if (key.equals("JUMP")) return engine.joystickDirY > 0.5f;
        if (key.equals("UP")) return engine.joystickDirY > 0.3f;
        if (key.equals("DOWN")) return engine.joystickDirY < -0.3f;
        if (key.equals("LEFT")) return engine.joystickDirX < -0.3f;
        if (key.equals("RIGHT")) return engine.joystickDirX > 0.3f;
        return false;
    }
    
    public float getAxis(String axis) {
        if (axis.equals("Horizontal")) return engine.joystickDirX;
        if (axis.equals("Vertical")) return engine.joystickDirY;
        return 0;
    }
    
    /**
     * Both ends are included: min 1 and max 6 scale Math.random into [0, 6), the cast truncates
     * that to 0 through 5, and adding 1 gives 1 through 6.
     */
    public int random(int min, int max) {
        return (int)(Math.random() * (max - min + 1)) + min;
    }
    
    public float randomFloat() {
        return (float)Math.random();
    }
    
    /**
     * Takes degrees, like the rotation fields.
     */
    public float sin(float a) {
        return (float)Math.sin(Math.toRadians(a));
    }
    
    public float cos(float a) {
        return (float)Math.cos(Math.toRadians(a));
    }
    
    /**
     * Writes msg to the log at error level under the GAMEAPI tag.
     */
    public void showToast(String msg) {
        Log.e("GAMEAPI", msg);
    }
    
    public void log(String msg) {
        Log.d("USER_SCRIPT", msg);
    }
    
    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one, and action runs there. Seconds become milliseconds with truncation, so 1.5 gives
     * 1500.
     */
    public void delay(float seconds, Runnable action) {
        new Handler().postDelayed(action, (long)(seconds * 1000));
    }
}
