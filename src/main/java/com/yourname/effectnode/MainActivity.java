/*
 * Builds the editor screen: a GL surface with a transparent overlay view on top, plus a hierarchy
 * list, a position inspector and buttons wired to the game engine and the scene renderer. A
 * runnable on the main looper, posted in onResume and removed in onPause, drives each step: it
 * copies joystick state into the engine, advances engine and timeline by the elapsed seconds,
 * feeds counts to the HUD, redraws the overlay and rebuilds the hierarchy list when the engine's
 * object list changed. The engine's isPlaying flag decides how overlay touches are read: as game
 * input while playing, as a camera orbit while editing. Adding objects goes through the undo
 * manager, and save and load turn the renderer's camera, background and models into a JSON file in
 * app storage and back.
 */
package com.yourname.effectnode;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

// The app's start: joins the scene, the game engine, the timeline, the controls and the HUD
public class MainActivity extends Activity {
    /**
     * Menu item ids shared by onCreateOptionsMenu and onOptionsItemSelected; tests click them by
     * these ids.
     */
    static final int MENU_UNDO = 1;
    static final int MENU_REDO = 2;
    /**
     * The single save file in getFilesDir(); each save overwrites it and load reads it back.
     */
    static final String PROJECT_FILE = "project.json";
    // entries of the add-object dialog
    static final String[] OBJECT_TYPES = {"Player", "Ground", "Enemy", "Enemy_Shooter", "NPC_Follow", "NPC_Flee",
            "Cube", "Sphere", "Cone", "Cylinder"};

    public SceneRenderer renderer;
    public GLSurfaceView glView;
    public View overlay;
    public GameEngine engine;
    public GameAPI api;
    public AnimationTimeline timeline;
    /**
     * Holds the add-object actions so the options menu can undo and redo them.
     */
    public UndoManager undoManager = new UndoManager();
    public VirtualJoystick joystick = new VirtualJoystick();
    public GameButtons gameButtons;
    public DebugHUD hud = new DebugHUD();

    private ListView hierarchyList;
    private ArrayAdapter<String> hierarchyAdapter;
    /**
     * Snapshot of engine.gameObjects whose order matches the adapter rows, so a clicked row
     * position maps to its object; the frame loop compares it with the live list to spot changes.
     */
    private List<GameObject> shownObjects = new ArrayList<>();
    private EditText posX, posY, posZ;

    /**
     * Runs the frame runnable on the main thread, the same thread as touch handlers, dialogs and
     * buttons that change engine state.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Uptime in ms of the previous frame; reset in onResume so the first dt after a pause does not
     * include the paused time.
     */
    private long lastFrameTime;
    /**
     * Last touch point, used for drag deltas while editing.
     */
    private float lastTouchX, lastTouchY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // 3D view with the overlay for joystick, buttons and HUD on top
        renderer = new SceneRenderer();
        // GLSurfaceView needs the GLES 2 client version set before setRenderer is called.
        glView = new GLSurfaceView(this);
        glView.setEGLContextClientVersion(2);
        glView.setRenderer(renderer);
        overlay = new OverlayView(this);
        FrameLayout glContainer = findViewById(R.id.gl_container);
        // The overlay is added after the GL view, so the FrameLayout draws it on top and gives it
        // touches first.
        glContainer.addView(glView);
        glContainer.addView(overlay);

        // Engine, API and timeline all share the one renderer, so they see and change the same
        // models.
        engine = new GameEngine(renderer, this);
        api = new GameAPI(engine, renderer);
        timeline = new AnimationTimeline(this, renderer, findViewById(R.id.timeline_panel));
        gameButtons = new GameButtons(new GameButtons.ButtonCallback() {
            @Override public void onJump() { engine.playerJump(); }
            @Override public void onShoot() { engine.playerShoot(); }
        });

        hierarchyList = findViewById(R.id.hierarchy_list);
        hierarchyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        hierarchyList.setAdapter(hierarchyAdapter);
        // The row position indexes shownObjects, the same list the adapter rows were built from.
        hierarchyList.setOnItemClickListener((parent, view, position, id) -> select(shownObjects.get(position)));

        posX = findViewById(R.id.inspector_pos_x);
        posY = findViewById(R.id.inspector_pos_y);
        posZ = findViewById(R.id.inspector_pos_z);
        // Axis 0, 1 and 2 stand for x, y and z in watchPosition.
        watchPosition(posX, 0);
        watchPosition(posY, 1);
        watchPosition(posZ, 2);

        findViewById(R.id.btn_add_object).setOnClickListener(v -> showAddObjectDialog());
        findViewById(R.id.btn_add_script).setOnClickListener(v -> showScriptDialog());
        findViewById(R.id.btn_run).setOnClickListener(v -> {
            // play starts where the (animated or moved) models are
            for (GameObject go : engine.gameObjects) go.syncFromModel();
            // Both flags flip together; the overlay's touch handling only looks at isPlaying.
            engine.isPlaying = true;
            engine.isEditing = false;
            engine.playMusic();
        });
        // Reverses Run's flags and stops the music.
        findViewById(R.id.btn_stop).setOnClickListener(v -> {
            engine.isPlaying = false;
            engine.isEditing = true;
            engine.stopMusic();
        });
        findViewById(R.id.btn_save).setOnClickListener(v -> saveProject());
        findViewById(R.id.btn_load).setOnClickListener(v -> loadProject());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GLSurfaceView must be told of the resume to restart its render thread.
        glView.onResume();
        lastFrameTime = SystemClock.uptimeMillis();
        // Paired with removeCallbacks in onPause, so the loop runs only while the activity is
        // resumed.
        handler.post(frame);
    }

    @Override
    protected void onPause() {
        // The loop is stopped first, so no frame runs after the GL view has paused.
        handler.removeCallbacks(frame);
        glView.onPause();
        super.onPause();
    }

    // ==================== FRAME LOOP ====================

    private Runnable frame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            // Elapsed seconds since the last frame; postDelayed(16) is only a minimum, so if now
            // is 1032 and the last frame was at 1000, dt is 0.032.
            float dt = (now - lastFrameTime) / 1000f;
            lastFrameTime = now;

            // Joystick state is copied in before engine.update so this frame sees the current
            // input.
            engine.joystickActive = joystick.active;
            engine.joystickDirX = joystick.dirX;
            engine.joystickDirY = joystick.dirY;
            engine.update(dt);
            timeline.update(dt);

            // Bullets are counted by their "Bullet" tag for the HUD.
            int bullets = 0;
            for (GameObject go : engine.gameObjects) {
                if ("Bullet".equals(go.tag)) bullets++;
            }
            hud.objectCount = engine.gameObjects.size();
            hud.modelCount = renderer.models.size();
            hud.bulletCount = bullets;
            hud.update();
            // Asks the overlay to redraw the joystick, buttons and HUD with the new values.
            overlay.invalidate();

            // List.equals compares element by element in order, so any add, removal or reordering
            // rebuilds the hierarchy list.
            if (!shownObjects.equals(engine.gameObjects)) refreshHierarchy();
            // Re-posts itself, which gives about 60 frames a second when the main thread keeps up.
            handler.postDelayed(this, 16);
        }
    };

    // ==================== HIERARCHY & INSPECTOR ====================

    private void refreshHierarchy() {
        // A copy, so later changes to the engine list still differ from it and are detected.
        shownObjects = new ArrayList<>(engine.gameObjects);
        hierarchyAdapter.clear();
        for (GameObject go : shownObjects) hierarchyAdapter.add(go.name);
    }

    private void select(GameObject go) {
        engine.selectedObject = go;
        // A null selection also clears the renderer's current model.
        renderer.setCurrentModel(go != null ? go.model : null);
        // With nothing selected, the inspector fields keep their last text.
        if (go == null) return;
        // setText fires the position watchers, which write the value back to the now selected
        // object; selecting therefore copies the model's position into the object, and -3 shows as
        // "-3.0".
        posX.setText(String.valueOf(go.model.posX));
        posY.setText(String.valueOf(go.model.posY));
        posZ.setText(String.valueOf(go.model.posZ));
    }

    // Typing a number moves the selected object and its model
    private void watchPosition(EditText field, int axis) {
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                GameObject go = engine.selectedObject;
                // Edits with no selection are ignored.
                if (go == null) return;
                float v;
                try {
                    // Partial input such as "-" or "" fails to parse and is skipped, so the object
                    // keeps its last value.
                    v = Float.parseFloat(s.toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // Object and model both get the value, so play and drawing agree.
                if (axis == 0) go.posX = go.model.posX = v;
                else if (axis == 1) go.posY = go.model.posY = v;
                else go.posZ = go.model.posZ = v;
            }
        });
    }

    // ==================== ADD OBJECT (undoable) ====================

    private void showAddObjectDialog() {
        // "which" is the index into OBJECT_TYPES.
        new AlertDialog.Builder(this)
                .setTitle("Add object")
                .setItems(OBJECT_TYPES, (dialog, which) -> addObject(which))
                .show();
    }

    private GameObject createObject(int which) {
        // The cases rely on the OBJECT_TYPES order: 0 Player, 1 Ground, 2 to 5 tagged enemies or
        // NPCs, 6 to 9 primitives.
        switch (which) {
            case 0: return engine.createPlayer();
            case 1: return engine.createPlane(20, 20);
            case 6: return api.createCube(0, 0, 0);
            case 7: return api.createSphere(0, 0, 0);
            case 8: return api.createCone(0, 0, 0);
            case 9: return api.createCylinder(0, 0, 0);
            default:
                // Enemy, Enemy_Shooter, NPC_Follow, NPC_Flee: they act by their tag
                GameObject go = api.spawnEnemy(0, 0, 0);
                // Overrides the tag that spawnEnemy gave, e.g. index 3 becomes "Enemy_Shooter".
                go.tag = OBJECT_TYPES[which];
                return go;
        }
    }

    private void addObject(int which) {
        // The object is made once; undo and redo reuse this same instance, so redo brings back the
        // very object that undo removed.
        GameObject go = createObject(which);
        undoManager.execute(new UndoManager.Action() {
            @Override
            public void undo() {
                engine.gameObjects.remove(go);
                engine.removeModel(go.model);
                // Clears the selection, so the inspector cannot edit an object that is no longer
                // in the scene.
                if (engine.selectedObject == go) select(null);
                refreshHierarchy();
            }

            @Override
            public void redo() {
                // The check keeps redo from adding the object twice when it is still in the scene,
                // as it is right after creation.
                if (!engine.gameObjects.contains(go)) {
                    engine.gameObjects.add(go);
                    renderer.models.add(go.model);
                }
                select(go);
                refreshHierarchy();
            }

            @Override
            public String getDescription() {
                return "Add " + go.name;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_UNDO, 0, "Undo");
        menu.add(0, MENU_REDO, 1, "Redo");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_UNDO) {
            undoManager.undo();
            return true;
        }
        if (item.getItemId() == MENU_REDO) {
            undoManager.redo();
            return true;
        }
        // Other items go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    // ==================== SCRIPT ====================

    private void showScriptDialog() {
        // A script belongs to an object, so one must be selected.
        GameObject go = engine.selectedObject;
        if (go == null) {
            Toast.makeText(this, "Select an object first", Toast.LENGTH_SHORT).show();
            return;
        }
        EditText code = new EditText(this);
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        code.setMinLines(6);
        code.setText(go.scriptCode);
        new AlertDialog.Builder(this)
                .setTitle("Script: " + go.name)
                .setView(code)
                .setPositiveButton("OK", (dialog, w) -> go.scriptCode = code.getText().toString())
                .setNegativeButton("Cancel", null)
                .show();
    }

    // ==================== SAVE / LOAD ====================

    private void saveProject() {
        // Only renderer state is written: camera, background and every model's fields; game
        // objects and their scripts are not saved.
        ProjectData p = new ProjectData();
        p.cameraDistance = renderer.cameraDistance;
        p.cameraRotX = renderer.cameraRotX;
        p.cameraRotY = renderer.cameraRotY;
        p.cameraTargetX = renderer.cameraTargetX;
        p.cameraTargetY = renderer.cameraTargetY;
        p.cameraTargetZ = renderer.cameraTargetZ;
        p.bgColorR = renderer.bgColorR;
        p.bgColorG = renderer.bgColorG;
        p.bgColorB = renderer.bgColorB;
        for (Model3D m : renderer.models) {
            ModelData d = new ModelData();
            d.name = m.name;
            d.posX = m.posX; d.posY = m.posY; d.posZ = m.posZ;
            d.scaleX = m.scaleX; d.scaleY = m.scaleY; d.scaleZ = m.scaleZ;
            d.rotX = m.rotX; d.rotY = m.rotY; d.rotZ = m.rotZ;
            d.colorR = m.colorR; d.colorG = m.colorG; d.colorB = m.colorB; d.colorA = m.colorA;
            d.modelType = m.modelType;
            d.segments = m.segments;
            d.wireframe = m.wireframe;
            d.visible = m.visible;
            p.models.add(d);
        }
        // try-with-resources closes the stream; any failure becomes a toast and is not rethrown.
        try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), PROJECT_FILE))) {
            // UTF-8 here matches the decoding in loadProject.
            out.write(p.toJSON().getBytes("UTF-8"));
            Toast.makeText(this, "Project saved", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "Save failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadProject() {
        File file = new File(getFilesDir(), PROJECT_FILE);
        // Without a saved file the scene is left as it is.
        if (!file.exists()) {
            Toast.makeText(this, "No saved project", Toast.LENGTH_SHORT).show();
            return;
        }
        ProjectData p;
        try {
            // Reading and parsing share one try and run before anything is applied, so a failed
            // load leaves the scene unchanged.
            p = ProjectData.fromJSON(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        } catch (Exception e) {
            Toast.makeText(this, "Load failed: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        renderer.cameraDistance = p.cameraDistance;
        renderer.cameraRotX = p.cameraRotX;
        renderer.cameraRotY = p.cameraRotY;
        renderer.cameraTargetX = p.cameraTargetX;
        renderer.cameraTargetY = p.cameraTargetY;
        renderer.cameraTargetZ = p.cameraTargetZ;
        renderer.bgColorR = p.bgColorR;
        renderer.bgColorG = p.bgColorG;
        renderer.bgColorB = p.bgColorB;

        // The scene is emptied and each model rebuilt in saved order.
        renderer.models.clear();
        for (ModelData d : p.models) {
            // createBuiltInModel adds the model and makes it current, so getCurrentModel returns
            // it; its generated name is then replaced by the saved one.
            renderer.createBuiltInModel(d.modelType, d.segments);
            Model3D m = renderer.getCurrentModel();
            m.name = d.name;
            m.posX = d.posX; m.posY = d.posY; m.posZ = d.posZ;
            m.scaleX = d.scaleX; m.scaleY = d.scaleY; m.scaleZ = d.scaleZ;
            m.rotX = d.rotX; m.rotY = d.rotY; m.rotZ = d.rotZ;
            m.colorR = d.colorR; m.colorG = d.colorG; m.colorB = d.colorB; m.colorA = d.colorA;
            m.wireframe = d.wireframe;
            m.visible = d.visible;
        }
        // Cleared before the engine rebuilds from the scene, so the selection does not point at an
        // object from before the load.
        engine.selectedObject = null;
        engine.refreshFromScene();
        // Syncs the renderer's current model and the inspector with whatever selection the rebuild
        // left, which is null unless refreshFromScene set one.
        select(engine.selectedObject);
        refreshHierarchy();
        Toast.makeText(this, "Project loaded", Toast.LENGTH_SHORT).show();
    }

    // ==================== OVERLAY ====================

    private class OverlayView extends View {
        OverlayView(Context ctx) {
            super(ctx);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Joystick centre is 150 px from the left and bottom edges, recomputed on every size
            // change.
            joystick.setPosition(150, h - 150); // bottom-left
            gameButtons.setPosition(w, h);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            joystick.draw(canvas);
            gameButtons.draw(canvas);
            hud.draw(canvas, getWidth(), getHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int action = e.getActionMasked();
            // A cancel counts as a release.
            boolean up = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
            if (engine.isPlaying) {
                if (up) engine.touchActive = false;
                // buttons first, then the joystick; an up reaches both
                if (gameButtons.onTouch(e) | joystick.onTouch(e)) return true;
                if (!up) {
                    // A touch on no control becomes a move target on the ground.
                    engine.touchActive = true;
                    // objects stand on the top of the scene's Ground, as the ground collision computes it
                    GameObject ground = api.find("Ground");
                    // E.g. posY -3, colliderSizeY 1, scaleY -2 gives -3 + 1 * 2 / 2 = -2; with no
                    // Ground the plane is at 0.
                    float groundY = ground == null ? 0 : ground.posY + ground.colliderSizeY * Math.abs(ground.scaleY) / 2f;
                    float[] p = renderer.screenToGround(e.getX(), e.getY(), getWidth(), getHeight(), groundY);
                    // A ray that misses the plane, such as one aimed above the horizon, keeps the
                    // previous target.
                    if (p != null) {
                        engine.touchTargetX = p[0];
                        engine.touchTargetZ = p[2];
                    }
                }
                return true;
            }
            // editing: a drag orbits the camera
            if (action == MotionEvent.ACTION_MOVE) {
                // 0.5 degrees per pixel: a 100 px drag to the right adds 50 to the yaw.
                renderer.cameraRotY += (e.getX() - lastTouchX) * 0.5f;
                // Pitch is clamped to ±89 so the eye never lines up with the renderer's fixed
                // (0,1,0) up vector.
                renderer.cameraRotX = Math.max(-89f, Math.min(89f, renderer.cameraRotX + (e.getY() - lastTouchY) * 0.5f));
            }
            // Stored on every event, including the down, so the first move is measured from the
            // touch-down point.
            lastTouchX = e.getX();
            lastTouchY = e.getY();
            return true;
        }
    }
}
