/*
 * Builds PerspectiveLabel objects with a real RJRenderer. Rajawali's Capabilities is shadowed so
 * that no GPU query is made. Each label is made from a VEBaseMarkerViewModel with a 400x100 bitmap
 * and coordinate (90, 0, 12000). The tests check where the label lands in the scene, which
 * children it has, that its plane's material holds the label's texture, and that removing it takes
 * it out of the scene. The debug flag adds a child, and a TransparencyAnimation3D drives the
 * texture's influence. DebugSettings is a singleton, so tearDown puts the flag back.
 */
package com.zendelix.skyline.main.opengl.labels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.zendelix.skyline.debugsettings.DebugSettings;
import com.zendelix.skyline.main.opengl.RJRenderer;
import com.zendelix.skyline.main.viewmodels.VEBaseMarkerViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.rajawali3d.util.Capabilities;

/**
 * The skyline's 3-D labels: a marker becomes a billboard label in the scene, placed in the marker's direction, showing
 * its bitmap, and fades through its texture's influence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "org.rajawali3d.util", shadows = PerspectiveLabelTest.NoGpuCapabilities.class)
public class PerspectiveLabelTest {

    /** No GPU to ask here: a GPU's usual eight texture units. */
    @Implements(Capabilities.class)
    public static class NoGpuCapabilities {
        /**
         * Skips the real capability query, which would need a GL context.
         */
        @Implementation
        protected void initialize() {
        }

        @Implementation
        protected int getMaxTextureImageUnits() {
            return 8;
        }
    }

    @After
    public void tearDown() {
        // DebugSettings.getInstance() is shared across tests, so the flag set in
        // debugSettingShowsTheAnchor must not reach later tests.
        DebugSettings.getInstance().setVEShowLabelPos(false);
    }

    private static VEBaseMarkerViewModel peakInTheEast() {
        VEBaseMarkerViewModel model = new VEBaseMarkerViewModel("Großglockner", 12000,
                new VEBaseMarkerViewModel.SphericalCoordinate(90, 0, 12000), VEBaseMarkerViewModel.ALIGN_CENTER,
                VEBaseMarkerViewModel.ALIGN_CENTER, 0);
        // The marker's bitmap is 400x100, a 4:1 ratio. The plane offsets asserted below, 0.5 and
        // 0.125, are in the same 4:1 ratio.
        model.setViewBitmap(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888), 400);
        return model;
    }

    @Test
    public void markerBecomesALabelInItsDirectionShowingItsBitmap() {
        RJRenderer renderer = new RJRenderer(RuntimeEnvironment.getApplication());
        PerspectiveLabel label = new PerspectiveLabel(renderer, peakInTheEast());
        label.addToScene(renderer.getCurrentScene());

        // The label lies on the positive x axis, with y and z at zero.
        assertTrue(label.getX() > 0);
        assertEquals(0, label.getY(), 1e-9);
        assertEquals(0, label.getZ(), 1e-9);
        // Without the debug flag the plane is the only child. debugSettingShowsTheAnchor sees a
        // second child.
        assertEquals(1, label.getNumChildren());
        assertTrue(label.plane.getMaterial().getTextureList().contains(label.texture));
        assertEquals(0.5, label.plane.getX(), 1e-9);
        assertEquals(0.125, label.plane.getZ(), 1e-9);

        label.remove();
        // Checks a copy of the scene's children, so the check cannot disturb the scene itself.
        assertFalse(renderer.getCurrentScene().getChildrenCopy().contains(label));
    }

    @Test
    public void debugSettingShowsTheAnchor() {
        DebugSettings.getInstance().setVEShowLabelPos(true);
        PerspectiveLabel label = new PerspectiveLabel(new RJRenderer(RuntimeEnvironment.getApplication()), peakInTheEast());
        assertEquals(2, label.getNumChildren());
    }

    @Test
    public void fadeBlendsTheTextureInfluence() {
        PerspectiveLabel label = new PerspectiveLabel(new RJRenderer(RuntimeEnvironment.getApplication()), peakInTheEast());
        // Fades the label's texture from influence 0 to 1 over 1000 ms.
        TransparencyAnimation3D fade = new TransparencyAnimation3D(label.texture, 0f, 1f);
        fade.setDurationMilliseconds(1000);
        fade.setTransformable3D(label);
        fade.play();
        // An update of 0.25 leaves the influence a quarter of the way from 0 to 1, at 0.25.
        fade.update(0.25);
        assertEquals(0.25f, label.texture.getInfluence(), 1e-6f);
    }
}
