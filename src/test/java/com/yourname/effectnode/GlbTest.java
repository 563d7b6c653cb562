/*
 * Round-trips meshes and particle emitters through GLBExporter and GLBImporter, and also feeds the
 * importer a hand-built file and broken input. mesh builds one triangle with +z normals at a
 * uniform scale, and the tests compare what comes back field by field. Offsets follow the GLB
 * layout of a 12-byte header followed by chunks, each with a 4-byte length and a 4-byte type. The
 * JSON chunk's length therefore sits at byte 12 and its text starts at byte 20.
 */
package com.yourname.effectnode;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Job 11: GLB export and import
@RunWith(RobolectricTestRunner.class)
public class GlbTest {

    /**
     * Three vertices with three floats each, one normal per vertex, and a single triangle 0, 1, 2.
     */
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
        big.rotX = 30; big.rotY = -45; big.rotZ = 60;

        GLBExporter.GLBEmitterData em = new GLBExporter.GLBEmitterData();
        em.name = "sparks";
        em.emitRate = 40; em.startLifetime = 3; em.startSize = 0.2f; em.speedMultiplier = 2;
        em.colorR = 1; em.colorG = 0.5f;
        em.emitterY = 2; em.targetZ = -4; em.sourceRadius = 0.3f;
        em.shellOnly = true; em.rotateSpeedY = 90; em.startDelay = 0.5f; em.autoDestroyTime = 6;
        // A 4x4 red texture; the import must return a bitmap of the same width with red at pixel
        // (1, 1).
        em.textureBitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        em.textureBitmap.eraseColor(Color.RED);
        List<GLBExporter.GLBEmitterData> emitters = new ArrayList<>();
        emitters.add(em);

        byte[] glb = GLBExporter.exportToGLB(Arrays.asList(unit, big), emitters);
        GLBImporter.ImportResult r = GLBImporter.importFromGLB(glb);

        // Models come back in the order they were exported: unit first, then big.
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
        assertEquals(30f, b.rotX, 1e-3);
        assertEquals(-45f, b.rotY, 1e-3);
        assertEquals(60f, b.rotZ, 1e-3);
        // The unit mesh had no rotation set, so its rotY reads back as 0.
        assertEquals(0f, t.rotY, 0);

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
    public void jsonChunkIsPaddedWithSpaces() throws Exception {
        // Names of one to four characters change the JSON length, so every remainder mod 4 needs
        // padding; the padding must be spaces, with no NUL bytes.
        for (String name : new String[]{"a", "ab", "abc", "abcd"}) {
            byte[] glb = GLBExporter.exportToGLB(Arrays.asList(mesh(name, 1)), null);
            // The JSON chunk length sits right after the 12-byte header.
            int length = ByteBuffer.wrap(glb).order(ByteOrder.LITTLE_ENDIAN).getInt(12);
            String json = new String(glb, 20, length, "UTF-8");
            assertEquals(-1, json.indexOf('\0'));
        }
    }

    // one mesh of two primitives that share an interleaved view and an index view at offsets
    @Test
    public void interleavedAndSharedViewsOfEveryPrimitiveAreRead() throws Exception {
        // 84 bytes: three vertices of 24 bytes each (position, then normal, six floats) make 72,
        // plus six 2-byte indices make 12.
        ByteBuffer bin = ByteBuffer.allocate(84).order(ByteOrder.LITTLE_ENDIAN);
        float[] tri = {0, 0, 0, 1, 0, 0, 0, 1, 0};
        // Each vertex writes its position and then the normal (0, 0, 1), interleaved.
        for (int v = 0; v < 3; v++) bin.putFloat(tri[v * 3]).putFloat(tri[v * 3 + 1]).putFloat(tri[v * 3 + 2]).putFloat(0).putFloat(0).putFloat(1);
        // Two index lists, 0, 1, 2 and 2, 1, 0; the second starts at byte 6 of view 1.
        for (short i : new short[]{0, 1, 2, 2, 1, 0}) bin.putShort(i);
        // Accessors 0 and 1 share view 0 with stride 24, with the normal at byte 12; 5126 is float
        // and 5123 is unsigned short in glTF's component type codes.
        String json = "{\"nodes\":[{\"mesh\":0}],\"meshes\":[{\"primitives\":["
                + "{\"attributes\":{\"POSITION\":0,\"NORMAL\":1},\"indices\":2},"
                + "{\"attributes\":{\"POSITION\":0,\"NORMAL\":1},\"indices\":3}]}],"
                + "\"bufferViews\":[{\"byteLength\":72,\"byteStride\":24},{\"byteOffset\":72,\"byteLength\":12}],"
                + "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":3,\"type\":\"VEC3\"},"
                + "{\"bufferView\":0,\"byteOffset\":12,\"componentType\":5126,\"count\":3,\"type\":\"VEC3\"},"
                + "{\"bufferView\":1,\"componentType\":5123,\"count\":3,\"type\":\"SCALAR\"},"
                + "{\"bufferView\":1,\"byteOffset\":6,\"componentType\":5123,\"count\":3,\"type\":\"SCALAR\"}]}";
        while (json.length() % 4 != 0) json += " ";
        // 20 bytes are the 12-byte header plus the JSON chunk's 8-byte header; the other 8 bytes
        // are the BIN chunk's header.
        ByteBuffer glb = ByteBuffer.allocate(20 + json.length() + 8 + 84).order(ByteOrder.LITTLE_ENDIAN);
        // The GLB magic, version 2 and the file's total length.
        glb.putInt(0x46546C67).putInt(2).putInt(glb.capacity());
        glb.putInt(json.length()).putInt(0x4E4F534A).put(json.getBytes("UTF-8"));
        // The BIN chunk: length 84, the BIN type code, then the buffer.
        glb.putInt(84).putInt(0x004E4942).put(bin.array());

        GLBImporter.ModelData m = GLBImporter.importFromGLB(glb.array()).models.get(0);
        // Both primitives land in one model: vertices are appended, and the second list 2, 1, 0 is
        // shifted by the first primitive's 3 vertices to 5, 4, 3.
        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0}, m.vertices, 0);
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1}, m.normals, 0);
        assertArrayEquals(new int[]{0, 1, 2, 5, 4, 3}, m.indices);
    }

    @Test
    public void bytesThatAreNotGlbAreRefused() throws Exception {
        try {
            // Plain text fails the header check with this message.
            GLBImporter.importFromGLB("not a glb file at all".getBytes("UTF-8"));
            fail("accepted text");
        } catch (Exception expected) {
            assertEquals("Not a valid GLB file", expected.getMessage());
        }
        byte[] glb = GLBExporter.exportToGLB(Arrays.asList(mesh("tri", 1)), null);
        // 40 bytes keep the header and the JSON chunk header, but the JSON length they state runs
        // past the end.
        byte[] cut = Arrays.copyOf(glb, 40); // JSON chunk longer than what is left
        try {
            GLBImporter.importFromGLB(cut);
            fail("accepted a cut file");
        } catch (Exception expected) {
            assertEquals("Invalid GLB chunk length", expected.getMessage());
        }
    }
}
