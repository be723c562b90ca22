/*
 * Exposes the magnetic-field sensor's accuracy reports as an RxJava 1 Observable and keeps one
 * provider per process. getInstance holds the instance for the application context and replaces it
 * when a different application context arrives. Each subscription registers its own listener and
 * removes it on unsubscription, so the sensor runs only while someone listens. A device without
 * the sensor gets a single NO_CONTACT value followed by completion.
 */
package com.zendelix.skyline.misc;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import rx.Emitter;
import rx.Observable;

/**
 * The compass (magnetic field sensor) as RxJava streams; the sensor is listened to only while
 * someone subscribes.
 */
public final class CompassProvider {

    private static CompassProvider sInstance;

    private final Context mContext;
    private final SensorManager mSensorManager;

    private CompassProvider(Context context) {
        mContext = context;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public static synchronized CompassProvider getInstance(Context context) {
        Context app = context.getApplicationContext();
        // Comparing against the application context, not the caller's, keeps an Activity from
        // being held by the static field.
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new CompassProvider(app);
        }
        return sInstance;
    }

    /**
     * The compass accuracy (SensorManager.SENSOR_STATUS_*), from every reading and every accuracy
     * change; with {@code changesOnly} a repeated value is left out.
     */
    public Observable<Integer> getAccuracyObservable(Boolean changesOnly) {
        Observable<Integer> accuracy = Observable.create(emitter -> {
            Sensor compass = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (compass == null) {
                emitter.onNext(SensorManager.SENSOR_STATUS_NO_CONTACT);
                emitter.onCompleted();
                return;
            }
            SensorEventListener listener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    emitter.onNext(event.accuracy);
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int value) {
                    emitter.onNext(value);
                }
            };
            // This cancellation is what unregisters the listener when the subscriber goes away;
            // without it the sensor would stay registered.
            emitter.setCancellation(() -> mSensorManager.unregisterListener(listener));
            mSensorManager.registerListener(listener, compass, SensorManager.SENSOR_DELAY_UI);
        }, Emitter.BackpressureMode.LATEST);
        // Boolean.TRUE.equals treats a null changesOnly as false.
        return Boolean.TRUE.equals(changesOnly) ? accuracy.distinctUntilChanged() : accuracy;
    }
}
