/*
 * Lets the user start, pause and stop a track recording and shows its live figures. The fragment
 * binds to TrackRecorderService between onStart and onStop. Once connected, it registers itself as
 * the service's tracking listener. The service then pushes state changes and data bundles, which
 * are written as plain strings into the text fields created in onCreateView. The button handlers
 * forward to the service only while a connection exists. The recorderService and isBound fields
 * carry the connection state between the bind, unbind and connection callbacks.
 */
package com.zendelix.showcase.modules;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.zendelix.datacollector.DataCollector;
import com.zendelix.datacollector.DataCollectorBundle;
import com.zendelix.format.CoordinateFormat;
import com.zendelix.formatting.CoordinateFormatter;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.hohetauern.R;
import com.zendelix.showcase.framework.NavigationRequest;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;

import java.util.List;

/**
 * Implements the collector's tracking listener. Only onStateChanged, onDataUpdated and
 * onTrackingThresholdCrossed change the screen; the signal and location callbacks are empty.
 */
public class DataCollectorFragment extends NavigationRequest implements DataCollector.TrackingListener {

    /**
     * Set in onServiceConnected and cleared on disconnect or unbind. It is null until the
     * connection arrives, so each use is guarded.
     */
    private TrackRecorderService recorderService;
    /**
     * Holds bindService's return value, so unbindService is only called for a binding that was
     * actually made.
     */
    private boolean isBound;

    private TextView isRecordingText;

    private TextView altitudeText;
    private TextView minAltitudeText;
    private TextView maxAltitudeText;
    private TextView currentSpeedText;
    private TextView totalDistanceText;
    private TextView totalAscentText;
    private TextView totalDescentText;
    private TextView maxSpeedText;
    private TextView averageSpeedText;
    private TextView totalAverageSpeedText;
    private TextView minutesPerMeterText;
    private TextView averageMinutesPerMeterText;
    private TextView metersPerMinuteText;
    private TextView averageMetersPerMinuteText;
    private TextView climbRateText;
    private TextView bearingText;
    private TextView accelerationText;

    private TextView recordedTimeText;
    private TextView movedTimeText;
    private TextView pausedTimeText;

    private TextView gpsAccuracyText;
    private TextView gpsSignalStrengthText;
    private TextView isLowSpeedText;

    private TextView locationGeoText;
    private TextView locationDecText;
    private TextView locationUtmText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LayoutHolder layoutHolder = LayoutHolder.inflate(R.layout.fragment_data_collector_module, inflater, container);

        // The toolbar comes first, then the three control buttons, then every read-out field that
        // onDataUpdated fills.
        setupToolbar((Toolbar) layoutHolder.findView((R.id.toolbar)));

        Button startButton = layoutHolder.findView((R.id.start_button));
        startButton.setOnClickListener(this::onStartClick);

        Button pauseButton = layoutHolder.findView((R.id.pause_button));
        pauseButton.setOnClickListener(this::onPauseClick);

        Button stopButton = layoutHolder.findView((R.id.stop_button));
        stopButton.setOnClickListener(this::onStopClick);

        isRecordingText = layoutHolder.findView(R.id.is_recording);
        altitudeText = layoutHolder.findView(R.id.tacho_altitude);
        minAltitudeText = layoutHolder.findView(R.id.tacho_minimum_altitude);
        maxAltitudeText = layoutHolder.findView(R.id.tacho_maximum_altitude);
        currentSpeedText = layoutHolder.findView(R.id.tacho_current_speed);
        totalDistanceText = layoutHolder.findView(R.id.tacho_total_distance);
        totalAscentText = layoutHolder.findView(R.id.tacho_total_ascent);
        totalDescentText = layoutHolder.findView(R.id.tacho_total_descent);
        maxSpeedText = layoutHolder.findView(R.id.tacho_max_speed);
        averageSpeedText = layoutHolder.findView(R.id.tacho_average_speed);
        totalAverageSpeedText = layoutHolder.findView(R.id.tacho_total_average_speed);
        minutesPerMeterText = layoutHolder.findView(R.id.tacho_minutes_per_meter);
        averageMinutesPerMeterText = layoutHolder.findView(R.id.tacho_average_minutes_per_meter);
        metersPerMinuteText = layoutHolder.findView(R.id.tacho_meters_per_minute);
        averageMetersPerMinuteText = layoutHolder.findView(R.id.tacho_average_meters_per_minute);
        climbRateText = layoutHolder.findView(R.id.tacho_climb_rate);
        bearingText = layoutHolder.findView(R.id.tacho_bearing);
        accelerationText = layoutHolder.findView(R.id.tacho_acceleration);

        recordedTimeText = layoutHolder.findView(R.id.tacho_recorded_time);
        movedTimeText = layoutHolder.findView(R.id.tacho_moved_time);
        pausedTimeText = layoutHolder.findView(R.id.tacho_paused_time);
        gpsAccuracyText = layoutHolder.findView(R.id.signal_accuracy);
        gpsSignalStrengthText = layoutHolder.findView(R.id.signal_strength);

        locationGeoText = layoutHolder.findView(R.id.location_geo);
        locationDecText = layoutHolder.findView(R.id.location_dec);
        locationUtmText = layoutHolder.findView(R.id.location_utm);

        isLowSpeedText = layoutHolder.findView(R.id.is_low_speed);

        View fragmentView = layoutHolder.getRootView();
        setupView(fragmentView);
        return fragmentView;
    }

    private void onStartClick(View view) {
        startRecording();
    }

    private void onPauseClick(View view) {
        pauseRecording();
    }

    private void onStopClick(View view) {
        stopRecording();
    }

    @Override
    public void onStateChanged(DataCollector.TrackingState oldState, DataCollector.TrackingState newState) {
        // Shows the service's current recording state by its enum name rather than using the
        // states passed in.
        isRecordingText.setText(recorderService.getRecordingState().name());
    }

    /**
     * Each figure is written unformatted with String.valueOf, apart from the times and the
     * coordinates.
     */
    @Override
    public void onDataUpdated(DataCollectorBundle dataBundle) {
        totalAscentText.setText(String.valueOf(dataBundle.getTotalAscent()));
        totalDescentText.setText(String.valueOf(dataBundle.getTotalDescent()));
        totalDistanceText.setText(String.valueOf(dataBundle.getTotalDistance()));

        minAltitudeText.setText(String.valueOf(dataBundle.getMinAltitude()));
        maxAltitudeText.setText(String.valueOf(dataBundle.getMaxAltitude()));
        altitudeText.setText(String.valueOf(dataBundle.getCurrentAltitude()));

        currentSpeedText.setText(String.valueOf(dataBundle.getCurrentSpeed()));
        maxSpeedText.setText(String.valueOf(dataBundle.getMaxSpeed()));
        averageSpeedText.setText(String.valueOf(dataBundle.getAverageSpeed()));
        totalAverageSpeedText.setText(String.valueOf(dataBundle.getTotalAverageSpeed()));

        minutesPerMeterText.setText(String.valueOf(dataBundle.getMinutesPerMeter()));
        averageMinutesPerMeterText.setText(String.valueOf(dataBundle.getAverageMinutesPerMeter()));
        metersPerMinuteText.setText(String.valueOf(dataBundle.getMetersPerMinute()));
        averageMetersPerMinuteText.setText(String.valueOf(dataBundle.getAverageMetersPerMinute()));

        climbRateText.setText(String.valueOf(dataBundle.getClimbRate()));
        bearingText.setText(String.valueOf(dataBundle.getBearing()));
        accelerationText.setText(String.valueOf(dataBundle.getAcceleration()));

        // Milliseconds become seconds with two decimals in the default locale. For example, 1500
        // ms shows as "1.50".
        recordedTimeText.setText(String.format("%.2f", dataBundle.getTrackedMilliseconds() / 1000f));
        movedTimeText.setText(String.format("%.2f", dataBundle.getMovedMilliseconds() / 1000f));
        pausedTimeText.setText(String.format("%.2f", dataBundle.getPausedMilliseconds() / 1000f));

        gpsAccuracyText.setText(String.valueOf(dataBundle.getGpsAccuracy()));
        gpsSignalStrengthText.setText(String.valueOf(dataBundle.getGpsSignalStrength()));

        // One formatter holds the position. The coordinate type is switched before each
        // formatDefault call, so the same point is shown in geographic, decimal and UTM form.
        CoordinateFormatter coordinateFormatter =
                FormatterFactory.of(requireContext())
                        .createCoordinateFormatter()
                        .setLatLon(dataBundle.getLatitude(), dataBundle.getLongitude());
        locationGeoText.setText(coordinateFormatter.setType(CoordinateFormat.GEOGRAPHIC).formatDefault());
        locationDecText.setText(coordinateFormatter.setType(CoordinateFormat.DECIMAL).formatDefault());
        locationUtmText.setText(coordinateFormatter.setType(CoordinateFormat.UTM).formatDefault());

        isLowSpeedText.setText(String.valueOf(dataBundle.isLowSpeed()));
    }

    @Override
    public void onTrackingThresholdCrossed(boolean isLowSpeed) {
        // Only a short toast reports the threshold crossing; no field changes.
        Toast.makeText(getContext(), "onTrackingThresholdCrossed, isLowSpeed:" + isLowSpeed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onGPSSignalStateChanged(boolean previousSignalAvailable, boolean currentSignalAvailable) {
    }

    @Override
    public void onLocationsUpdated(List<? extends Location> locations) {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding follows the visible lifecycle, so data updates only arrive while the fragment is
        // started.
        bindRecorderService();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindRecorderService();
    }

    private void bindRecorderService() {
        // Without an activity there is no context to start or bind the service, so nothing happens
        // and isBound stays unchanged.
        if (getActivity() == null)
            return;

        Intent intent = new Intent(getActivity(), TrackRecorderService.class);

        // The service is started as well as bound, so it can keep recording after this fragment
        // unbinds. unbindRecorderService stops it only when no recording is running.
        getActivity().startService(intent);
        isBound = getActivity().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called from onStop.
     */
    private void unbindRecorderService() {
        // The listener and service are handled only after onServiceConnected has set
        // recorderService. The binding is released in any case.
        if (recorderService != null && getActivity() != null) {
            recorderService.removeListener(this);

            // An idle service is stopped here, so it does not stay alive without a recording.
            if (!recorderService.isRecording()) {
                getActivity().stopService(new Intent(getActivity(), TrackRecorderService.class));
            }

            recorderService = null;
        }

        if (isBound && getActivity() != null) {
            getActivity().unbindService(serviceConnection);
            isBound = false;
        }
    }

    /**
     * Connects the service to this fragment once binding completes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to the service's own binder type to reach the service instance
            // directly.
            recorderService = ((TrackRecorderService.TrackRecorderBinder) service).getService();
            recorderService.addListener(DataCollectorFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The listener is removed before the reference is cleared, so a lost connection leaves
            // no callback pointing at this fragment.
            if (recorderService != null) {
                recorderService.removeListener(DataCollectorFragment.this);
            }

            recorderService = null;
        }
    };

    /**
     * startRecording, pauseRecording and stopRecording each do nothing until onServiceConnected
     * has supplied the service, so a button pressed before the connection is ignored.
     */
    private void startRecording() {
        if (recorderService != null) {
            recorderService.startRecording();
        }
    }

    private void pauseRecording() {
        if (recorderService != null) {
            recorderService.pauseRecording();
        }
    }

    private void stopRecording() {
        if (recorderService != null) {
            recorderService.stopRecording();
        }
    }
}
