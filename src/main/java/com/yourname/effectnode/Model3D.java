/*
 * Holds one mesh and its scene settings: geometry in direct, native-byte-order buffers that
 * graphics calls can read, plus position, rotation, scale, color, visibility and group and
 * hierarchy links. Each setter keeps a list copy of the array it receives, so reloadBuffers can
 * rebuild the buffers later from those copies. copy() duplicates the geometry into fresh buffers
 * and copies transform and display settings, while texture fields, texture coordinates, children
 * and local transforms are not carried over.
 */
package com.yourname.effectnode;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class Model3D {
    public String name;
    
    public FloatBuffer vertexBuffer;
    public FloatBuffer normalBuffer;
    public FloatBuffer texCoordBuffer = null;
    public boolean hasTexCoords = false;
    public Bitmap pendingTextureBitmap = null;
    public ShortBuffer indexBuffer;
    /**
     * Number of whole xyz triples, set by setVertices as size / 3.
     */
    public int vertexCount;
    public int indexCount;
    public boolean hasIndexBuffer;
    public int textureId = 0;
    
    /**
     * Copies kept by the setters so reloadBuffers can rebuild the buffers; each stays null until
     * its setter runs.
     */
    private List<Float> originalVertices;
    private List<Short> originalIndices;
    private List<Float> originalNormals;
    public Bitmap textureBitmap = null;
    public boolean hasTexture = false;
    
    public boolean isGrid = false;
    
    public float posX = 0;
    public float posY = -1;
    public float posZ = 0;
    public float scaleX = 0.5f;
    public float scaleY = 0.5f;
    public float scaleZ = 0.5f;
    public float rotX = 0;
    public float rotY = 0;
    public float rotZ = 0;
    public float colorR = 0.6f;
    public float colorG = 0.6f;
    public float colorB = 0.6f;
    public float colorA = 1.0f;
    
    public int modelType = -1;
    public int segments = 16;
    public boolean visible = true;
    public boolean wireframe = false;
    
    public String groupId = null;
    
    public List<Model3D> children = new ArrayList<>();
    public Model3D parent = null;
    public boolean isGroup = false;
    public boolean expanded = true;
    public float localPosX, localPosY, localPosZ;
    public float localRotX, localRotY, localRotZ;
    public float localScaleX = 1, localScaleY = 1, localScaleZ = 1;

    public Model3D(String name) {
        this.name = name;
    }

    /**
     * Example: 9 floats give vertexCount 3 and a 36-byte buffer at 4 bytes per float. A count that
     * is not divisible by three still goes fully into the buffer, but vertexCount drops the
     * remainder.
     */
    public void setVertices(List<Float> verts) {
        originalVertices = new ArrayList<>(verts);
        vertexCount = verts.size() / 3;
        float[] arr = new float[verts.size()];
        for (int i = 0; i < verts.size(); i++) {
            arr[i] = verts.get(i);
        }
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        // put leaves the position at the end, so the rewind that follows is needed for readers to
        // start at the first float.
        vertexBuffer.put(arr);
        ((Buffer) vertexBuffer).position(0);
    }

    /**
     * Each index takes 2 bytes, so 6 indices need 12 bytes. Any call sets hasIndexBuffer, even
     * with an empty list.
     */
    public void setIndices(List<Short> indices) {
        originalIndices = new ArrayList<>(indices);
        indexCount = indices.size();
        hasIndexBuffer = true;
        short[] arr = new short[indices.size()];
        for (int i = 0; i < indices.size(); i++) {
            arr[i] = indices.get(i);
        }
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 2);
        bb.order(ByteOrder.nativeOrder());
        indexBuffer = bb.asShortBuffer();
        indexBuffer.put(arr);
        ((Buffer) indexBuffer).position(0);
    }

    /**
     * Unlike setVertices, stores no count. The normals are expected to follow the vertices at
     * three floats each, which copy() relies on when it reads them back.
     */
    public void setNormals(List<Float> norms) {
        originalNormals = new ArrayList<>(norms);
        float[] arr = new float[norms.size()];
        for (int i = 0; i < norms.size(); i++) {
            arr[i] = norms.get(i);
        }
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length * 4);
        bb.order(ByteOrder.nativeOrder());
        normalBuffer = bb.asFloatBuffer();
        normalBuffer.put(arr);
        ((Buffer) normalBuffer).position(0);
    }

    /**
     * The copy's name gets a _copy suffix. It shares this model's parent reference but is not
     * added to any children list, and its own children list starts empty.
     */
    public Model3D copy() {
        Model3D copy = new Model3D(name + "_copy");
        copy.posX = posX;
        copy.posY = posY;
        copy.posZ = posZ;
        copy.scaleX = scaleX;
        copy.scaleY = scaleY;
        copy.scaleZ = scaleZ;
        copy.rotX = rotX;
        copy.rotY = rotY;
        copy.rotZ = rotZ;
        copy.colorR = colorR;
        copy.colorG = colorG;
        copy.colorB = colorB;
        copy.colorA = colorA;
        copy.modelType = modelType;
        copy.segments = segments;
        copy.visible = visible;
        copy.wireframe = wireframe;
        copy.vertexCount = vertexCount;
        copy.indexCount = indexCount;
        copy.hasIndexBuffer = hasIndexBuffer;
        
        if (vertexBuffer != null) {
            // Reads vertexCount * 3 floats, so the vertex buffer must hold at least that many, or
            // get throws BufferUnderflowException.
            float[] verts = new float[vertexCount * 3];
            ((Buffer) vertexBuffer).position(0);
            vertexBuffer.get(verts);
            List<Float> vList = new ArrayList<>();
            for (float f : verts) vList.add(f);
            copy.setVertices(vList);
        }
        if (normalBuffer != null) {
            // Normals are read using the vertex count, so the normal buffer must hold at least
            // vertexCount * 3 floats.
            float[] norms = new float[vertexCount * 3];
            ((Buffer) normalBuffer).position(0);
            normalBuffer.get(norms);
            List<Float> nList = new ArrayList<>();
            for (float f : norms) nList.add(f);
            // Normals go straight into a new buffer rather than through setNormals, so the copy
            // keeps no normals list, and its reloadBuffers leaves its normal buffer as it is.
            ByteBuffer nbb = ByteBuffer.allocateDirect(nList.size() * 4);
            nbb.order(ByteOrder.nativeOrder());
            copy.normalBuffer = nbb.asFloatBuffer();
            for (float f : nList) copy.normalBuffer.put(f);
            ((Buffer) copy.normalBuffer).position(0);
        }
        if (indexBuffer != null) {
            short[] inds = new short[indexCount];
            ((Buffer) indexBuffer).position(0);
            indexBuffer.get(inds);
            List<Short> iList = new ArrayList<>();
            for (short s : inds) iList.add(s);
            copy.setIndices(iList);
        }
        copy.groupId = groupId;
        // Only the reference is copied; the parent's children list is not updated.
        copy.parent = parent;
        copy.isGroup = isGroup;
        return copy;
    }
    
    /**
     * Null or empty saved lists are skipped, so a buffer built without its setter keeps its
     * current contents. Each rebuild allocates a new buffer and replaces the field, so buffer
     * references held elsewhere still point at the old ones.
     */
    public void reloadBuffers() {
        if (originalVertices != null && !originalVertices.isEmpty()) {
            setVertices(originalVertices);
        }
        if (originalNormals != null && !originalNormals.isEmpty()) {
            setNormals(originalNormals);
        }
        if (originalIndices != null && !originalIndices.isEmpty()) {
            setIndices(originalIndices);
        }
    }
}
