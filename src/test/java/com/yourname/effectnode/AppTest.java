/*
 * Shared base for Robolectric tests that launches MainActivity fresh before each test and acts as
 * a user would: clicking views, picking entries in the add-object dialog, dispatching touches to
 * the overlay and finding the timeline's code-built controls. Most helpers then advance the paused
 * main looper, so the activity's frame runnable and posted work actually run. Being abstract, it
 * only supplies the setup and helpers for the test classes that extend it.
 */
package com.yourname.effectnode;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

// The app as a user runs it: MainActivity under Robolectric, frames from the main looper
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public abstract class AppTest {
    MainActivity app;

    @Before
    public void launch() {
        // setup() runs create, start and resume, so the frame loop is already posted when a test
        // starts.
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    void frames(long millis) {
        // Advances the main looper clock and runs everything that falls due, so 160 ms runs about
        // ten frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void click(int id) {
        app.findViewById(id).performClick();
        // 16 ms lets one frame run, so the hierarchy list catches up with the click.
        frames(16);
    }

    GameObject add(String type) {
        click(R.id.btn_add_object);
        // The entry is chosen by its index in OBJECT_TYPES, the same index createObject switches
        // on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(MainActivity.OBJECT_TYPES).indexOf(type));
        frames(16);
        // The add selects the new object, so the current selection is the object just made.
        return app.engine.selectedObject;
    }

    // places an object's model, where Run starts it
    void place(GameObject go, float x, float z) {
        go.model.posX = x;
        go.model.posZ = z;
    }

    void touch(int action, float x, float y) {
        // A single-pointer event at (x, y) with no meta state, timed at the current uptime.
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        shadowOf(e).setDevice(InputDeviceBuilder.newBuilder().setId(1).setSources(InputDevice.SOURCE_TOUCHSCREEN)
                .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_TOUCHSCREEN, 0, app.overlay.getWidth(), 0, 0, 0).build());
        // Dispatching goes through the view to the overlay's onTouchEvent, as a real touch would.
        app.overlay.dispatchTouchEvent(e);
    }

    /**
     * While editing, this orbits the camera by (x2 - x1) * 0.5 degrees of yaw.
     */
    void drag(float x1, float y1, float x2, float y2) {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        touch(MotionEvent.ACTION_MOVE, x2, y2);
        touch(MotionEvent.ACTION_UP, x2, y2);
    }

    AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    // the timeline builds its controls in code: find them by text or kind
    <T extends View> T find(ViewGroup group, Class<T> kind, String text, int max) {
        // Depth-first: the first match in child order wins; buttons match by text, seek bars by
        // max.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v instanceof ViewGroup) {
                T found = find((ViewGroup) v, kind, text, max);
                if (found != null) return found;
            } else if (kind.isInstance(v)) {
                if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return kind.cast(v);
                if (v instanceof SeekBar && ((SeekBar) v).getMax() == max) return kind.cast(v);
            }
        }
        return null;
    }

    void timelineButton(String text) {
        find(app.findViewById(R.id.timeline_panel), Button.class, text, 0).performClick();
        frames(16);
    }

    // a user's drag of a timeline bar: time (max 1000) or duration (max 2980)
    void timelineBar(int max, int progress) {
        // Null text means only a seek bar whose max equals the given value can match.
        SeekBar bar = find(app.findViewById(R.id.timeline_panel), SeekBar.class, null, max);
        bar.setProgress(progress);
        // setProgress alone reports fromUser as false, so the listener is also called with true to
        // imitate a drag.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }
}
