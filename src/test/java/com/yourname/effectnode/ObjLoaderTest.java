package com.yourname.effectnode;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;

// Job 12: OBJ import into Model3D
@RunWith(RobolectricTestRunner.class)
public class ObjLoaderTest {
    /**
     * Four corners of a unit square at z = 0, four texture coordinates and one +z normal.
     */
    static final String HEAD = "v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvn 0 0 1\n";

    static ObjLoader load(String obj) throws Exception {
        ObjLoader loader = new ObjLoader();
        loader.load(new ByteArrayInputStream(obj.getBytes("UTF-8")));
        return loader;
    }

    @Test
    public void facesOfEveryFormGiveVerticesNormalsAndIndices() throws Exception {
        // Every face corner becomes its own vertex and the quad splits into two triangles: 3 + 6 +
        // 3 + 3 = 15 vertices, indexed 0 to 14 in order.
        ObjLoader l = load(HEAD + "f 1 2 3\nf 1/1 2/2 3/3 4/4\nf 1//1 2//1 3//1\nf 2/2/1 3/3/1 4/4/1\n");
        assertEquals(15, l.getVertexCount());
        assertEquals(15, l.indices.size());
        assertEquals(14, (short) l.indices.get(14));
        assertEquals(18, l.normals.size());   // only the v//n and v/t/n faces
        assertEquals(18, l.texCoords.size()); // the quad's 6 and the v/t/n face's 3
        // the quad's second triangle is 1 3 4: its last vertex is v4 = (0,1,0)
        assertEquals(0f, l.vertices.get(8 * 3), 0);
        assertEquals(1f, l.vertices.get(8 * 3 + 1), 0);
        // v/t/n face starts at v2 with vt2
        assertEquals(1f, l.vertices.get(12 * 3), 0);
        // Texture coordinates are listed only for faces that have them, so entry 12 is the u of
        // the seventh textured vertex: the v/t/n face's first corner, vt2, where u = 1.
        assertEquals(1f, l.texCoords.get(12), 0);
        // Normals hold the v//n face's 9 floats, then the v/t/n face's 9, so entry 17 is the last
        // z.
        assertEquals(1f, l.normals.get(17), 0);
    }

    @Test
    public void model3DCopyAndReloadKeepTheMesh() throws Exception {
        ObjLoader l = load(HEAD + "f 1//1 2//1 3//1 4//1\n");
        Model3D m = new Model3D("quad");
        m.setVertices(l.vertices);
        m.setNormals(l.normals);
        m.setIndices(l.indices);
        m.posX = 2;
        m.colorR = 0.25f;

        Model3D c = m.copy();
        // A copy takes the name plus "_copy" and keeps the transform, colour and buffers.
        assertEquals("quad_copy", c.name);
        assertEquals(6, c.vertexCount);
        assertEquals(6, c.indexCount);
        assertEquals(2f, c.posX, 0);
        assertEquals(0.25f, c.colorR, 0);
        assertEquals(1f, c.vertexBuffer.get(3), 0);
        assertEquals(1f, c.normalBuffer.get(17), 0);
        assertEquals(5, c.indexBuffer.get(5));

        m.vertexBuffer.put(0, 9f);
        // Reloading refills the buffers from the mesh data and undoes the direct write.
        m.reloadBuffers();
        assertEquals(0f, m.vertexBuffer.get(0), 0);
        assertEquals(6, m.vertexCount);
        assertEquals(6, m.indexCount);
    }
}
