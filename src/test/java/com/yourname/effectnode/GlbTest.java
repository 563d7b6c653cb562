package com.yourname.effectnode;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Job 11: GLB export and import
@RunWith(RobolectricTestRunner.class)
public class GlbTest {

    static GLBExporter.GLBMeshData mesh(String name, float scale) {
        GLBExporter.GLBMeshData m = new GLBExporter.GLBMeshData();
        m.name = name;
        m.vertices = new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0};
        m.normals = new float[]{0, 0, 1, 0, 0, 1, 0, 0, 1};
        m.indices = new int[]{0, 1, 2};
        m.scaleX = m.scaleY = m.scaleZ = scale;
        return m;
    }

    @Test
    public void meshesAndEmittersComeBack() throws Exception {
        GLBExporter.GLBMeshData unit = mesh("tri", 1);
        unit.colorR = 1; unit.colorA = 1;
        GLBExporter.GLBMeshData big = mesh("big", 2);
        big.posX = 3; big.posY = -1; big.colorG = 0.5f; big.colorA = 0.75f;

        GLBExporter.GLBEmitterData em = new GLBExporter.GLBEmitterData();
        em.name = "sparks";
        em.emitRate = 40; em.startLifetime = 3; em.startSize = 0.2f; em.speedMultiplier = 2;
        em.colorR = 1; em.colorG = 0.5f;
        em.emitterY = 2; em.targetZ = -4; em.sourceRadius = 0.3f;
        em.shellOnly = true; em.rotateSpeedY = 90; em.startDelay = 0.5f; em.autoDestroyTime = 6;
        em.textureBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        em.textureBitmap.eraseColor(Color.RED);
        List<GLBExporter.GLBEmitterData> emitters = new ArrayList<>();
        emitters.add(em);

        byte[] glb = GLBExporter.exportToGLB(Arrays.asList(unit, big), emitters);
        GLBImporter.ImportResult r = GLBImporter.importFromGLB(glb);

        assertEquals(2, r.models.size());
        GLBImporter.ModelData t = r.models.get(0);
        assertEquals("tri", t.name);
        assertArrayEquals(unit.vertices, t.vertices, 0);
        assertArrayEquals(unit.normals, t.normals, 0);
        assertArrayEquals(unit.indices, t.indices);
        assertEquals(1f, t.scaleX, 0); // unit scale is left out of the file
        assertEquals(1f, t.scaleZ, 0);
        assertEquals(1f, t.colorR, 0);
        assertEquals(0f, t.colorG, 0);
        assertEquals(1f, t.colorA, 0);

        GLBImporter.ModelData b = r.models.get(1);
        assertEquals(2f, b.scaleY, 0);
        assertEquals(3f, b.posX, 0);
        assertEquals(-1f, b.posY, 0);
        assertEquals(0.5f, b.colorG, 0);
        assertEquals(0.75f, b.colorA, 0);

        assertEquals(1, r.emitters.size());
        GLBImporter.EmitterData e = r.emitters.get(0);
        assertEquals("sparks", e.name);
        assertEquals(40f, e.emitRate, 0);
        assertEquals(0.2f, e.startSize, 1e-6);
        assertEquals(0.5f, e.colorG, 0);
        assertEquals(2f, e.emitterY, 0);
        assertEquals(-4f, e.targetZ, 0);
        assertTrue(e.shellOnly);
        assertEquals(90f, e.rotateSpeedY, 0);
        assertEquals(6f, e.autoDestroyTime, 0);
        assertEquals(4, e.textureBitmap.getWidth());
        assertEquals(Color.RED, e.textureBitmap.getPixel(1, 1));
    }

    @Test
    public void bytesThatAreNotGlbAreRefused() throws Exception {
        try {
            GLBImporter.importFromGLB("not a glb file at all".getBytes("UTF-8"));
            fail("accepted text");
        } catch (Exception expected) {
            assertEquals("Not a valid GLB file", expected.getMessage());
        }
        byte[] glb = GLBExporter.exportToGLB(Arrays.asList(mesh("tri", 1)), null);
        byte[] cut = Arrays.copyOf(glb, 40); // JSON chunk longer than what is left
        try {
            GLBImporter.importFromGLB(cut);
            fail("accepted a cut file");
        } catch (Exception expected) {
            assertEquals("Invalid GLB chunk length", expected.getMessage());
        }
    }
}
