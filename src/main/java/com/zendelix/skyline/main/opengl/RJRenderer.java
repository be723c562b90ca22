package com.zendelix.skyline.main.opengl;

import android.content.Context;
import android.view.MotionEvent;

import org.rajawali3d.renderer.Renderer;
import org.rajawali3d.util.ObjectColorPicker;

/**
 * The skyline view's Rajawali renderer: the scene of marker labels seen through a camera whose
 * field of view follows the zoom, with a colour picker for tapping labels.
 */
public class RJRenderer extends Renderer {

    private ObjectColorPicker mPicker;
    private double mZoom = 1;

    /** Registered with the texture and material managers at once, so labels can be made before the surface exists. */
    public RJRenderer(Context context) {
        super(context, true);
    }

    @Override
    protected void initScene() {
        getPicker().initialize();
    }

    public synchronized ObjectColorPicker getPicker() {
        if (mPicker == null) {
            mPicker = new ObjectColorPicker(this);
        }
        return mPicker;
    }

    /** Zoom factor of the view; 2 halves the field of view. */
    public void setZoom(double zoom) {
        mZoom = zoom;
    }

    /** The camera's field of view in degrees, divided by the zoom. */
    public double getScaledFov() {
        return getCurrentCamera().getFieldOfView() / mZoom;
    }

    @Override
    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
    }
}
