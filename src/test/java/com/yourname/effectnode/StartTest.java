package com.yourname.effectnode;

import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;

// Job 1: the app starts with its 3D view, overlay, hierarchy, inspector, timeline and buttons
public class StartTest extends AppTest {

    @Test
    public void startShowsTheEditor() {
        FrameLayout gl = app.findViewById(R.id.gl_container);
        assertTrue(gl.getChildAt(0) instanceof GLSurfaceView);
        // The GL view is the container's first child and the overlay the second, drawn on top of
        // it.
        assertSame(app.glView, gl.getChildAt(0));
        assertSame(app.overlay, gl.getChildAt(1));
        assertNotNull(app.renderer);
        // The overlay must have a laid-out size, because touch tests place their presses from its
        // width and height.
        assertTrue(app.overlay.getWidth() > 0 && app.overlay.getHeight() > 0);
        assertTrue(app.findViewById(R.id.hierarchy_list) instanceof ListView);
        for (int id : new int[]{R.id.inspector_pos_x, R.id.inspector_pos_y, R.id.inspector_pos_z}) {
            assertTrue(app.findViewById(id) instanceof EditText);
        }
        LinearLayout timeline = app.findViewById(R.id.timeline_panel);
        assertNotNull(find(timeline, Button.class, "+ KEYFRAME", 0));
        // each button is on the screen, below the action bar
        int bar = app.getActionBar().getHeight(), width = app.getWindow().getDecorView().getWidth();
        int[] at = new int[2];
        for (int id : new int[]{R.id.btn_add_object, R.id.btn_add_script, R.id.btn_run, R.id.btn_stop, R.id.btn_save, R.id.btn_load}) {
            Button b = app.findViewById(id);
            b.getLocationInWindow(at);
            // Each button starts at or below the action bar and ends inside the window's width.
            assertTrue(bar > 0 && at[1] >= bar);
            assertTrue(b.getWidth() > 0 && at[0] + b.getWidth() <= width);
        }
        // the inspector row is as tall as its three fields: the Z field is whole, at the row's bottom
        View x = app.findViewById(R.id.inspector_pos_x), z = app.findViewById(R.id.inspector_pos_z);
        // The row is the Z field's grandparent.
        View row = (View) z.getParent().getParent();
        int[] rowAt = new int[2];
        z.getLocationInWindow(at);
        row.getLocationInWindow(rowAt);
        assertEquals(x.getHeight(), z.getHeight());
        // The Z field's bottom edge meets the row's bottom edge, so none of the field is cut off.
        assertEquals(rowAt[1] + row.getHeight(), at[1] + z.getHeight());
        // The app opens in edit mode, not playing.
        assertTrue(app.engine.isEditing);
        assertFalse(app.engine.isPlaying);
    }
}
