/*
 * Runs CompassCalibrateFragment inside a plain FragmentActivity with a fake magnetic sensor and a
 * fake accelerometer. setUp replaces RxJava's computation scheduler with a TestScheduler before
 * the fragment is added, and tearDown restores it, so the 2 s compass sampling only advances when
 * a test moves the clock. compass() sends one reading with a given accuracy, advances the clock by
 * one period and idles the main looper so the bar updates. accelerometer() sends a reading with x
 * and y tilt and gravity on z, and the tests watch whether the screen closes.
 */
package com.zendelix.skyline.compasscalibrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.zendelix.skyline.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;

/**
 * The skyline's compass calibration screen fills its bar from the compass accuracy (sampled every 2 s) and the
 * accelerometer, and closes once the bar is full and the phone moves.
 */
@RunWith(RobolectricTestRunner.class)
public class CompassCalibrateFragmentTest {

    /**
     * Virtual time. Work scheduled on the computation scheduler only runs when advanceTimeBy moves
     * this clock.
     */
    private final TestScheduler mClock = new TestScheduler();
    private SensorManager mSensors;
    private Sensor mCompass;
    private Sensor mAccelerometer;
    private FragmentActivity mActivity;

    @Before
    public void setUp() {
        // Must run before the fragment is added below, so that any computation-scheduler work it
        // schedules lands on the test clock.
        RxJavaHooks.setOnComputationScheduler(scheduler -> mClock);
        mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mSensors = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
        mCompass = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Both sensors are added to the SensorManager before the fragment is added and started.
        shadowOf(mSensors).addSensor(mCompass);
        shadowOf(mSensors).addSensor(mAccelerometer);
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CompassCalibrateFragment.newInstance()).commitNow();
        // Lets the commit's lifecycle and view work settle before a test runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
    }

    private void compass(int accuracy) {
        shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mCompass)
                .setValues(new float[] {20, 0, -40}).setAccuracy(accuracy).build(), mCompass);
        // Two seconds is one sampling period, so exactly one accuracy sample is taken after the
        // event.
        mClock.advanceTimeBy(2, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void accelerometer(float x, float y) {
        // z stays at 9.8, which is gravity. Only x and y change between calls, and that change is
        // what counts as movement.
        shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(mAccelerometer)
                .setValues(new float[] {x, y, 9.8f}).build(), mAccelerometer);
    }

    @Test
    public void accurateCompassFillsTheBarAndAMoveClosesTheScreen() {
        ProgressBar bar = mActivity.findViewById(R.id.progress_bar);
        compass(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);

        accelerometer(0, 0);
        // A full bar shows progress equal to the bar's width in pixels. The width is checked to be
        // non-zero so that equality is not met trivially by 0 == 0.
        assertTrue(bar.getWidth() > 0);
        assertEquals(bar.getWidth(), bar.getProgress());
        assertFalse(mActivity.isFinishing());

        // A 0.5 step in x is too small to close the screen, while the 4.5 step below closes it.
        accelerometer(0.5f, 0);
        assertFalse(mActivity.isFinishing());
        accelerometer(4.5f, 0);
        assertTrue(mActivity.isFinishing());
        // Closing unregisters every sensor listener.
        assertTrue(shadowOf(mSensors).getListeners().isEmpty());
    }

    @Test
    public void unreliableCompassFillsOnlyPartOfTheBarAndMovingDoesNotClose() {
        ProgressBar bar = mActivity.findViewById(R.id.progress_bar);
        compass(SensorManager.SENSOR_STATUS_UNRELIABLE);

        // Twenty readings that alternate x between 0 and 6, each a large move. Even so, with an
        // unreliable compass the bar stays under a third of its width and nothing closes.
        for (int i = 0; i < 20; i++) {
            accelerometer(i % 2 == 0 ? 0 : 6, 0);
        }
        assertTrue(bar.getProgress() < bar.getWidth() / 3);
        assertFalse(mActivity.isFinishing());

        // The dismiss button closes the screen whatever the calibration state.
        mActivity.findViewById(R.id.btn_dismiss).performClick();
        assertTrue(mActivity.isFinishing());
    }
}
