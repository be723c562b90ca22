package com.zendelix.core.camera;

/**
 * STAND-IN for the skyline library's "virtual eye" (the library can't be had here): the host of the
 * camera preview, the orientation sensors and the 3-D renderer behind the skyline view. Here it only
 * keeps whether it runs.
 */
public class VirtualEye {

    private boolean mRunning;

    public void start() {
        mRunning = true;
    }

    public void stop() {
        mRunning = false;
    }

    public boolean isRunning() {
        return mRunning;
    }
}
