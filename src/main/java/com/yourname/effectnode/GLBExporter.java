/*
 * Builds a binary glTF 2.0 (GLB) file in memory from a list of meshes and an optional list of
 * particle emitters. exportToGLB makes one node, one mesh and one material for each mesh. It
 * passes each mesh's positions, normals and indices to addAccessor, which records a bufferView and
 * an accessor and appends the bytes to a shared chunk list. The order of that chunk list sets
 * every byte offset. Emitters go into the JSON under a custom extension, not into the binary
 * buffer. buildGLB then joins and pads the JSON text and the chunks into the GLB header-and-chunk
 * layout.
 */
package com.yourname.effectnode;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * GLB 格式导出器 (GLTF Binary)
 * 导出格式包含:
 * - 模型网格数据 (位置, 法线, 索引)
 * - 材质信息 (颜色)
 * - 粒子系统配置数据
 * - 场景节点层级
 */
public class GLBExporter {
    
    // GLB 常量
    private static class GLConstants {
        /**
         * These are the standard glTF componentType codes. They are written as-is into each
         * accessor's componentType.
         */
        static final int GL_FLOAT = 0x1406;
        static final int GL_UNSIGNED_SHORT = 0x1403;
        static final int GL_UNSIGNED_INT = 0x1405;
    }
    
    // 网格数据结构
    public static class GLBMeshData {
        public String name;
        public float[] vertices;      // x,y,z 交错排列
        public float[] normals;       // x,y,z 交错排列
        public int[] indices;
        public float colorR, colorG, colorB, colorA;
        public float posX, posY, posZ;
        public float scaleX, scaleY, scaleZ;
        public float rotX, rotY, rotZ;
        public int modelType = -1;
        public int segments = 16;
    }
    
    // 发射器数据结构（GLB格式独立定义）
    public static class GLBEmitterData {
        public String name;
        public float emitRate;
        public float startLifetime;
        public float startSize;
        public float speedMultiplier;
        public float colorR, colorG, colorB;
        public Bitmap textureBitmap;  // Store as Bitmap, not base64 string
        public float sourceRadius, targetRadius;
        public float emitterX, emitterY, emitterZ;
        public float targetX, targetY, targetZ;
        public boolean shellOnly;
        public float rotateSpeedX, rotateSpeedY, rotateSpeedZ;
        public float startDelay, autoDestroyTime;
    }
    
    /**
     * 导出GLB文件
     */
    public static byte[] exportToGLB(List<GLBMeshData> meshes, List<GLBEmitterData> emitters) throws Exception {
        // 1. 创建GLTF JSON
        JSONObject gltf = new JSONObject();
        
        // Asset info
        JSONObject asset = new JSONObject();
        asset.put("version", "2.0");
        asset.put("generator", "EffectNode Android");
        gltf.put("asset", asset);
        
        // Scene
        gltf.put("scene", 0);
        // sceneNodes is filled inside the mesh loop, after it has already been attached to the
        // scene object.
        JSONArray scenes = new JSONArray();
        JSONObject scene = new JSONObject();
        scene.put("name", "EffectScene");
        JSONArray sceneNodes = new JSONArray();
        scene.put("nodes", sceneNodes);
        scenes.put(scene);
        gltf.put("scenes", scenes);
        
        // 2. 构建二进制数据
        List<byte[]> bufferChunks = new ArrayList<>();
        
        // 3. 构建JSON部分
        JSONArray nodes = new JSONArray();
        JSONArray meshesArray = new JSONArray();
        JSONArray accessors = new JSONArray();
        JSONArray bufferViews = new JSONArray();
        JSONArray materials = new JSONArray();
        
        // A single counter serves as both the node index and the mesh index, because exactly one
        // node and one mesh are added per input mesh.
        int meshIdx = 0;
        
        for (GLBMeshData mesh : meshes) {
            // Node
            JSONObject node = new JSONObject();
            node.put("name", mesh.name);
            node.put("mesh", meshIdx);
            
            // Transform
            if (mesh.posX != 0 || mesh.posY != 0 || mesh.posZ != 0) {
                JSONArray trans = new JSONArray();
                trans.put(mesh.posX);
                trans.put(mesh.posY);
                trans.put(mesh.posZ);
                node.put("translation", trans);
            }
            if (mesh.scaleX != 1 || mesh.scaleY != 1 || mesh.scaleZ != 1) {
                JSONArray scale = new JSONArray();
                scale.put(mesh.scaleX);
                scale.put(mesh.scaleY);
                scale.put(mesh.scaleZ);
                node.put("scale", scale);
            }
            if (mesh.rotX != 0 || mesh.rotY != 0 || mesh.rotZ != 0) {
                // degrees about X, then Y, then Z as the quaternion [x, y, z, w]
                double hx = Math.toRadians(mesh.rotX) / 2, hy = Math.toRadians(mesh.rotY) / 2, hz = Math.toRadians(mesh.rotZ) / 2;
                // Half-angle sines and cosines make the quaternion. For example, rotY = 90 with
                // the other two at 0 gives cy = sy ≈ 0.7071, cx = cz = 1 and sx = sz = 0, which
                // yields [0, 0.7071, 0, 0.7071].
                double cx = Math.cos(hx), sx = Math.sin(hx), cy = Math.cos(hy), sy = Math.sin(hy), cz = Math.cos(hz), sz = Math.sin(hz);
                JSONArray rot = new JSONArray();
                rot.put(sx * cy * cz - cx * sy * sz);
                rot.put(cx * sy * cz + sx * cy * sz);
                rot.put(cx * cy * sz - sx * sy * cz);
                rot.put(cx * cy * cz + sx * sy * sz);
                node.put("rotation", rot);
            }
            
            nodes.put(node);
            // Each node is added to the root scene by its index, which matches meshIdx.
            sceneNodes.put(meshIdx);
            
            // Create mesh primitive
            JSONObject mesh_obj = new JSONObject();
            mesh_obj.put("name", mesh.name + "_mesh");
            JSONArray primitives = new JSONArray();
            
            JSONObject primitive = new JSONObject();
            
            // Positions
            byte[] posData = floatArrayToByteArray(mesh.vertices);
            // The accessor index is read before addAccessor appends, so it is the index the new
            // accessor will have.
            int posAccessorIdx = accessors.length();
            // The count is the number of vertices, not floats. For example, 24 floats give 8 VEC3
            // elements.
            addAccessor(accessors, bufferViews, bufferChunks, posData, "VEC3", mesh.vertices.length / 3, GLConstants.GL_FLOAT);
            
            // Normals
            byte[] normData = floatArrayToByteArray(mesh.normals);
            int normAccessorIdx = accessors.length();
            addAccessor(accessors, bufferViews, bufferChunks, normData, "VEC3", mesh.normals.length / 3, GLConstants.GL_FLOAT);
            
            // Indices
            byte[] indexData = intArrayToByteArray(mesh.indices);
            int indexAccessorIdx = accessors.length();
            // Indices are stored as 32-bit unsigned values, 4 bytes each, matching
            // intArrayToByteArray.
            addAccessor(accessors, bufferViews, bufferChunks, indexData, "SCALAR", mesh.indices.length, GLConstants.GL_UNSIGNED_INT);
            
            JSONObject attributes = new JSONObject();
            attributes.put("POSITION", posAccessorIdx);
            attributes.put("NORMAL", normAccessorIdx);
            primitive.put("attributes", attributes);
            primitive.put("indices", indexAccessorIdx);
            
            // Material (base color)
            JSONObject material = new JSONObject();
            material.put("name", mesh.name + "_material");
            JSONObject pbrMetallicRoughness = new JSONObject();
            JSONArray baseColor = new JSONArray();
            baseColor.put(mesh.colorR);
            baseColor.put(mesh.colorG);
            baseColor.put(mesh.colorB);
            baseColor.put(mesh.colorA);
            pbrMetallicRoughness.put("baseColorFactor", baseColor);
            material.put("pbrMetallicRoughness", pbrMetallicRoughness);
            // Each mesh gets its own material, so the material index grows along with the mesh
            // index.
            int materialIdx = materials.length();
            materials.put(material);
            primitive.put("material", materialIdx);
            // Triangle mode means the indices are read three at a time, one triangle per group.
            primitive.put("mode", GLES20.GL_TRIANGLES);
            
            primitives.put(primitive);
            mesh_obj.put("primitives", primitives);
            meshesArray.put(mesh_obj);
            
            meshIdx++;
        }
        
        // 4. Add EFFECTNODE_particle_system extension
        if (emitters != null && !emitters.isEmpty()) {
            JSONObject extensions = new JSONObject();
            JSONObject effectNodeExt = new JSONObject();
            
            effectNodeExt.put("version", "1.0");
            JSONArray emittersArray = new JSONArray();
            
            for (GLBEmitterData emitter : emitters) {
                JSONObject emitterObj = new JSONObject();
                emitterObj.put("name", emitter.name);
                emitterObj.put("emitRate", emitter.emitRate);
                emitterObj.put("startLifetime", emitter.startLifetime);
                emitterObj.put("startSize", emitter.startSize);
                emitterObj.put("speedMultiplier", emitter.speedMultiplier);
                
                JSONArray color = new JSONArray();
                color.put(emitter.colorR);
                color.put(emitter.colorG);
                color.put(emitter.colorB);
                emitterObj.put("color", color);
                
                emitterObj.put("sourceRadius", emitter.sourceRadius);
                emitterObj.put("targetRadius", emitter.targetRadius);
                
                JSONArray emitterPos = new JSONArray();
                emitterPos.put(emitter.emitterX);
                emitterPos.put(emitter.emitterY);
                emitterPos.put(emitter.emitterZ);
                emitterObj.put("emitterPosition", emitterPos);
                
                JSONArray targetPos = new JSONArray();
                targetPos.put(emitter.targetX);
                targetPos.put(emitter.targetY);
                targetPos.put(emitter.targetZ);
                emitterObj.put("targetPosition", targetPos);
                
                emitterObj.put("shellOnly", emitter.shellOnly);
                emitterObj.put("rotateSpeedX", emitter.rotateSpeedX);
                emitterObj.put("rotateSpeedY", emitter.rotateSpeedY);
                emitterObj.put("rotateSpeedZ", emitter.rotateSpeedZ);
                emitterObj.put("startDelay", emitter.startDelay);
                emitterObj.put("autoDestroyTime", emitter.autoDestroyTime);
                
                // Texture (base64-encoded PNG if present)
                if (emitter.textureBitmap != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The bitmap is encoded as PNG and then base64 text, so the texture sits
                    // inside the JSON and not in the binary chunk.
                    emitter.textureBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                    byte[] textureBytes = baos.toByteArray();
                    String base64Texture = Base64.encodeToString(textureBytes, Base64.DEFAULT);
                    emitterObj.put("textureBase64", base64Texture);
                }
                
                emittersArray.put(emitterObj);
            }
            
            effectNodeExt.put("emitters", emittersArray);
            extensions.put("EFFECTNODE_particle_system", effectNodeExt);
            gltf.put("extensions", extensions);
            // glTF readers look at extensionsUsed to learn which non-core extensions the file
            // uses.
            gltf.put("extensionsUsed", new JSONArray().put("EFFECTNODE_particle_system"));
        }
        
        // Assemble GLTF
        gltf.put("nodes", nodes);
        gltf.put("meshes", meshesArray);
        gltf.put("materials", materials);
        gltf.put("accessors", accessors);
        gltf.put("bufferViews", bufferViews);
        
        // Buffer (actually points to GLB buffer)
        JSONArray buffers = new JSONArray();
        JSONObject buffer = new JSONObject();
        // This is the unpadded sum of all chunks. buildGLB may pad the BIN chunk by up to 3 zero
        // bytes beyond this length.
        int binBufferSize = 0;
        for (byte[] chunk : bufferChunks) {
            binBufferSize += chunk.length;
        }
        buffer.put("byteLength", binBufferSize);
        buffers.put(buffer);
        gltf.put("buffers", buffers);
        
        // 5. Build GLB
        return buildGLB(gltf, bufferChunks);
    }
    
    /**
     * Records one bufferView and one accessor for data, then appends data to chunks. The
     * bufferView index is the current length of bufferViews, so it must be read before the view is
     * added.
     */
    private static void addAccessor(JSONArray accessors, JSONArray bufferViews, List<byte[]> chunks, byte[] data, String type, int count, int componentType) throws Exception {
        int bufferViewIdx = bufferViews.length();
        
        // Calculate offset (sum of all previous chunks)
        int offset = 0;
        for (byte[] chunk : chunks) {
            offset += chunk.length;
        }
        
        JSONObject bufferView = new JSONObject();
        bufferView.put("buffer", 0);
        bufferView.put("byteOffset", offset);
        bufferView.put("byteLength", data.length);
        bufferViews.put(bufferView);
        
        JSONObject accessor = new JSONObject();
        accessor.put("bufferView", bufferViewIdx);
        accessor.put("componentType", componentType);
        accessor.put("count", count);
        accessor.put("type", type);
        
        // Bounds for float VEC3 data: min/max per axis
        if (type.equals("VEC3") && componentType == GLConstants.GL_FLOAT) {
            float[] floatArray = byteArrayToFloatArray(data);
            float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, minZ = Float.MAX_VALUE;
            float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
            for (int i = 0; i < floatArray.length; i += 3) {
                if (floatArray[i] < minX) minX = floatArray[i];
                if (floatArray[i+1] < minY) minY = floatArray[i+1];
                if (floatArray[i+2] < minZ) minZ = floatArray[i+2];
                if (floatArray[i] > maxX) maxX = floatArray[i];
                if (floatArray[i+1] > maxY) maxY = floatArray[i+1];
                if (floatArray[i+2] > maxZ) maxZ = floatArray[i+2];
            }
            JSONArray minArr = new JSONArray();
            minArr.put(minX); minArr.put(minY); minArr.put(minZ);
            accessor.put("min", minArr);
            JSONArray maxArr = new JSONArray();
            maxArr.put(maxX); maxArr.put(maxY); maxArr.put(maxZ);
            accessor.put("max", maxArr);
        }
        
        accessors.put(accessor);
        // The chunk is added last because the offset above must not count this data.
        chunks.add(data);
    }
    
    /**
     * Lays out the 12-byte header, then a JSON chunk, then a BIN chunk. Each chunk has an 8-byte
     * length-and-type header, and both chunk bodies are padded to multiples of 4.
     */
    private static byte[] buildGLB(JSONObject gltf, List<byte[]> bufferChunks) throws Exception {
        // 1. Convert JSON to bytes and pad to 4-byte alignment
        byte[] jsonBytes = gltf.toString().getBytes("UTF-8");
        // Spaces are added one at a time until the length is divisible by 4. For example, 1001
        // bytes become 1004.
        while (jsonBytes.length % 4 != 0) {
            jsonBytes = Arrays.copyOf(jsonBytes, jsonBytes.length + 1);
            jsonBytes[jsonBytes.length - 1] = ' '; // glTF pads JSON with spaces
        }
        
        // 2. Combine BIN chunks
        byte[] binBytes = new byte[0];
        for (byte[] chunk : bufferChunks) {
            byte[] newBin = new byte[binBytes.length + chunk.length];
            System.arraycopy(binBytes, 0, newBin, 0, binBytes.length);
            System.arraycopy(chunk, 0, newBin, binBytes.length, chunk.length);
            binBytes = newBin;
        }
        // Arrays.copyOf fills each added byte with zero, so the BIN padding is zeros.
        while (binBytes.length % 4 != 0) {
            binBytes = Arrays.copyOf(binBytes, binBytes.length + 1);
        }
        
        // 3. Build GLB file structure
        // Header: 12 bytes
        // JSON chunk header: 8 bytes
        // JSON data: variable
        // BIN chunk header: 8 bytes
        // BIN data: variable
        int headerSize = 12;
        int chunkHeaderSize = 8;
        // For example, 1004 JSON bytes and 336 BIN bytes give 12 + 8 + 1004 + 8 + 336 = 1368.
        int totalSize = headerSize + chunkHeaderSize + jsonBytes.length + chunkHeaderSize + binBytes.length;
        
        java.nio.ByteBuffer glbBuffer = java.nio.ByteBuffer.allocate(totalSize);
        // GLB requires every header word to be little-endian.
        glbBuffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        
        // Header
        glbBuffer.putInt(0x46546C67); // "glTF"
        glbBuffer.putInt(2);           // version
        glbBuffer.putInt(totalSize);   // total size
        
        // JSON chunk
        glbBuffer.putInt(jsonBytes.length);
        glbBuffer.putInt(0x4E4F534A); // "JSON"
        glbBuffer.put(jsonBytes);
        
        // BIN chunk
        glbBuffer.putInt(binBytes.length);
        glbBuffer.putInt(0x004E4942); // "BIN\0"
        glbBuffer.put(binBytes);
        
        return glbBuffer.array();
    }
    
    /**
     * Each float becomes 4 little-endian bytes in array order, the byte layout the glTF accessors
     * describe.
     */
    private static byte[] floatArrayToByteArray(float[] data) {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(data.length * 4);
        buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buffer.asFloatBuffer().put(data);
        return buffer.array();
    }
    
    private static byte[] intArrayToByteArray(int[] data) {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(data.length * 4);
        buffer.order(java.nio.ByteOrder.LITTLE_ENDIAN);
        buffer.asIntBuffer().put(data);
        return buffer.array();
    }
    
    /**
     * This reverses floatArrayToByteArray, so addAccessor can compute bounds from the bytes it was
     * given.
     */
    private static float[] byteArrayToFloatArray(byte[] data) {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        java.nio.FloatBuffer floatBuffer = buffer.asFloatBuffer();
        float[] result = new float[floatBuffer.remaining()];
        floatBuffer.get(result);
        return result;
    }
}
