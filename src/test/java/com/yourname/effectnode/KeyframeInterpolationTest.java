/*
 * Checks the keyframe rules shared by AnimationData and CameraAnimationData. Keys stay sorted by
 * time, and a key at an existing time replaces the old one. A value holds the first key before it,
 * the last key after it, and is interpolated linearly in between. Applying at currentTime changes
 * only the channels that have keys.
 */
package com.yourname.effectnode;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Keyframe interpolation of model and camera animations
@RunWith(RobolectricTestRunner.class)
public class KeyframeInterpolationTest {

    @Test
    public void modelKeysHoldBeforeAndAfterLerpBetweenReplaceAtSameTime() {
        AnimationData a = new AnimationData("Anim_1");
        a.addKeyframe(a.posXKeys, 2f, 10f);
        // Added second but sorted to index 0.
        a.addKeyframe(a.posXKeys, 1f, 0f);
        assertEquals(1f, a.posXKeys.get(0).time, 0);
        assertEquals(0f, a.getValue(a.posXKeys, 0f), 0);
        // Halfway between (1, 0) and (2, 10).
        assertEquals(5f, a.getValue(a.posXKeys, 1.5f), 1e-5);
        assertEquals(10f, a.getValue(a.posXKeys, 3f), 0);
        a.addKeyframe(a.posXKeys, 2f, 20f);
        assertEquals(2, a.posXKeys.size());
        // After the replacement the key at 2 holds 20; 1.75 is three quarters of the way, 0 + 0.75
        // * 20 = 15.
        assertEquals(15f, a.getValue(a.posXKeys, 1.75f), 1e-5);

        Model3D m = new Model3D("m");
        m.posY = 7;
        a.currentTime = 1.5f;
        a.applyToModel(m);
        // At 1.5 s, midway between 0 and 20.
        assertEquals(10f, m.posX, 1e-5);
        assertEquals(7f, m.posY, 0); // no keys: left alone
    }

    @Test
    public void cameraKeysHoldBeforeAndAfterLerpBetweenReplaceAtSameTime() {
        CameraAnimationData c = new CameraAnimationData();
        c.addKeyframe(c.distanceKeys, 4f, 10f);
        c.addKeyframe(c.distanceKeys, 0f, 6f);
        c.addKeyframe(c.rotYKeys, 0f, 0f);
        c.addKeyframe(c.rotYKeys, 4f, 90f);
        // Same time as the previous key, so 180 replaces 90.
        c.addKeyframe(c.rotYKeys, 4f, 180f);
        assertEquals(2, c.rotYKeys.size());
        assertEquals(6f, c.getValue(c.distanceKeys, -1f), 0);
        assertEquals(10f, c.getValue(c.distanceKeys, 5f), 0);

        SceneRenderer r = new SceneRenderer();
        r.cameraTargetX = 3;
        c.currentTime = 1f;
        c.applyToCamera(r);
        // At t = 1 of 4: distance 6 + (10 - 6) / 4 = 7 and rotY 0 + 180 / 4 = 45.
        assertEquals(7f, r.cameraDistance, 1e-5);
        assertEquals(45f, r.cameraRotY, 1e-4);
        assertEquals(3f, r.cameraTargetX, 0);
    }
}
