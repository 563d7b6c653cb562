package com.yourname.effectnode;

import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;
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
        assertSame(app.glView, gl.getChildAt(0));
        assertSame(app.overlay, gl.getChildAt(1));
        assertNotNull(app.renderer);
        assertTrue(app.overlay.getWidth() > 0 && app.overlay.getHeight() > 0);
        assertTrue(app.findViewById(R.id.hierarchy_list) instanceof ListView);
        for (int id : new int[]{R.id.inspector_pos_x, R.id.inspector_pos_y, R.id.inspector_pos_z}) {
            assertTrue(app.findViewById(id) instanceof EditText);
        }
        LinearLayout timeline = app.findViewById(R.id.timeline_panel);
        assertNotNull(find(timeline, Button.class, "+ KEYFRAME", 0));
        for (int id : new int[]{R.id.btn_add_object, R.id.btn_add_script, R.id.btn_run, R.id.btn_stop, R.id.btn_save, R.id.btn_load}) {
            assertTrue(app.findViewById(id) instanceof Button);
        }
        assertTrue(app.engine.isEditing);
        assertFalse(app.engine.isPlaying);
    }
}
