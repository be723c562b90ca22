/*
 * Ties the virtual eye's running state to the time the activity is in the foreground: the eye
 * starts in onResume and stops in onPause. The public start, stop and query methods let other code
 * pause the eye in between. The layout is just a frame with a centred spinner, which stays visible
 * until hideLoadingSpinner is called.
 */
package com.zendelix.skyline.main;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.zendelix.core.camera.VirtualEye;

/**
 * The skyline screen: the virtual eye (camera, sensors and 3-D labels) with a spinner shown while it
 * loads. Dialogs over it (the screenshot preview) stop and restart the eye.
 */
public class VEMainActivity extends FragmentActivity {

    private final VirtualEye mVirtualEye = new VirtualEye();
    private ProgressBar mLoadingSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        mLoadingSpinner = new ProgressBar(this);
        root.addView(mLoadingSpinner, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        startVirtualEye();
    }

    @Override
    protected void onPause() {
        // The eye stops before super.onPause, mirroring onResume, where it starts after
        // super.onResume.
        stopVirtualEye();
        super.onPause();
    }

    public void startVirtualEye() {
        mVirtualEye.start();
    }

    public void stopVirtualEye() {
        mVirtualEye.stop();
    }

    public boolean isVirtualEyeRunning() {
        return mVirtualEye.isRunning();
    }

    public void hideLoadingSpinner() {
        // The spinner is null before onCreate has run, so an early call does nothing.
        if (mLoadingSpinner != null) {
            mLoadingSpinner.setVisibility(View.GONE);
        }
    }
}
