/*
 * Tests LayerData's keyframe list and source points, and a Particle's life from birth to death.
 * Keyframes stay sorted by start time. A lookup returns the latest-starting key whose span covers
 * the time, and a zero duration makes a key last without end. Applying a key copies its values
 * onto the layer.
 */
package com.yourname.effectnode;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Job 13: particle layers and their keyframes
@RunWith(RobolectricTestRunner.class)
public class ParticleLayerTest {

    /**
     * colorR is emitRate / 100, so applying a key can be checked on both fields; for example, rate
     * 40 gives 0.4.
     */
    static Keyframe key(float start, float duration, float emitRate) {
        Keyframe k = new Keyframe();
        k.startTime = start;
        k.duration = duration;
        k.emitRate = emitRate;
        k.colorR = emitRate / 100f;
        return k;
    }

    @Test
    public void keyframesSortedActiveOneAppliedToLayer() {
        LayerData layer = new LayerData("fire");
        Keyframe late = key(4, 0, 40), early = key(0, 2, 10), mid = key(1, 0, 20);
        layer.addKeyframe(late);
        layer.addKeyframe(early);
        layer.addKeyframe(mid);
        assertSame(early, layer.keyframes.get(0));
        assertSame(mid, layer.keyframes.get(1));
        assertSame(late, layer.keyframes.get(2));

        assertSame(early, layer.getKeyframeAtTime(0.5f));
        // At 1.5 both early (0 to 2) and mid (from 1) cover the time, and mid starts later.
        assertSame(mid, layer.getKeyframeAtTime(1.5f)); // latest start wins
        assertSame(late, layer.getKeyframeAtTime(9f));  // no duration: open-ended

        layer.applyKeyframe(layer.getKeyframeAtTime(5f));
        assertEquals(40f, layer.emitRate, 0);
        assertEquals(0.4f, layer.colorR, 0);

        // Index 0 is early after sorting; once it is gone, no key has started by 0.5.
        layer.removeKeyframe(0);
        assertNull(layer.getKeyframeAtTime(0.5f));
    }

    @Test
    public void sourcePointsInsideRadiusOrOnItWhenShellOnly() {
        LayerData layer = new LayerData("ring");
        for (int i = 0; i < 200; i++) {
            // The centre is (1, 2, 3) with radius 0.5; every point keeps the centre's y and falls
            // inside the disc in the x-z plane.
            float[] p = layer.randomPointOnCircle(1, 2, 3, 0.5f);
            assertEquals(2f, p[1], 0);
            assertTrue(Math.hypot(p[0] - 1, p[2] - 3) <= 0.5f + 1e-5);
        }
        layer.shellOnly = true;
        for (int i = 0; i < 50; i++) {
            float[] p = layer.randomPointOnCircle(1, 2, 3, 0.5f);
            assertEquals(0.5, Math.hypot(p[0] - 1, p[2] - 3), 1e-5);
        }
    }

    @Test
    public void particleGrowsShrinksFadesAndDies() {
        // The updates add up to 0.05, 0.15, 0.9 and 1.1 s; the asserts put full size and alpha at
        // 0.15 s, half alpha at 0.9 s and death by 1.1 s.
        Particle p = new Particle(0, 0, 0, 0, 2, 0, 1f, 1f, 1f);
        p.update(0.05f);
        assertTrue(p.size < 1f);       // growing
        assertEquals(0.5f, p.alpha, 1e-4); // fading in
        // 0.1 after 0.05 s is a speed of 2 per second.
        assertEquals(0.1f, p.y, 1e-5); // moving towards its target
        p.update(0.1f);
        assertEquals(1f, p.size, 1e-4); // full size at 15%
        assertEquals(1f, p.alpha, 0);
        p.update(0.75f);
        assertTrue(p.size < 0.4f);     // shrinking
        assertEquals(0.5f, p.alpha, 1e-4); // fading out
        assertFalse(p.isDead());
        p.update(0.2f);
        assertTrue(p.isDead());
        assertEquals(0f, p.alpha, 1e-4);
    }
}
