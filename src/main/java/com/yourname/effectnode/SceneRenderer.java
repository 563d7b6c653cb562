package com.yourname.effectnode;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

// ==================== SCENE RENDERER ====================
// The scene that the editor and the game hold on to: models, animations, orbit camera, background.
// Stand-in: drawing meshes, particles and the video texture is not part of this code base;
// a frame only updates the video background and clears to the background colour.
public class SceneRenderer implements GLSurfaceView.Renderer {
    // built-in model types: 0 cube, 1 sphere, 2 cone, 3 cylinder
    private static final String[] TYPE_NAMES = {"Cube", "Sphere", "Cone", "Cylinder"};

    public List<Model3D> models = new ArrayList<>();
    private Model3D currentModel = null;

    public List<AnimationData> animations = new ArrayList<>();
    public AnimationData currentAnimation = null;
    public Map<Model3D, AnimationData> modelAnimations = new HashMap<>();
    public CameraAnimationData cameraAnimation = null;

    // Orbit camera
    public float cameraDistance = 6.0f;
    public float cameraRotX = 0, cameraRotY = 0;
    public float cameraTargetX = 0, cameraTargetY = 0, cameraTargetZ = 0;

    // Background colour
    public float bgColorR = 0, bgColorG = 0, bgColorB = 0;

    public BackgroundManager backgroundManager;

    public void createBuiltInModel(int type, int segments) {
        String base = TYPE_NAMES[type];
        String name = base;
        int n = 1;
        while (findModel(name) != null) name = base + "_" + (++n);

        Model3D m = new Model3D(name);
        m.modelType = type;
        m.segments = segments;
        models.add(m);
        currentModel = m;
    }

    private Model3D findModel(String name) {
        for (Model3D m : models) {
            if (m.name.equals(name)) return m;
        }
        return null;
    }

    // A model that was taken out of the scene is no longer current
    public Model3D getCurrentModel() {
        return models.contains(currentModel) ? currentModel : null;
    }

    public void setCurrentModel(Model3D m) {
        currentModel = m;
    }

    // Point on the ground plane y = groundY under a screen point, or null if that ray misses it
    public float[] screenToGround(float sx, float sy, int width, int height, float groundY) {
        float rx = (float) Math.toRadians(cameraRotX);
        float ry = (float) Math.toRadians(cameraRotY);
        float eyeX = cameraTargetX + cameraDistance * (float) (Math.cos(rx) * Math.sin(ry));
        float eyeY = cameraTargetY + cameraDistance * (float) Math.sin(rx);
        float eyeZ = cameraTargetZ + cameraDistance * (float) (Math.cos(rx) * Math.cos(ry));

        float[] view = new float[16], proj = new float[16], vp = new float[16], inv = new float[16];
        Matrix.setLookAtM(view, 0, eyeX, eyeY, eyeZ, cameraTargetX, cameraTargetY, cameraTargetZ, 0, 1, 0);
        Matrix.perspectiveM(proj, 0, 45f, (float) width / height, 0.1f, 100f);
        Matrix.multiplyMM(vp, 0, proj, 0, view, 0);
        if (!Matrix.invertM(inv, 0, vp, 0)) return null;

        float nx = 2f * sx / width - 1f;
        float ny = 1f - 2f * sy / height;
        float[] near = new float[4], far = new float[4];
        Matrix.multiplyMV(near, 0, inv, 0, new float[]{nx, ny, -1, 1}, 0);
        Matrix.multiplyMV(far, 0, inv, 0, new float[]{nx, ny, 1, 1}, 0);
        for (int i = 0; i < 3; i++) {
            near[i] /= near[3];
            far[i] /= far[3];
        }

        float dy = far[1] - near[1];
        if (dy == 0) return null;
        float t = (groundY - near[1]) / dy;
        if (t < 0) return null;
        return new float[]{near[0] + (far[0] - near[0]) * t, groundY, near[2] + (far[2] - near[2]) * t};
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // needs the GL context for its video texture
        backgroundManager = new BackgroundManager();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (backgroundManager != null) backgroundManager.update();
        GLES20.glClearColor(bgColorR, bgColorG, bgColorB, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }
}
