/*
 * Round-trips ModelData, EmitterData, Keyframe and ProjectData through their toJSON and fromJSON
 * methods and compares the results. A keyframe travels inside an emitter as a JSON string in
 * keyframesJSON, so it is decoded separately with Keyframe.fromJSON after the project is read
 * back. Comparing toJSON output of the original and the copy checks every written field at once,
 * and a few direct asserts pin specific values.
 */
package com.yourname.effectnode;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Job 10: project data written as JSON and read back
@RunWith(RobolectricTestRunner.class)
public class ProjectDataTest {

    /**
     * Every field gets a distinct non-default value, so a field dropped or swapped on reading
     * would show.
     */
    static ModelData model() {
        ModelData m = new ModelData();
        m.name = "Cone_2";
        m.posX = 1; m.posY = -2; m.posZ = 3.5f;
        m.scaleX = 0.5f; m.scaleY = 2; m.scaleZ = 3;
        m.rotX = 10; m.rotY = 20; m.rotZ = 30;
        m.colorR = 0.1f; m.colorG = 0.2f; m.colorB = 0.3f; m.colorA = 0.4f;
        m.modelType = 2; m.segments = 12; m.wireframe = true; m.visible = true;
        return m;
    }

    /**
     * A string comparison, so it depends on toJSON writing fields in the same order each time.
     */
    static void assertSameModel(ModelData a, ModelData b) {
        assertEquals(a.toJSON(), b.toJSON()); // toJSON writes every field
    }

    @Test
    public void modelDataReadsBackEveryField() {
        ModelData m = model();
        ModelData back = ModelData.fromJSON(m.toJSON());
        assertSameModel(m, back);
        assertEquals("Cone_2", back.name);
        assertEquals(12, back.segments);
        assertTrue(back.wireframe);
    }

    @Test
    public void projectKeepsModelsAfterALayerWithKeyframes() {
        LayerData layer = new LayerData("smoke");
        layer.emitRate = 33;
        // Built from the layer's current state at 1 s, so the key carries emitRate 33.
        Keyframe kf = layer.createKeyframeFromCurrent(1f);
        kf.duration = 2;
        // Two model entries; their order is kept, so Cube is at index 1 after reading.
        for (String name : new String[]{"Cone_2", "Cube"}) {
            Keyframe.ModelKeyframeData mk = new Keyframe.ModelKeyframeData();
            mk.modelName = name;
            mk.posX = 4;
            kf.modelData.add(mk);
        }

        EmitterData e = new EmitterData();
        e.name = "smoke";
        e.emitRate = 33; e.sourceRadius = 0.7f; e.maxParticles = 250; e.systemScale = 2;
        // Compared as text only, never decoded.
        e.imageBase64 = "iVBORw0KGgo";
        e.linkedModelName = "Cone_2"; e.startDelay = 0.5f; e.autoDestroyTime = 6; e.rotateSpeedY = 30;
        e.scaleStart = 0.5f; e.scaleEnd = 2; e.scaleDuration = 3; e.shellOnly = true;
        // The keyframe is stored in its JSON form.
        e.keyframesJSON.add(kf.toJSON());

        ProjectData p = new ProjectData();
        p.cameraDistance = 9; p.cameraRotX = 30; p.cameraRotY = -45;
        p.cameraTargetX = 1; p.cameraTargetY = 2; p.cameraTargetZ = 3;
        p.bgColorR = 0.2f; p.bgColorG = 0.4f; p.bgColorB = 0.6f;
        p.hasVideoBackground = true; p.videoBackgroundPath = "/sdcard/bg.mp4";
        p.videoBgRotation = 90; p.systemScale = 1.5f;
        p.layers.add(e);
        p.models.add(model());

        ProjectData back = ProjectData.fromJSON(p.toJSON());
        assertEquals(9f, back.cameraDistance, 0);
        assertEquals(-45f, back.cameraRotY, 0);
        assertEquals(3f, back.cameraTargetZ, 0);
        assertEquals(0.6f, back.bgColorB, 0);
        assertTrue(back.hasVideoBackground);
        assertEquals("/sdcard/bg.mp4", back.videoBackgroundPath);
        assertEquals(90, back.videoBgRotation);
        assertEquals(1.5f, back.systemScale, 0);

        assertEquals(1, back.layers.size());
        EmitterData le = back.layers.get(0);
        assertEquals("smoke", le.name);
        assertEquals(33f, le.emitRate, 0);
        assertEquals(0.7f, le.sourceRadius, 0);
        assertEquals(250, le.maxParticles);
        assertEquals("iVBORw0KGgo", le.imageBase64);
        assertEquals("Cone_2", le.linkedModelName);
        assertEquals(0.5f, le.startDelay, 0);
        assertEquals(2f, le.scaleEnd, 0);
        assertTrue(le.shellOnly);
        assertEquals(e.toJSON(), le.toJSON()); // toJSON writes every field
        assertEquals(1, le.keyframesJSON.size());

        Keyframe kback = Keyframe.fromJSON(le.keyframesJSON.get(0));
        assertEquals(1f, kback.startTime, 0);
        // Both startTime and time read back as the 1 s passed to createKeyframeFromCurrent.
        assertEquals(1f, kback.time, 0);
        assertEquals(33f, kback.emitRate, 0);
        assertEquals(2f, kback.duration, 0);
        assertEquals(1f, kback.colorR, 0); // not the models' colour
        assertEquals(2, kback.modelData.size());
        assertEquals("Cube", kback.modelData.get(1).modelName);
        assertEquals(4f, kback.modelData.get(1).posX, 0);
        assertEquals(kf.toJSON(), kback.toJSON());

        assertEquals(1, back.models.size());
        // A fresh model() is the reference, so the copy must match the values as built.
        assertSameModel(model(), back.models.get(0));
    }
}
