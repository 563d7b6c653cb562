/*
 * Reads Wavefront OBJ text and expands every face into triangles with one output vertex per
 * corner, so no vertex is shared and the indices simply count up from 0. Positions, normals and
 * texture coordinates are first collected into temporary lists. They are then copied out corner by
 * corner through addVertex into the public lists, in the shape Model3D's setters take.
 */
package com.yourname.effectnode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ObjLoader {
    public List<Float> vertices = new ArrayList<>();
    public List<Float> normals = new ArrayList<>();
    public List<Float> texCoords = new ArrayList<>();
    public List<Short> indices = new ArrayList<>();
    public List<Float> faceNormals = new ArrayList<>();
    
    /**
     * Lines that start with anything other than v, vn, vt or f are ignored. A missing component or
     * a bad number throws out of load, leaving the lists filled up to that point. Each call
     * appends to whatever earlier calls left in the lists.
     */
    public void load(InputStream is) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        List<Float> tempV = new ArrayList<>();
        List<Float> tempN = new ArrayList<>();
        List<Float> tempT = new ArrayList<>();
        
        while ((line = br.readLine()) != null) {
            String[] parts = line.trim().split("\\s+");
            if (parts.length == 0) continue;
            
            switch (parts[0]) {
                case "v":
                    tempV.add(Float.parseFloat(parts[1]));
                    tempV.add(Float.parseFloat(parts[2]));
                    tempV.add(Float.parseFloat(parts[3]));
                    break;
                case "vn":
                    tempN.add(Float.parseFloat(parts[1]));
                    tempN.add(Float.parseFloat(parts[2]));
                    tempN.add(Float.parseFloat(parts[3]));
                    break;
                case "vt":
                    tempT.add(Float.parseFloat(parts[1]));
                    tempT.add(Float.parseFloat(parts[2]));
                    break;
                case "f":
                    // One slot per corner; -1 in ti or ni marks a corner with no texture or normal
                    // index.
                    int[] vi = new int[parts.length - 1];
                    int[] ti = new int[parts.length - 1];
                    int[] ni = new int[parts.length - 1];
                    
                    // face entries are v, v/t, v//n or v/t/n with 1-based indices
                    for (int i = 1; i < parts.length; i++) {
                        String[] faceData = parts[i].split("/");
                        // OBJ counts from 1, so index 1 becomes list index 0.
                        vi[i - 1] = Integer.parseInt(faceData[0]) - 1;
                        ti[i - 1] = faceData.length > 1 && !faceData[1].isEmpty() ? Integer.parseInt(faceData[1]) - 1 : -1;
                        ni[i - 1] = faceData.length > 2 && !faceData[2].isEmpty() ? Integer.parseInt(faceData[2]) - 1 : -1;
                    }
                    
                    // Faces with fewer than three corners add nothing. A five-corner face yields 3
                    // triangles and 9 output vertices.
                    if (vi.length >= 3) {
                        // a triangle, or a fan of triangles around the first corner (a quad gives 0-1-2 and 0-2-3)
                        for (int i = 1; i + 1 < vi.length; i++) {
                            addVertex(vi[0], ti[0], ni[0], tempV, tempT, tempN);
                            addVertex(vi[i], ti[i], ni[i], tempV, tempT, tempN);
                            addVertex(vi[i + 1], ti[i + 1], ni[i + 1], tempV, tempT, tempN);
                        }
                    }
                    break;
            }
        }
        br.close();
    }
    
    private void addVertex(int vi, int ti, int ni, List<Float> tempV, List<Float> tempT, List<Float> tempN) {
        vertices.add(tempV.get(vi * 3));
        vertices.add(tempV.get(vi * 3 + 1));
        vertices.add(tempV.get(vi * 3 + 2));
        
        // Corners without a usable normal add nothing here, so normals can end up shorter than
        // vertices.
        if (ni >= 0 && ni * 3 + 2 < tempN.size()) {
            normals.add(tempN.get(ni * 3));
            normals.add(tempN.get(ni * 3 + 1));
            normals.add(tempN.get(ni * 3 + 2));
        }
        
        if (ti >= 0 && ti * 2 + 1 < tempT.size()) {
            texCoords.add(tempT.get(ti * 2));
            texCoords.add(tempT.get(ti * 2 + 1));
        }
        
        // Index of the vertex just added. The short cast wraps past 32767, so the 32769th vertex
        // gets -32768.
        indices.add((short) (vertices.size() / 3 - 1));
    }
    
    /**
     * Counts output corners, not the distinct positions listed in the file.
     */
    public int getVertexCount() {
        return vertices.size() / 3;
    }
}
