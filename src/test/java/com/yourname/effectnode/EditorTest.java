/*
 * Drives the editor through the base-class helpers: adding every object type and checking tags,
 * list order, models and selection, picking an object in the hierarchy and editing its position in
 * the inspector, undo and redo through the options menu, and a save and load round trip through
 * the project file.
 */
package com.yourname.effectnode;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

// Jobs 2, 8 and 9: add and select objects, undo/redo, save/load
public class EditorTest extends AppTest {

    ListView hierarchy() {
        return app.findViewById(R.id.hierarchy_list);
    }

    @Test
    public void addSelectAndMoveObjects() {
        // The four primitives are expected to carry an empty tag.
        String[] tags = {"Player", "Ground", "Enemy", "Enemy_Shooter", "NPC_Follow", "NPC_Flee", "", "", "", ""};
        for (int i = 0; i < 10; i++) {
            GameObject go = add(MainActivity.OBJECT_TYPES[i]);
            assertEquals(tags[i], go.tag);
            // Object i sits at index i in both the engine and renderer lists, so the two lists
            // stay in step.
            assertSame(go, app.engine.gameObjects.get(i));
            assertSame(go.model, app.renderer.models.get(i));
            assertSame(go.model, app.renderer.getCurrentModel()); // the new object is selected
        }
        // Cube, Sphere, Cone and Cylinder get model types 0 to 3.
        for (int t = 0; t < 4; t++) assertEquals(t, app.engine.gameObjects.get(6 + t).model.modelType);
        assertEquals("Cylinder", app.engine.gameObjects.get(9).name);
        assertEquals(10, hierarchy().getAdapter().getCount());
        assertEquals("Ground", hierarchy().getAdapter().getItem(1));

        // Row 1 is the Ground, the second object added.
        hierarchy().performItemClick(null, 1, 1);
        GameObject ground = app.engine.gameObjects.get(1);
        assertSame(ground, app.engine.selectedObject);
        assertSame(ground.model, app.renderer.getCurrentModel());
        assertEquals("-3.0", ((EditText) app.findViewById(R.id.inspector_pos_y)).getText().toString());

        ((EditText) app.findViewById(R.id.inspector_pos_x)).setText("2.5");
        ((EditText) app.findViewById(R.id.inspector_pos_z)).setText("-4");
        ((EditText) app.findViewById(R.id.inspector_pos_y)).setText("-");
        assertEquals(2.5f, ground.posX, 0);
        assertEquals(2.5f, ground.model.posX, 0);
        assertEquals(-4f, ground.model.posZ, 0);
        // "-" does not parse, so y keeps the -3 shown in the inspector.
        assertEquals(-3f, ground.posY, 0); // not a number yet: stays
    }

    @Test
    public void undoRemovesLastAddedRedoBringsItBack() {
        GameObject cube = add("Cube");
        GameObject sphere = add("Sphere");
        shadowOf(app).clickMenuItem(MainActivity.MENU_UNDO);
        frames(16);
        assertFalse(app.engine.gameObjects.contains(sphere));
        assertFalse(app.renderer.models.contains(sphere.model));
        assertEquals(1, hierarchy().getAdapter().getCount());
        // The sphere was selected when it was undone, so the selection is cleared.
        assertNull(app.engine.selectedObject);

        shadowOf(app).clickMenuItem(MainActivity.MENU_REDO);
        frames(16);
        assertSame(sphere, app.engine.gameObjects.get(1));
        assertTrue(app.renderer.models.contains(sphere.model));
        assertEquals(2, hierarchy().getAdapter().getCount());

        // Undo then a new add; the add should drop the sphere's redo, leaving the cube and the
        // cone.
        shadowOf(app).clickMenuItem(MainActivity.MENU_UNDO);
        add("Cone");
        shadowOf(app).clickMenuItem(MainActivity.MENU_REDO); // a new action cleared redo
        assertFalse(app.engine.gameObjects.contains(sphere));
        assertEquals(2, app.engine.gameObjects.size());
        assertSame(cube, app.engine.gameObjects.get(0));
    }

    @Test
    public void saveThenLoadBringsTheSceneBack() {
        GameObject cube = add("Cube");
        // Loading before any save finds no file and must leave the scene untouched.
        click(R.id.btn_load);
        assertEquals("No saved project", ShadowToast.getTextOfLatestToast());
        assertEquals(1, app.renderer.models.size());
        assertSame(cube, app.engine.gameObjects.get(0));

        ((EditText) app.findViewById(R.id.inspector_pos_x)).setText("1.5");
        cube.model.rotY = 30;
        cube.model.scaleZ = 2;
        cube.model.colorG = 0.25f;
        GameObject cone = add("Cone");
        cone.model.visible = false;
        app.renderer.cameraRotY = 40;
        app.renderer.cameraDistance = 9;
        app.renderer.bgColorB = 0.5f;
        click(R.id.btn_save);

        // Changes made after the save, which the load must throw away: the extra sphere, the moved
        // cube and the camera and background values.
        add("Sphere");
        cube.model.posX = 7;
        app.renderer.cameraRotY = 0;
        app.renderer.bgColorB = 0;
        click(R.id.btn_load);

        assertEquals(40f, app.renderer.cameraRotY, 0);
        assertEquals(9f, app.renderer.cameraDistance, 0);
        assertEquals(0.5f, app.renderer.bgColorB, 0);
        assertEquals(2, app.renderer.models.size());
        assertEquals(2, app.engine.gameObjects.size());
        assertEquals(2, hierarchy().getAdapter().getCount());
        // Models come back in saved order with their saved names and types.
        Model3D c = app.renderer.models.get(0);
        assertEquals("Cube", c.name);
        assertEquals(0, c.modelType);
        assertEquals(1.5f, c.posX, 0);
        assertEquals(30f, c.rotY, 0);
        assertEquals(2f, c.scaleZ, 0);
        assertEquals(0.25f, c.colorG, 0);
        // The game object rebuilt after the load takes its position from the loaded model.
        assertEquals(1.5f, app.engine.gameObjects.get(0).posX, 0);
        Model3D k = app.renderer.models.get(1);
        assertEquals("Cone", k.name);
        assertEquals(2, k.modelType);
        assertFalse(k.visible);
    }
}
