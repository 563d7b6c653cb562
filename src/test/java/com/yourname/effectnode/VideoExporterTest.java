/*
 * Starts an export, feeds it frames one by one and records the progress callbacks, then checks
 * that a second export can be stopped early.
 */
package com.yourname.effectnode;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

// Job 17: video export progress
@RunWith(RobolectricTestRunner.class)
public class VideoExporterTest {

    @Test
    public void progressEveryFiveFramesUntilTheTotal() {
        VideoExporter exporter = new VideoExporter();
        List<Integer> progress = new ArrayList<>();
        exporter.setListener(new VideoExporter.ExportListener() {
            public void onProgress(int current, int total) { progress.add(current); assertEquals(60, total); }
            public void onComplete(String outputPath) {}
            public void onError(String message) { fail(message); }
        });
        // Two seconds at 30 frames per second makes 60 total frames.
        exporter.startExport(640, 360, 2, 30);
        assertEquals(60, exporter.getTotalFrames());
        assertTrue(exporter.isRunning());
        assertTrue(exporter.getOutputPath().contains("Download"));
        assertTrue(exporter.getOutputPath().contains("/EffectNode/effect_"));

        for (int i = 0; i < 59; i++) exporter.incrementFrame();
        // Progress fires every fifth frame, so 59 frames give calls at 5, 10 through 55, eleven in
        // all.
        assertEquals(11, progress.size());
        assertEquals(55, (int) progress.get(10));
        assertTrue(exporter.isRunning());
        // The 60th frame reports the total and ends the run.
        exporter.incrementFrame();
        assertEquals(60, (int) progress.get(11));
        assertFalse(exporter.isRunning());

        exporter.startExport(640, 360, 10, 30);
        // Stopping before any frame sets the stopped flag and clears running.
        exporter.stopExport();
        assertTrue(exporter.isStopped());
        assertFalse(exporter.isRunning());
    }
}
