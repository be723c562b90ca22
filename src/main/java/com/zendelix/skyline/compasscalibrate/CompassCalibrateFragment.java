/*
 * Drives a compass calibration screen whose progress bar tracks an estimated calibration score and
 * closes the activity once the bar is full and the phone is then moved. Compass accuracy comes
 * from CompassProvider, sampled every two seconds into mCurrentAccuracy; each accelerometer event
 * turns that level, plus a bonus that grows with phone movement, into a score via startProgress,
 * which is smoothed into mVisibleAccuracy and drawn against the bar width. Both sources are
 * started in onResume and stopped in onPause, on dismiss and on completion.
 */
package com.zendelix.skyline.compasscalibrate;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zendelix.skyline.R;
import com.zendelix.skyline.misc.CompassProvider;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

import java.util.concurrent.TimeUnit;

public class CompassCalibrateFragment extends Fragment {


    /**
     * Replaced on each resume, since an unsubscribed composite would unsubscribe anything added to
     * it afterwards.
     */
    CompositeSubscription mSubscriptions = null;
    /**
     * Last reading that counted as a movement; later readings are compared against it.
     */
    float[] mPreviousAccelerometerValues = null;
    /**
     * -2 marks that no accuracy has been seen yet; real levels are clamped to at least 0, so they
     * never equal it.
     */
    int mPreviousAccuracy = -2;
    /**
     * Movement bonus: 1 after reaching high accuracy, 0 after reaching a lower level, 0.5 after a
     * drop, plus 0.01 for each counted movement.
     */
    double mPreviousFakedFineAccuracy = 0;
    /**
     * Score shown on the bar; the starting -1 makes the first reading be taken as it is.
     */
    double mVisibleAccuracy = -1;
    /**
     * Buffer reused across events, sized by the first event.
     */
    private float[] mLastGravityValues = null;
    Button mDismissButton;
    ProgressBar mProgressBar;
    // current accuracy from smartphone
    int mCurrentAccuracy = SensorManager.SENSOR_STATUS_NO_CONTACT;

    // Instance of SensorManager
    SensorManager mSensorManager;

    // Accelerometer used to detect movement
    Sensor mSensor;

    // flag for the first reading once the progress bar is full
    boolean start = true;

    // flag to show that movement has been detected.
    boolean motiondetected = false;

    // Fields to compare of the new measured values are different to the old ones.
    float xLast;
    float yLast;

    // Class to listen to the sensor
    SensorEventListener mMovementListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            int sensorType = event.sensor.getType();
            if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                if (mLastGravityValues == null)
                    mLastGravityValues = new float[event.values.length];

                System.arraycopy(event.values, 0, mLastGravityValues, 0, event.values.length);
                double accuracy = startProgress(mLastGravityValues);
                if (getActivity() != null && !getActivity().isFinishing()) {
                    if (Double.isNaN(accuracy))
                        return;

                    // Steps the shown score toward the new one by at most 0.1, then blends in 20%
                    // of the new score. Example: shown 2.0, new 3.0 steps to 2.1, then 0.2*3.0 +
                    // 0.8*2.1 = 2.28.
                    if (accuracy > mVisibleAccuracy)
                        mVisibleAccuracy = Math.min(mVisibleAccuracy + 0.1, accuracy);
                    else if (accuracy < mVisibleAccuracy)
                        mVisibleAccuracy = Math.max(mVisibleAccuracy - 0.1, accuracy);
                    // Negative only on the first reading, where the step from -1 gives -0.9, so
                    // the new score is taken directly.
                    mVisibleAccuracy = (mVisibleAccuracy < 0) ? accuracy : (accuracy * 0.2 + mVisibleAccuracy * 0.8);


                    if (mProgressBar != null) {
                        int maxValue = mProgressBar.getWidth();
                        // leave room above the width for the final fill-up steps
                        int newprogress = maxValue + 30;
                        mProgressBar.setMax(newprogress);
                        // A score of 3.9 or more fills the bar. High accuracy with bonus 1 scores
                        // 3 + (1 - 1/11²) ≈ 3.99, full at once; medium accuracy with no bonus
                        // scores 2.0, about 51% of the width.
                        maxValue = Math.min(maxValue, (int) ((mVisibleAccuracy / 3.9) * maxValue));
                        mProgressBar.setProgress(maxValue);

                        // A zero width means the bar is not laid out yet, so nothing counts as
                        // full then.
                        if (maxValue >= mProgressBar.getWidth() && mProgressBar.getWidth() != 0) {
                            // fire when progressbar is finished

                            final float x = event.values[0];
                            final float y = event.values[1];
                            // The first full reading stores the baseline; later full readings
                            // compare raw x and y against it, and the baseline is not updated
                            // again.
                            if (start) {
                                xLast = x;
                                yLast = y;
                                start = false;
                            } else {
                                float dx = (xLast-x);
                                float dy = (yLast-y);
                                // sqrt(d²/2) is |d|/√2, so motion counts once x or y moves more
                                // than about 2.83 from the baseline; for example dx = 3 gives
                                // about 2.12, above 2.
                                double cal = Math.sqrt((dx * dx) / 2.0f);
                                double cal2 = Math.sqrt((dy * dy) / 2.0f);
                                double threshhold = 2;
                                if ((cal > threshhold) || (cal2 > threshhold)) {
                                    motiondetected = true;
                                }
                            }

                            if (motiondetected) {
                                // fill progress bar by iterating over the num and show it to user.
                                for (int num = 1; num < 30; num++)
                                    mProgressBar.setProgress(maxValue + num);

                                // Stops sensor and accuracy updates before finishing so no further
                                // events reach the finishing activity.
                                unRegisterListeners();
                                getActivity().finish();
                            }
                        }
                    }
                }
            }
        }
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    };

    public static CompassCalibrateFragment newInstance() {
        return new CompassCalibrateFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_compass_calibrate, container, false);

        // get progressbar, set background
        mProgressBar = (ProgressBar)v.findViewById(R.id.progress_bar);
        Drawable pd = ContextCompat.getDrawable(getContext(),R.drawable.progressbarstyle);
        mProgressBar.setProgressDrawable(pd);

        //create dismiss button
        mDismissButton = (Button) v.findViewById(R.id.btn_dismiss);
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // close window / dismiss button click
                unRegisterListeners();
                getActivity().finish();
            }
        });


        mSensorManager = (SensorManager) v.getContext().getSystemService(Context.SENSOR_SERVICE);
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        return v;
    }



    @Override
    public void onResume() {
        super.onResume();
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }

        mSubscriptions = new CompositeSubscription();
        mSubscriptions.add(getAccuracy());

        // Register the listener.
        mSensorManager.registerListener(mMovementListener, mSensor,
                SensorManager.SENSOR_DELAY_FASTEST);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Also runs after a dismiss or completion; repeating the unsubscribe and unregister has no
        // further effect.
        unRegisterListeners();
    }

    private void unRegisterListeners() {
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }

        if (mSensorManager!=null)
            mSensorManager.unregisterListener(mMovementListener);
    }



    /**
     * Sampling passes on only the latest accuracy in each two-second window, so the score can lag
     * the compass by up to that long.
     */
    private Subscription getAccuracy() {
        return CompassProvider.getInstance(getActivity().getApplicationContext())
                .getAccuracyObservable(false)
                .sample(2L, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer accuracy) {
                        mCurrentAccuracy = accuracy;
                    }
                });
    }

    /**
     * Returns the accuracy level (0 to 3) plus 1 - 1/(b*k + 1)², where b is the movement bonus and
     * k is 10 at high accuracy and 2 otherwise, so the added fraction stays below 1. Example:
     * medium accuracy after a drop, b = 0.5, gives 2 + (1 - 1/2²) = 2.75.
     */
    private double startProgress(float[] accelerometerValues) {
        if (accelerometerValues == null) {
            return 0;
        }

        // Deal with change of current sensor accuracy
        if (mPreviousAccelerometerValues == null) {
            // Save current accelerometer values
            mPreviousAccelerometerValues = accelerometerValues.clone();

        } else {

            // Expects at least three axis values, as accelerometer events carry.
            final float x = Math.abs(accelerometerValues[0] - mPreviousAccelerometerValues[0]);
            final float y = Math.abs(accelerometerValues[1] - mPreviousAccelerometerValues[1]);
            final float z = Math.abs(accelerometerValues[2] - mPreviousAccelerometerValues[2]);
            double accelerometerSum = x + y + z;
            // Smaller changes leave the saved reading in place, so each check measures from the
            // last counted movement.
            if (accelerometerSum > 4) {
                mPreviousFakedFineAccuracy += 0.01;

                // Save current accelerometer values
                mPreviousAccelerometerValues = accelerometerValues.clone();
            }
        }

        // The initial NO_CONTACT (-1) and any other negative status are lifted to UNRELIABLE (0).
        int currentAccuracy = Math.max(SensorManager.SENSOR_STATUS_UNRELIABLE, mCurrentAccuracy);

        // Deal with change of current sensor accuracy
        if (mPreviousAccuracy == -2) {
            // Any change to a new level resets the bonus, which also drops the 0.01 steps gathered
            // so far.
            if (currentAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                // Initially got fine sensor accuracy
                mPreviousFakedFineAccuracy = 1;
            } else {
                // Initially got low or medium accuracy
                mPreviousFakedFineAccuracy = 0;
            }
            mPreviousAccuracy = currentAccuracy;

        } else if (currentAccuracy > mPreviousAccuracy) {
            // Got better sensor accuracy
            if (currentAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
                mPreviousFakedFineAccuracy = 1;
            } else {
                mPreviousFakedFineAccuracy = 0;
            }
            mPreviousAccuracy = currentAccuracy;

        } else if (currentAccuracy < mPreviousAccuracy) {
            // Got worse sensor accuracy
            mPreviousFakedFineAccuracy = 0.5;
            mPreviousAccuracy = currentAccuracy;
        }

        return mPreviousAccuracy + (1 - (1 / Math.pow(
                mPreviousFakedFineAccuracy * ((mPreviousAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) ? 10 : 2) + 1,
                2)));
    }
}
