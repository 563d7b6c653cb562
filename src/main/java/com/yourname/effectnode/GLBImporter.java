/*
 * Parses a binary glTF container into plain data. The JSON chunk is read first, then an optional
 * binary chunk. Each node that points at a mesh becomes a ModelData with its transform, base
 * colour and flattened geometry, and emitters listed under the EFFECTNODE_particle_system
 * extension become EmitterData. Geometry is pulled from the binary chunk through accessor and
 * buffer view entries by extractFloats and extractIndices, and both call checkRange before
 * reading. Nothing is kept between calls, so each call builds and returns a fresh ImportResult.
 */
package com.yourname.effectnode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no instance state; every member is static, so concurrent imports share nothing.
 */
public class GLBImporter {

    /**
     * Everything one importFromGLB call produced: models in node order and emitters in the
     * extension's array order.
     */
    public static class ImportResult {
        public List<ModelData> models = new ArrayList<>();
        public List<EmitterData> emitters = new ArrayList<>();
    }

    /**
     * One imported node. vertices is a flat run of x, y, z triples, normals uses the same layout
     * when present, indices point at vertex triples, and the rot fields hold degrees converted
     * from the node's quaternion.
     */
    public static class ModelData {
        public String name;
        public float[] vertices;
        public float[] normals;
        public int[] indices;
        public float colorR = 1, colorG = 1, colorB = 1, colorA = 1; // glTF's default base colour
        public float posX, posY, posZ;
        public float rotX, rotY, rotZ;
        public float scaleX = 1, scaleY = 1, scaleZ = 1;
        /**
         * The importer never sets modelType or segments, so imported models keep -1 and 0.
         */
        public int modelType = -1;
        public int segments = 0;
    }

    /**
     * Settings for one emitter, filled from its extension entry. Colour stays 0, 0, 0 when the
     * entry has no color, and textureBitmap stays null when it has no textureBase64.
     */
    public static class EmitterData {
        public String name;
        public float emitterX, emitterY, emitterZ;
        public float targetX, targetY, targetZ;
        public float sourceRadius, targetRadius;
        public float emitRate, startLifetime, startSize, speedMultiplier;
        public float colorR, colorG, colorB;
        public boolean shellOnly;
        public float rotateSpeedX, rotateSpeedY, rotateSpeedZ;
        public float startDelay, autoDestroyTime;
        public Bitmap textureBitmap;
    }

    /**
     * Throws on a wrong magic number, on a chunk length that runs past the data, on an accessor
     * outside the binary chunk, or on a missing required JSON key such as a primitive's attributes
     * or POSITION. No partial result is returned in those cases.
     */
    public static ImportResult importFromGLB(byte[] glbData) throws Exception {
        ImportResult result = new ImportResult();
        
        ByteBuffer buffer = ByteBuffer.wrap(glbData);
        // GLB header and chunk fields are little-endian 32-bit integers, so the byte order has to
        // be set before the first read.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        int magic = buffer.getInt();
        // The first four bytes must equal the fixed GLB magic number.
        if (magic != 0x46546C67) throw new Exception("Not a valid GLB file");
        
        // version, total length
        buffer.getInt();
        buffer.getInt();
        
        // The JSON chunk is taken to come first, and its type field is skipped unchecked. The
        // length check stops a corrupt length from allocating or reading past the end of the data.
        int chunkLength = buffer.getInt();
        buffer.getInt(); // chunk type
        if (chunkLength < 0 || chunkLength > buffer.remaining()) throw new Exception("Invalid GLB chunk length");
        byte[] jsonData = new byte[chunkLength];
        buffer.get(jsonData);
        String json = new String(jsonData, "UTF-8");
        
        JSONObject gltf = new JSONObject(json);
        
        byte[] binData = null;
        // A binary chunk needs at least its 8-byte header. A file with only JSON leaves binData
        // null, and any later accessor read then fails in checkRange.
        if (buffer.remaining() >= 8) {
            int binChunkLength = buffer.getInt();
            buffer.getInt(); // chunk type
            if (binChunkLength < 0 || binChunkLength > buffer.remaining()) throw new Exception("Invalid GLB chunk length");
            binData = new byte[binChunkLength];
            buffer.get(binData);
        }
        
        JSONArray nodes = gltf.optJSONArray("nodes");
        JSONArray meshes = gltf.optJSONArray("meshes");
        JSONArray accessors = gltf.optJSONArray("accessors");
        JSONArray bufferViews = gltf.optJSONArray("bufferViews");
        JSONArray materials = gltf.optJSONArray("materials");
        
        // Nodes without a mesh, or with a mesh index outside the meshes array, are skipped, so
        // there can be fewer models than nodes.
        if (nodes != null && meshes != null) {
            for (int i = 0; i < nodes.length(); i++) {
                JSONObject node = nodes.getJSONObject(i);
                int meshIndex = node.optInt("mesh", -1);
                if (meshIndex < 0 || meshIndex >= meshes.length()) continue;
                
                ModelData model = new ModelData();
                // An unnamed node gets Model_ plus its index, for example Model_3 for the fourth
                // node.
                model.name = node.optString("name", "Model_" + i);
                
                // A missing translation, scale or rotation leaves the field defaults in place:
                // position 0, scale 1, rotation 0.
                if (node.has("translation")) {
                    JSONArray trans = node.getJSONArray("translation");
                    model.posX = (float) trans.getDouble(0);
                    model.posY = (float) trans.getDouble(1);
                    model.posZ = (float) trans.getDouble(2);
                }
                if (node.has("scale")) {
                    JSONArray scl = node.getJSONArray("scale");
                    model.scaleX = (float) scl.getDouble(0);
                    model.scaleY = (float) scl.getDouble(1);
                    model.scaleZ = (float) scl.getDouble(2);
                }
                if (node.has("rotation")) {
                    // the quaternion [x, y, z, w] as degrees about X, then Y, then Z
                    JSONArray q = node.getJSONArray("rotation");
                    double x = q.getDouble(0), y = q.getDouble(1), z = q.getDouble(2), w = q.getDouble(3);
                    model.rotX = (float) Math.toDegrees(Math.atan2(2 * (w * x + y * z), 1 - 2 * (x * x + y * y)));
                    // The sine is clamped to [-1, 1] because rounding in a near-unit quaternion
                    // can push it just outside that range, where asin returns NaN.
                    model.rotY = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, 2 * (w * y - z * x)))));
                    // Example: q = [0, 0, 0.7071, 0.7071] gives rotX 0, rotY 0 and rotZ = atan2(1,
                    // 0) = 90 degrees.
                    model.rotZ = (float) Math.toDegrees(Math.atan2(2 * (w * z + x * y), 1 - 2 * (y * y + z * z)));
                }
                
                JSONObject mesh = meshes.getJSONObject(meshIndex);
                JSONArray primitives = mesh.getJSONArray("primitives");
                // Only the first primitive supplies the material colour. The loop further down
                // adds the other primitives' geometry but not their colour.
                JSONObject primitive = primitives.getJSONObject(0);
                
                int materialIdx = primitive.optInt("material", -1);
                // The colour is set only when the material index is valid and the material has
                // pbrMetallicRoughness.baseColorFactor. Alpha falls back to 1 when the array holds
                // only three entries.
                if (materials != null && materialIdx >= 0 && materialIdx < materials.length()) {
                    JSONObject pbr = materials.getJSONObject(materialIdx).optJSONObject("pbrMetallicRoughness");
                    JSONArray col = pbr != null ? pbr.optJSONArray("baseColorFactor") : null;
                    if (col != null) {
                        model.colorR = (float) col.getDouble(0);
                        model.colorG = (float) col.getDouble(1);
                        model.colorB = (float) col.getDouble(2);
                        model.colorA = (float) col.optDouble(3, 1);
                    }
                }
                
                JSONObject attributes = primitive.getJSONObject("attributes");
                // POSITION is required, and getInt throws when it is absent; NORMAL and indices
                // are optional.
                int posAccessorIdx = attributes.getInt("POSITION");
                int normalAccessorIdx = attributes.optInt("NORMAL", -1);
                int indicesAccessorIdx = primitive.optInt("indices", -1);
                
                model.vertices = extractFloats(accessors, bufferViews, binData, posAccessorIdx);
                if (normalAccessorIdx >= 0) {
                    model.normals = extractFloats(accessors, bufferViews, binData, normalAccessorIdx);
                }
                if (indicesAccessorIdx >= 0) {
                    model.indices = extractIndices(accessors, bufferViews, binData, indicesAccessorIdx);
                } else {
                    // Without an index accessor each vertex is used once, in order: 9 position
                    // floats give indices 0, 1, 2.
                    model.indices = new int[model.vertices.length / 3];
                    for (int idx = 0; idx < model.indices.length; idx++) {
                        model.indices[idx] = idx;
                    }
                }
                
                // the mesh's further primitives add their triangles to the same model
                for (int p = 1; p < primitives.length(); p++) {
                    JSONObject prim = primitives.getJSONObject(p);
                    JSONObject attrs = prim.getJSONObject("attributes");
                    float[] verts = extractFloats(accessors, bufferViews, binData, attrs.getInt("POSITION"));
                    int[] inds = prim.has("indices") ? extractIndices(accessors, bufferViews, binData, prim.getInt("indices")) : null;
                    // base is the vertex count so far, so the new primitive's indices are shifted
                    // past the existing vertices. Example: after 4 vertices with 6 indices, a
                    // primitive with 3 vertices and no indices gives base 4 and n 3, and appends
                    // indices 4, 5, 6.
                    int base = model.vertices.length / 3, n = inds != null ? inds.length : verts.length / 3;
                    int[] allIndices = Arrays.copyOf(model.indices, model.indices.length + n);
                    for (int k = 0; k < n; k++) allIndices[model.indices.length + k] = base + (inds != null ? inds[k] : k);
                    model.indices = allIndices;
                    // Vertices are appended only after the index shift, because base had to be
                    // taken from the old length.
                    model.vertices = concat(model.vertices, verts);
                    // Normals are appended only when the model already has normals and this
                    // primitive supplies NORMAL; otherwise the normals array is left unchanged.
                    if (model.normals != null && attrs.has("NORMAL")) {
                        model.normals = concat(model.normals, extractFloats(accessors, bufferViews, binData, attrs.getInt("NORMAL")));
                    }
                }
                
                result.models.add(model);
            }
        }
        
        JSONObject extensions = gltf.optJSONObject("extensions");
        if (extensions != null) {
            JSONObject effectNodeExt = extensions.optJSONObject("EFFECTNODE_particle_system");
            if (effectNodeExt != null) {
                // Once the extension is present, emitters is required, and getJSONArray throws
                // without it.
                JSONArray emitters = effectNodeExt.getJSONArray("emitters");
                for (int i = 0; i < emitters.length(); i++) {
                    JSONObject em = emitters.getJSONObject(i);
                    EmitterData emitter = new EmitterData();
                    emitter.name = em.optString("name", "Emitter_" + i);
                    // Missing numeric keys fall back to the literal defaults given on each line,
                    // for example emitRate 15 and startLifetime 2.
                    emitter.emitRate = (float) em.optDouble("emitRate", 15);
                    emitter.startLifetime = (float) em.optDouble("startLifetime", 2);
                    emitter.startSize = (float) em.optDouble("startSize", 0.5);
                    emitter.speedMultiplier = (float) em.optDouble("speedMultiplier", 1);
                    
                    if (em.has("color")) {
                        JSONArray col = em.getJSONArray("color");
                        emitter.colorR = (float) col.getDouble(0);
                        emitter.colorG = (float) col.getDouble(1);
                        emitter.colorB = (float) col.getDouble(2);
                    }
                    
                    emitter.sourceRadius = (float) em.optDouble("sourceRadius", 0.5);
                    emitter.targetRadius = (float) em.optDouble("targetRadius", 0.5);
                    
                    if (em.has("emitterPosition")) {
                        JSONArray pos = em.getJSONArray("emitterPosition");
                        emitter.emitterX = (float) pos.getDouble(0);
                        emitter.emitterY = (float) pos.getDouble(1);
                        emitter.emitterZ = (float) pos.getDouble(2);
                    }
                    
                    if (em.has("targetPosition")) {
                        JSONArray tgt = em.getJSONArray("targetPosition");
                        emitter.targetX = (float) tgt.getDouble(0);
                        emitter.targetY = (float) tgt.getDouble(1);
                        emitter.targetZ = (float) tgt.getDouble(2);
                    }
                    
                    emitter.shellOnly = em.optBoolean("shellOnly", false);
                    emitter.rotateSpeedX = (float) em.optDouble("rotateSpeedX", 0);
                    emitter.rotateSpeedY = (float) em.optDouble("rotateSpeedY", 0);
                    emitter.rotateSpeedZ = (float) em.optDouble("rotateSpeedZ", 0);
                    emitter.startDelay = (float) em.optDouble("startDelay", 0);
                    emitter.autoDestroyTime = (float) em.optDouble("autoDestroyTime", -1);
                    
                    if (em.has("textureBase64")) {
                        String base64 = em.getString("textureBase64");
                        // decodeByteArray returns null for bytes it cannot decode as an image, so
                        // textureBitmap can be null even when the key exists.
                        byte[] imgData = Base64.decode(base64, Base64.DEFAULT);
                        emitter.textureBitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                    }
                    
                    result.emitters.add(emitter);
                }
            }
        }
        
        return result;
    }

    /**
     * Reads count elements of 1, 2 or 3 floats each into one flat array. It uses absolute getFloat
     * offsets so that interleaved views can be walked by stride. The accessor's componentType is
     * not read; every component is taken as a 4-byte little-endian float.
     */
    private static float[] extractFloats(JSONArray accessors, JSONArray bufferViews, byte[] binData, int accessorIdx) throws Exception {
        JSONObject acc = accessors.getJSONObject(accessorIdx);
        int bvIdx = acc.getInt("bufferView");
        int count = acc.getInt("count");
        String type = acc.getString("type");
        // VEC3 gives 3 components, VEC2 gives 2, and any other type string is read as a single
        // component.
        int components = type.equals("VEC3") ? 3 : (type.equals("VEC2") ? 2 : 1);

        JSONObject bv = bufferViews.getJSONObject(bvIdx);
        // The view's offset plus the accessor's offset gives the start of the first element.
        int byteOffset = bv.optInt("byteOffset", 0) + acc.optInt("byteOffset", 0);
        // Example: a VEC3 accessor with count 3 in a view with byteStride 24 needs 2 * 24 + 12 =
        // 60 bytes from byteOffset, which the range check enforces.
        int stride = bv.optInt("byteStride", components * 4); // interleaved views step over the other attributes

        // the last element starts (count - 1) strides in
        checkRange(binData, byteOffset, Math.min(count, 1), (count - 1) * stride + components * 4);
        int totalComponents = count * components;

        float[] result = new float[totalComponents];
        ByteBuffer bb = ByteBuffer.wrap(binData);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        for (int i = 0; i < totalComponents; i++) {  // 4 bytes per float
            // Component i sits in element i / components at slot i % components. With 3 components
            // and stride 24, i = 4 reads byteOffset + 24 + 4.
            result[i] = bb.getFloat(byteOffset + (i / components) * stride + (i % components) * 4);
        }
        return result;
    }

    /**
     * Reads count indices of 1, 2 or 4 bytes into ints, widening the narrower kinds without sign
     * extension.
     */
    private static int[] extractIndices(JSONArray accessors, JSONArray bufferViews, byte[] binData, int accessorIdx) throws Exception {
        JSONObject acc = accessors.getJSONObject(accessorIdx);
        int bvIdx = acc.getInt("bufferView");
        int count = acc.getInt("count");
        int componentType = acc.getInt("componentType");

        JSONObject bv = bufferViews.getJSONObject(bvIdx);
        int byteOffset = bv.optInt("byteOffset", 0) + acc.optInt("byteOffset", 0);

        // glTF stores componentType as the GL enum codes, so the GLES20 constants can be compared
        // directly. Anything that is neither a byte nor a short is sized at 4 bytes.
        int bytesPerIndex = componentType == GLES20.GL_UNSIGNED_BYTE ? 1 : componentType == GLES20.GL_UNSIGNED_SHORT ? 2 : 4;
        checkRange(binData, byteOffset, count, bytesPerIndex);
        int[] result = new int[count];
        // Wrapping from byteOffset sets the buffer's position there, so the relative gets and
        // views below start at the first index. The order is set before asIntBuffer or
        // asShortBuffer because a view keeps the byte order the buffer has when the view is made.
        ByteBuffer bb = ByteBuffer.wrap(binData, byteOffset, count * bytesPerIndex);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        if (componentType == GLES20.GL_UNSIGNED_INT) {
            IntBuffer ib = bb.asIntBuffer();
            ib.get(result);
        } else if (componentType == GLES20.GL_UNSIGNED_SHORT) {
            ShortBuffer sb = bb.asShortBuffer();
            for (int i = 0; i < count; i++) {
                // The mask turns a stored 0xFFFF into 65535 instead of the -1 a Java short holds;
                // the byte case below does the same for 0xFF, giving 255.
                result[i] = sb.get() & 0xFFFF;
            }
        } else if (componentType == GLES20.GL_UNSIGNED_BYTE) {
            for (int i = 0; i < count; i++) {
                result[i] = bb.get() & 0xFF;
            }
        }
        return result;
    }

    /**
     * Returns a new array holding a followed by b; neither input is changed.
     */
    private static float[] concat(float[] a, float[] b) {
        float[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    /**
     * Throws when there is no binary chunk, when count or offset is negative, or when count
     * elements of bytesPerElement would end past the chunk. The product is computed as a long so
     * that a large count times size cannot wrap to a small int and pass the check.
     */
    private static void checkRange(byte[] binData, int byteOffset, int count, int bytesPerElement) throws Exception {
        if (binData == null || count < 0 || byteOffset < 0
                || byteOffset + (long) count * bytesPerElement > binData.length) {
            throw new Exception("Accessor out of range");
        }
    }
}
