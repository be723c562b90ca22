/*
 * Hosts a Mapbox MapView and exposes it through the inner MapInteraction, which wraps the
 * MapboxMap with camera, marker, tracking and offline helpers. reloadMap builds a fresh map view
 * whenever the view model publishes a map selector. onMapReady then creates the MapInteraction,
 * and work queued through onMapInteractionReady runs once the map view, MapInteraction and map
 * content all exist. Location fixes come from one of three shared location LiveData sources,
 * picked by tracking mode and visibility, or from an external LocationSource, and are pushed into
 * the Mapbox location component. Camera, click and gesture events become MapInteractionListener
 * calls, and padding, tracking mode and initial boxes are kept in the saved-instance Bundle.
 */
package com.zendelix.showcase.map;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.StandardScaleGestureDetector;
import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.constants.MapboxConstants;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.CompassEngine;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions;
import com.mapbox.mapboxsdk.location.LocationComponentOptions;
import com.mapbox.mapboxsdk.location.OnCameraTrackingChangedListener;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Projection;
import com.zendelix.formatting.FormatterFactory;
import com.zendelix.framework.PermissionUtils;
import com.zendelix.framework.display.DisplayUtils;
import com.zendelix.framework.views.LayoutHolder;
import com.zendelix.geocode.LocationRequests;
import com.zendelix.hohetauern.R;
import com.zendelix.location.SteadyLocationLiveData;
import com.zendelix.location.HighAccuracyLocationLiveData;
import com.zendelix.location.PowerAwareLocationLiveData;
import com.zendelix.sdk.ProjectModuleX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.project.map.AttributionEntry;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.search.CoordinateSuggestion;
import com.zendelix.sdk.objects.search.LocationSuggestion;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.Pair;
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper;
import com.zendelix.showcase.DeveloperSettings;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.ProjectSettings;
import com.zendelix.showcase.access.OfflineAccess;
import com.zendelix.showcase.user.UserFeatureGate;
import com.zendelix.showcase.user.OaxFragment;
import com.zendelix.showcase.livecontent.FeedItem;
import com.zendelix.showcase.livecontent.OfflineMapsContent;
import com.zendelix.showcase.viewmodel.MapViewModel;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.DeviceUtils;
import com.zendelix.showcase.framework.FragmentSwitchListener;
import com.zendelix.showcase.framework.animation.PaddingAnimator;
import com.zendelix.showcase.framework.dialog.AlertDialogFragment;
import com.zendelix.showcase.framework.membership.GeoConversionsKt;
import com.zendelix.showcase.framework.membership.ViewUtilsKt;
import com.zendelix.showcase.framework.types.ClickType;
import com.zendelix.showcase.geo.BoundsConverter;
import com.zendelix.showcase.geo.GeoUtils;
import com.zendelix.showcase.map.data.BoundingBoxes;
import com.zendelix.showcase.map.icon.MapContent;
import com.zendelix.showcase.map.data.MapDataHandler;
import com.zendelix.showcase.map.icon.MarkerFactory;
import com.zendelix.showcase.map.data.PaddedBoundsCameraUpdate;
import com.zendelix.showcase.map.data.QueryResult;
import com.zendelix.showcase.map.layers.MapLayerStore;
import com.zendelix.showcase.map.layers.MapSelector;
import com.zendelix.showcase.map.layers.SelectedMap;
import com.zendelix.showcase.modules.WebViewModule;
import com.zendelix.showcase.offline.OfflineModeSettings;
import com.zendelix.showcase.splash.SplashScreenReceiver;
import com.zendelix.showcase.wear.TileSnapshotHandler;
import com.zendelix.format.FormattedText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Fragment showing a {@link MapView}.
 */
public class MapBoxFragment extends OaxFragment implements Observer<Location>,
        OnCameraTrackingChangedListener, OnMapReadyCallback, AlertDialogFragment.OnButtonClickListener
{
    /**
     * Tag for the attribution dialog; onItemClicked compares the clicked dialog's tag with it
     * before opening a link, so other dialogs reaching the same callback are ignored.
     */
    private static final String DIALOG_TAG_MAP_COPYRIGHT = "map_copyright_dialog_fragment";

    /**
     * Argument key read in onCreate; a missing arguments Bundle or a missing key both count as
     * interactive.
     */
    private static final String ARG_INTERACTIVE = "interactive";

    /**
     * This key and the ones below name the values written in onSaveInstanceState and read back in
     * onCreate; renaming one loses that value across the next recreation.
     */
    private static final String STATE_MAP_USER_VISIBLE_HINT = "state_map_user_visible_hint";

    private static final String STATE_PADDING_START = "state_padding_start";

    private static final String STATE_PADDING_TOP = "state_padding_top";

    private static final String STATE_PADDING_END = "state_padding_end";

    private static final String STATE_PADDING_BOTTOM = "state_padding_bottom";

    private static final String STATE_INITIAL_VISIBLE_BBOX = "state_initial_visible_bbox";

    private static final String STATE_INITIAL_ZOOMED_BBOX = "state_initial_zoomed_bbox";

    /**
     * Holds the MapTrackingMode, written with putSerializable and cast back to MapTrackingMode in
     * onCreate.
     */
    private static final String STATE_COMPASS_TRACKING = "tracking_mode";

    private static final String STATE_OFFLINE_MODE = "save_offline_mode";

    private static final String STATE_SHOW_MAP_SCALE = "show_map_scale_view";

    /**
     * Marker id of the one transparent marker that carries a snippet's info window. showInfoWindow
     * replaces it, and the click and info-window handlers compare marker ids with it to tell
     * snippet windows from ordinary markers.
     */
    private static final String INFO_WINDOW_DUMMY_MARKER_TAG = "info_window_dummy_marker";

    /**
     * Callback for finishing camera operations.
     */
    public interface FinishCallback
    {
        /**
         * @param mapInteraction the {@link MapInteraction}
         * @param completed      if the operation is complete (true) or was canceled (false)
         */
        void onFinish(MapInteraction mapInteraction, boolean completed);
    }

    /**
     * Map object destined for the outside world.
     */
    public class MapInteraction
    {
        /**
         * The map this wrapper acts on. It is final, so a rebuilt map view gets a new
         * MapInteraction from onMapReady instead of updating this one.
         */
        private final MapboxMap mapboxMap;

        private MapInteraction(MapboxMap mapboxMap) { this.mapboxMap = mapboxMap; }

        /**
         * Adapts a FinishCallback to Mapbox's CancelableCallback, returning null when there is
         * none so the camera call runs without a callback. Both branches hand the callback a new
         * MapInteraction over the same map, and report nothing once the fragment is detached or
         * being removed, so callers need not guard against a fragment that is going away.
         */
        private MapboxMap.CancelableCallback applyState(final FinishCallback callback)
        {
            if (callback == null) {
                return null;
            }

            return new MapboxMap.CancelableCallback()
            {
                @Override
                public void onFinish()
                {
                    if (!isDetached() && !isRemoving() && mapboxMap != null) {
                        callback.onFinish(new MapInteraction(mapboxMap), true);
                    }
                }

                @Override
                public void onCancel()
                {
                    // A cancel reports completed = false; the callbacks in this class, such as
                    // applyLocation, onZoomFinished and applyTrackingMode, ignore the flag and act
                    // the same either way.
                    if (!isDetached() && !isRemoving() && mapboxMap != null) {
                        callback.onFinish(new MapInteraction(mapboxMap), false);
                    }
                }
            };
        }

        /**
         * Zoom to project extent on initial load
         */
        private void zoomToProjectBounds()
        {
            // Without a project bounding box nothing changes: the camera target stays
            // unconstrained and the minimum zoom stays as it was.
            BoundingBox boundingBox = getProjectBoundingBox();
            if (boundingBox != null) {
                LatLngBounds latLngBounds = new LatLngBounds.Builder()
                        .include(GeoConversionsKt.toLatLng(boundingBox.getNorthEast()))
                        .include(GeoConversionsKt.toLatLng(boundingBox.getSouthWest()))
                        .build();

                // The camera that would fit the whole project box with no screen padding; its zoom
                // is the level at which the project just fits the view.
                CameraPosition cameraPosition = mapboxMap.getCameraForLatLngBounds(latLngBounds,
                        new int[] { 0, 0, 0, 0 });

                if (cameraPosition != null) {
                    // zoom out one step
                    double zoom = cameraPosition.zoom;
                    // One level below that fit, but not below getMinZoomLevel: a fit at zoom 9.4
                    // sets a minimum of 8.4, while a fit at 7.5 in a build whose minimum is 7
                    // gives 7. It goes through setZoomRange so the page options can still narrow
                    // it.
                    setZoomRange(mapboxMap, Math.max(zoom - 1.0, getMinZoomLevel()), null);
                }

                // add the map padding (converted to meters) around the edges
                double metersPerPixel = mapboxMap.getProjection().getMetersPerPixelAtLatitude(mapboxMap.getCameraPosition().target.getLatitude());
                // Converts the four screen paddings to meters at the camera's current target
                // latitude, so the allowed area grows by what the overlaid UI covers. For example
                // 100 px of bottom padding at 4.5 m/px becomes 450 m.
                long startPadding = Math.round(paddingStart * metersPerPixel);
                long topPadding = Math.round(paddingTop * metersPerPixel);
                long endPadding = Math.round(paddingEnd * metersPerPixel);
                long bottomPadding = Math.round(metersPerPixel * paddingBottom);
                // The array order is start, top, end, bottom, matching the padding fields; if the
                // builder yields null the unpadded box is kept.
                BoundingBox paddedBox = boundingBox.newBuilder()
                        .padding(new long[] { startPadding, topPadding, endPadding, bottomPadding })
                        .build();
                if (paddedBox != null) {
                    boundingBox = paddedBox;
                }

                // Limits the camera target to the padded project box, so panning cannot move the
                // map centre outside the project region plus the padding margin.
                mapboxMap.setLatLngBoundsForCameraTarget(new LatLngBounds.Builder()
                        .include(GeoConversionsKt.toLatLng(boundingBox.getNorthEast()))
                        .include(GeoConversionsKt.toLatLng(boundingBox.getSouthWest()))
                        .build());
            }
        }

        /**
         * Add a marker with the given marker Id.
         *
         * @param markerId the marker Id
         * @param options  the {@link MarkerOptions}
         * @return the added marker, might be null
         */
        public Marker addMarker(String markerId,
                MarkerOptions options)
        {
            // Delegates with no snippet id; in this class only the info-window marker stores one.
            return addMarker(markerId, null, options);
        }

        public Marker addMarker(String markerId,
                String snippetId,
                MarkerOptions options)
        {
            // A null id or an id already in markers adds nothing and returns null, so an id must
            // be removed before it can be reused, as showInfoWindow does. The entry keeps the
            // Mapbox marker together with its snippet id, which getSnippetId reads later.
            if (markerId != null && !markers.containsKey(markerId)) {
                Marker marker = mapboxMap.addMarker(options);
                markers.put(markerId, new Pair<>(marker, snippetId));

                return marker;
            }

            return null;
        }

        /**
         * Find the {@link Marker} with the given marker Id.
         *
         * @param markerId the marker Id
         * @return the {@link Marker}, might be null
         */
        public Marker getMarker(String markerId)
        {
            // An unknown id gives null.
            final Pair<Marker, String> pair = markers.get(markerId);
            return pair != null ? pair.first : null;
        }

        public Marker removeMarker(String markerId)
        {
            // The entry leaves markers first, then the stored marker leaves the map if it is
            // non-null; an unknown id returns null and leaves the map as it is.
            final Pair<Marker, String> pair = markers.remove(markerId);
            if (pair != null) {
                final Marker marker = pair.first;
                if (marker != null) {
                    mapboxMap.removeMarker(marker);
                }
                return marker;
            }

            return null;
        }

        private String getMarkerId(final Marker marker)
        {
            if (marker == null) {
                return null;
            }

            // Reverse lookup: scans every entry comparing Mapbox marker ids, because markers is
            // keyed by the caller's id rather than by marker, so the cost grows with the number of
            // markers. A null or unregistered marker gives null.
            for (final Map.Entry<String, Pair<Marker, String>> entry : markers.entrySet()) {
                final Marker entryMarker = (entry.getValue() != null) ? entry.getValue().first : null;
                if (entryMarker != null && entryMarker.getId() == marker.getId()) {
                    return entry.getKey();
                }
            }
            return null;
        }

        private String getSnippetId(String markerId)
        {
            // Null for a null id, an unknown id, or a marker that was added without a snippet id.
            if (markerId == null) {
                return null;
            }

            final Pair<Marker, String> pair = markers.get(markerId);
            return pair != null ? pair.second : null;
        }

        /**
         * Apply the initial camera position.
         */
        public void moveToInitialCamera()
        {
            // Moves without animation to whatever getInitialCameraPosition picks: last location,
            // stored camera, project centre or the fixed fallback.
            moveCamera(getInitialCameraPosition(), null);
        }

        /**
         * Apply the given camera position.
         */
        public void moveCamera(final CameraPosition position)
        {
            moveCamera(position, null);
        }

        public void moveCamera(final CameraPosition position,
                final FinishCallback callback)
        {
            // A null position is ignored and the callback never fires. Padding is replaced via
            // withPadding, and the scale view's meters per pixel is refreshed right after the move
            // from the projection under the scale view.
            if (position == null) {
                return;
            }

            mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(withPadding(position)), applyState(callback));
            scaleView.setMetersPerPixel(getScaleMetersPerPixel(mapboxMap.getProjection()));
        }

        /**
         * Animate to the given camera position.
         */
        public void animateCamera(final CameraPosition position)
        {
            animateCamera(position, null);
        }

        public void animateCamera(final CameraPosition position,
                final FinishCallback callback)
        {
            if (position == null) {
                return;
            }

            // Same as moveCamera but animated over 700 ms; the scale view is left to the camera
            // move listener in onCameraMove.
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(withPadding(position)), 700, applyState(callback));
        }

        private CameraPosition withPadding(final CameraPosition position)
        {
            // Copies the position and overwrites its padding with the fragment's four paddings, so
            // padding in the input is replaced, not added to.
            return new CameraPosition.Builder(position)
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .build();
        }

        /**
         * Get the current tracking mode for the user
         */
        public MapTrackingMode getTrackingMode()
        {
            return trackingMode;
        }

        /**
         * Update the tracking mode.
         *
         * @param trackingMode the {@link MapTrackingMode}
         */
        public void setTrackingMode(MapTrackingMode trackingMode)
        {
            setTrackingMode(trackingMode, true);
        }

        /**
         * Set the location tracking mode.
         *
         * @param mode             the {@link MapTrackingMode}
         * @param onlyIfNotCurrent only if given {@link MapTrackingMode} is not currently applied;
         *                         if false then re-run the same mode
         */
        private void setTrackingMode(MapTrackingMode mode, boolean onlyIfNotCurrent)
        {
            // Without a context nothing changes, not even the stored mode.
            if (getContext() == null) {
                return;
            }

            // The public overload passes true, so asking for the current mode does nothing;
            // setupLocationComponent passes false to run the current mode again on a newly created
            // component.
            if (onlyIfNotCurrent && mode == trackingMode) {
                return;
            }
            // The previous mode is kept to detect the switch from NONE to a tracking mode below,
            // which zooms in on the user.
            MapTrackingMode oldMode = MapBoxFragment.this.trackingMode;

            MapBoxFragment.this.trackingMode = mode;
            // While the listener is off, neither onCameraTrackingDismissed nor
            // onCameraTrackingChanged runs. In the animated branch below it stays off until the
            // zoom animation ends, so onCameraTrackingDismissed cannot reset the mode to NONE
            // during that animation.
            if (MapBoxFragment.this.locationComponent != null) {
                MapBoxFragment.this.locationComponent.removeOnCameraTrackingChangedListener(MapBoxFragment.this);
            }

            // render mode and camera mode values of the location component
            int renderMode = 8;
            // renderMode starts at 8; the follow cases set it to 4 except FOLLOW_WITH_HEADING,
            // which keeps 8, and the default case first copies the 8 into cameraMode.
            int cameraMode;

            switch (mode) {
                case FOLLOW:
                    // getViewLifecycleOwner needs the fragment's view, so this method must run
                    // between onCreateView and onDestroyView; the subscription ends when the view
                    // is destroyed. The three follow modes each observe the high-accuracy source,
                    // drop the other two, and differ only in camera mode (24, 32, 34) and render
                    // mode.
                    HighAccuracyLocationLiveData.Companion.getInstance(getContext())
                            .observe(getViewLifecycleOwner(), MapBoxFragment.this);
                    SteadyLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    PowerAwareLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    cameraMode = 24;
                    setKeepScreenOn(true);
                    renderMode = 4;
                    break;
                case FOLLOW_WITH_BEARING:
                    HighAccuracyLocationLiveData.Companion.getInstance(getContext())
                            .observe(getViewLifecycleOwner(), MapBoxFragment.this);
                    SteadyLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    PowerAwareLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    cameraMode = 32;
                    setKeepScreenOn(true);
                    renderMode = 4;
                    break;
                case FOLLOW_WITH_HEADING:
                    HighAccuracyLocationLiveData.Companion.getInstance(getContext())
                            .observe(getViewLifecycleOwner(), MapBoxFragment.this);
                    SteadyLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    PowerAwareLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    cameraMode = 34;
                    setKeepScreenOn(true);
                    break;
                // Any other mode, NONE included, drops high-accuracy updates and clears
                // keep-screen-on. A visible map observes the steady source and a hidden one the
                // power-aware source, dropping the other of the pair, so exactly one of the three
                // shared sources feeds this fragment.
                default:
                    HighAccuracyLocationLiveData.Companion.getInstance(getContext())
                            .removeObserver(MapBoxFragment.this);
                    if (userVisibleHint) {
                        SteadyLocationLiveData.Companion.getInstance(getContext())
                                .observe(getViewLifecycleOwner(), MapBoxFragment.this);
                        PowerAwareLocationLiveData.Companion.getInstance(getContext())
                                .removeObserver(MapBoxFragment.this);
                    } else {
                        PowerAwareLocationLiveData.Companion.getInstance(requireContext())
                                .observe(getViewLifecycleOwner(), MapBoxFragment.this);
                        SteadyLocationLiveData.Companion.getInstance(getContext())
                                .removeObserver(MapBoxFragment.this);
                    }
                    setKeepScreenOn(false);
                    // cameraMode becomes 8, which updateLocationPadding treats as the mode without
                    // tracking, and the render mode becomes 4.
                    cameraMode = renderMode;
                    renderMode = 4;
                    break;
            }

            // An external location source, while set, also feeds updateLocation. The same observer
            // is used on each mode change, so it is added only once.
            if (locationSource != null) {
                LiveData<Location> locationData = locationSource.getLocationData();
                locationData.observe(getViewLifecycleOwner(), locationSourceObserver);
            }

            // The render mode is set only when it differs from the component's current one.
            if (locationComponent != null && locationComponent.getRenderMode() != renderMode) {
                locationComponent.setRenderMode(renderMode);
            }

            // Zoom to the current location when tracking gets enabled
            Location location = PermissionUtils.getLastLocation(requireContext());
            // Zooms in only on the switch from NONE to a tracking mode, with a known fix inside
            // the map bounds and an active component; every other case takes the else branch at
            // the end.
            if (location != null && oldMode == MapTrackingMode.NONE && trackingMode != MapTrackingMode.NONE &&
                    !GeoUtils.isOutsideMapBounds(getContext(), GeoConversionsKt.toApiLocation(location))
                    && locationComponent != null) {

                // The camera never zooms out here: at zoom 12 safeZoom is 15 and the camera
                // animates to the fix, while at zoom 16 safeZoom equals the current zoom and no
                // animation runs.
                final double safeZoom = Math.max(mapboxMap.getCameraPosition().zoom,
                        15.0);
                if (safeZoom != mapboxMap.getCameraPosition().zoom) {
                    // The camera mode is applied in the animation's FinishCallback, after the
                    // camera has reached the fix; bearing and tilt are kept from the current
                    // camera.
                    final int finalCameraMode = cameraMode;
                    animateCamera(new CameraPosition.Builder()
                                    .zoom(safeZoom)
                                    .target(GeoConversionsKt.toLatLng(location))
                                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                                    .bearing(mapboxMap.getCameraPosition().bearing)
                                    .tilt(mapboxMap.getCameraPosition().tilt)
                                    .build(),
                            (interaction, completed) -> applyLocation(location, finalCameraMode, interaction, completed));
                } else {
                    if (locationComponent != null) {
                        locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                    }
                    onLocationChanged(location);
                    if (locationComponent != null &&
                            locationComponent.getCameraMode() != cameraMode) {
                        locationComponent.setCameraMode(cameraMode);
                    }
                }
            } else {
                // Without an animation the listener is restored, the last known fix is pushed and
                // the camera mode set right away. The fix may be null, and a null fix changes
                // nothing in updateLocation.
                if (locationComponent != null) {
                    locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                }
                onLocationChanged(location);
                if (locationComponent != null &&
                        locationComponent.getCameraMode() != cameraMode) {
                    locationComponent.setCameraMode(cameraMode);
                }
            }

            // Inform listeners
            if (mapListener != null) {
                // Listeners hear of the new mode even when no location component exists yet.
                mapListener.onTrackingModeChanged(MapBoxFragment.this, trackingMode);
            }
        }

        /**
         * Target of locationSourceObserver: pushes an external source's fix straight into
         * updateLocation, skipping onLocationChanged's check for an active external source.
         */
        private static void applyLocation(final MapBoxFragment fragment, final Location location)
        {
            fragment.updateLocation(location);
        }

        /**
         * FinishCallback target of the zoom-in branch. It ignores completed, so the tracking
         * listener and camera mode are restored whether the animation finished or was cancelled.
         */
        private void applyLocation(
                final Location location, final int cameraMode,
                final MapInteraction mapInteraction, final boolean completed)
        {
            if (locationComponent != null) {
                locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
            }
            onLocationChanged(location);
            if (locationComponent != null &&
                    locationComponent.getCameraMode() != cameraMode) {
                locationComponent.setCameraMode(cameraMode);
            }
        }

        /**
         * Adds the keep-screen-on window flag only when asked and the tracking preference allows
         * it (default true); any other call clears it. With no activity window or context the flag
         * is left untouched.
         */
        private void setKeepScreenOn(boolean add)
        {
            Window window = (getActivity() != null)
                    ? getActivity().getWindow() : null;

            if (window != null && getContext() != null) {
                final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                boolean keepScreenOn = sp.getBoolean(getContext().getString(R.string.preference_key_app_tracking_and_gps_keep_screen_on), true);

                if (add && keepScreenOn) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        }

        /**
         * Remove all {@link Marker}s and their snippets from the map.
         */
        public void clear()
        {
            // Removes the map's annotations and forgets every marker id, so getMarker returns null
            // for all of them afterwards. If content is loaded, a cleared copy of its snapshot is
            // applied under a tag naming this caller and the view model refreshes the map.
            mapboxMap.clear();

            markers.clear();

            if (mapDataLoader != null) {
                mapDataLoader.getSnapshot().cleared().apply(getContext(), "MapBoxFragment#MapInteraction#clear()");

                viewModel.refreshMap();
            }
        }

        /**
         * Mark a snippet on the map with an info window.
         *
         * @param snippet the {@link OoiSnippet} to mark
         */
        public void showInfoWindow(final OoiSnippet snippet)
        {
            // Without a context nothing happens, not even closing the current info window.
            Context context = getContext();
            if (context == null) {
                return;
            }

            // Closing first keeps at most one info window open.
            closeInfoWindows();

            if (snippet != null && snippet.getPoint() != null) {
                // Transparent marker icon that carries the info window of the snippet
                int height = MarkerFactory.getInfoWindowHeight(context, snippet);
                Bitmap transparentBitmap = Bitmap.createBitmap(
                        DisplayUtils.dpToPxInt(context, 20.0F),
                        height,
                        Bitmap.Config.ALPHA_8);

                // The old dummy marker must go first because addMarker refuses an id that is still
                // registered.
                removeMarker(INFO_WINDOW_DUMMY_MARKER_TAG);

                Marker marker = addMarker(
                        INFO_WINDOW_DUMMY_MARKER_TAG,
                        snippet.getId(),
                        new MarkerOptions()
                                .position(new LatLng(snippet.getPoint().getLatitude(), snippet.getPoint().getLongitude()))
                                .icon(IconFactory.getInstance(context)
                                        .fromBitmap(transparentBitmap))
                                .title(snippet.getTitle()));
                // Selecting the marker opens its info window, whose view comes from getInfoWindow
                // through the adapter set in onMapReady.
                mapboxMap.selectMarker(marker);
            }
        }

        /**
         * Each helper looks only at the first selected marker: one removes the dummy info-window
         * marker, the other deselects an ordinary marker, and their results are dropped here.
         */
        public void closeInfoWindows()
        {
            takeInfoWindowSnippet();

            takeSelectedMarker();
        }

        /**
         * Returns the dummy marker's id with the snippet it carried, looked up by snippet id in
         * the loaded content (null snippet when no content is loaded), and removes the marker.
         * Returns null when nothing is selected or the first selected marker is an ordinary one.
         */
        private Pair<String, OoiSnippet> takeInfoWindowSnippet()
        {
            List<Marker> selectedMarkers = mapboxMap.getSelectedMarkers();
            if (!selectedMarkers.isEmpty()) {
                String featureId = getMarkerId(selectedMarkers.get(0));
                if (INFO_WINDOW_DUMMY_MARKER_TAG.equals(featureId)) {
                    String snippetId = getSnippetId(featureId);

                    removeMarker(INFO_WINDOW_DUMMY_MARKER_TAG);

                    OoiSnippet snippet = mapDataLoader != null ? mapDataLoader.getSnippet(snippetId) : null;
                    return new Pair<>(featureId, snippet);
                }
            }
            return null;
        }

        /**
         * Deselects and returns the first selected marker unless it is the dummy one; the id may
         * be null for a marker not registered in markers.
         */
        private Pair<String, Marker> takeSelectedMarker()
        {
            List<Marker> selectedMarkers = mapboxMap.getSelectedMarkers();
            if (!selectedMarkers.isEmpty()) {
                Marker selectedMarker = selectedMarkers.get(0);
                String featureId = getMarkerId(selectedMarker);
                if (!INFO_WINDOW_DUMMY_MARKER_TAG.equals(featureId)) {
                    mapboxMap.deselectMarker(selectedMarker);

                    return new Pair<>(featureId, selectedMarker);
                }
            }
            return null;
        }

        /**
         * Entering save-offline mode removes the click handlers and straightens the camera to
         * bearing 0 and tilt 0; leaving it adds them again. Removing first in both cases keeps a
         * repeated call from registering the handlers twice.
         */
        public void setSaveOfflineMode(final boolean offlineEnabled)
        {
            saveOfflineMode = offlineEnabled;

            mapboxMap.removeOnMapClickListener(clickListener);
            mapboxMap.removeOnMapLongClickListener(longClickListener);
            if (offlineEnabled) {
                CameraPosition cameraPosition = new CameraPosition.Builder(mapboxMap.getCameraPosition())
                        .bearing(0.0).tilt(0.0)
                        .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                        .build();
                animateCamera(cameraPosition);
            } else {
                mapboxMap.addOnMapClickListener(clickListener);
                mapboxMap.addOnMapLongClickListener(longClickListener);
            }
            setZoomRange(mapboxMap, (double) (offlineEnabled ? getSaveOfflineMinZoom() : getMinZoomLevel()), null);
            applyOptions(pageOptions);

            // Scale and altitude views are hidden while saving offline and otherwise follow
            // showMapScaleView; the zoom rule of updateScaleVisibility is not applied here.
            scaleView.setVisibility(!offlineEnabled && showMapScaleView ? View.VISIBLE : View.GONE);
            altitudeView.setVisibility(!offlineEnabled && showMapScaleView ? View.VISIBLE : View.GONE);
        }

        /**
         * Applies the options of the page shown over the map: compass, zoom buttons, rotate and tilt
         * gestures (off while saving offline), zoom range, logo and attribution.
         */
        public void applyOptions(final MapOptions options)
        {
            pageOptions = options;
            mapboxMap.getUiSettings().setCompassEnabled(options.compassEnabled);
            mapboxMap.getUiSettings().setRotateGesturesEnabled(options.rotateEnabled && !saveOfflineMode);
            mapboxMap.getUiSettings().setTiltGesturesEnabled(options.tiltEnabled && !saveOfflineMode);
            // Null bounds keep the own zoom range but re-apply it against the new pageOptions,
            // whose limits narrow it.
            setZoomRange(mapboxMap, null, null);
            zoomButtons.setVisibility(options.showZoomButtons ? View.VISIBLE : View.GONE);
            copyrightView.setVisibility(!saveOfflineMode && options.attributionEnabled && options.copyrightVisibility == View.VISIBLE
                    ? View.VISIBLE : View.GONE);
            updateAttributionText();
        }

        /**
         * Get a snapshot of the current map content.
         *
         * @return the current {@link MapContent.Snapshot}
         */
        public MapContent.Snapshot createSnapshot()
        {
            // Reads from the loaded content, so onMapContentChanged must have run before this is
            // called.
            return mapDataLoader.getSnapshot();
        }

        /**
         * Apply the given map content snapshot.
         *
         * @param mapDataSnapshot the {@link MapContent.Snapshot}
         */
        /**
         * The content state of the map, to change with its with-methods and show with
         * {@link #applyState(MapContent.Snapshot)}.
         */
        /**
         * Shows the given point or box (from MapPointFactory) on the map.
         */
        public void showMapPoint(final BoundingBox point)
        {
            // A null point does nothing; otherwise the camera animates up to zoom 13 and the
            // initial boxes are cleared and recorded again when the zoom finishes.
            if (point != null) {
                zoomTo(point, true, 13.0);
            }
        }

        /**
         * Follows the tracking mode that [trackingMode] gives while [owner] lives.
         */
        public void applyState(final LifecycleOwner owner, final LiveData<MapTrackingMode> trackingMode)
        {
            // Null values are skipped; each non-null mode goes through the public setTrackingMode,
            // so repeating the current mode does nothing. The observation ends with the owner's
            // lifecycle.
            trackingMode.observe(owner, mode -> {
                if (mode != null) {
                    setTrackingMode(mode);
                }
            });
        }

        public void takeSnapshot(final MapboxMap.SnapshotReadyCallback callback)
        {
            mapboxMap.snapshot(callback);
        }

        public void zoomToBoundingBox(final BoundingBox boundingBox, final boolean animate, final int[] padding)
        {
            // Uses the given screen padding and the map's current maximum zoom, with no finish
            // callback, and leaves the initial boxes alone.
            zoomTo(boundingBox, animate, padding, null);
        }

        /**
         * getDataSetState, setDataSetState and applyState(Snapshot) are alternative names for
         * createSnapshot and applySnapshot.
         */
        public MapContent.Snapshot getDataSetState()
        {
            return createSnapshot();
        }

        public void setDataSetState(final MapContent.Snapshot state)
        {
            applySnapshot(state);
        }

        public void applyState(final MapContent.Snapshot state)
        {
            applySnapshot(state);
        }

        /**
         * Applies the snapshot under a tag naming this caller, then asks the view model to refresh
         * the map.
         */
        public void applySnapshot(final MapContent.Snapshot mapDataSnapshot)
        {
            mapDataSnapshot.apply(getContext(), "MapBoxFragment#MapInteraction#apply()");

            viewModel.refreshMap();
        }

        /**
         * With changeInitial the initial boxes are cleared before the move and set in
         * onZoomFinished to the visible box after the camera settles and the requested box. A box
         * outside the map region still records them, because its callback fires with completed =
         * false, while a box that yields no camera position leaves them null.
         */
        public void zoomTo(BoundingBox boundingBox,
                boolean animate,
                double maximumZoom,
                boolean changeInitial)
        {
            if (changeInitial) {
                initialVisibleBox = null;
                initialZoomedBox = null;
            }

            zoomTo(boundingBox, animate, maximumZoom,
                    (interaction, completed) -> onZoomFinished(changeInitial, boundingBox, interaction, completed));
        }

        private void onZoomFinished(boolean changeInitial, BoundingBox boundingBox,
                MapInteraction interaction, boolean completed)
        {
            if (changeInitial) {
                initialVisibleBox = interaction.getVisibleBoundingBox();
                initialZoomedBox = boundingBox;
            }
        }

        /**
         * Passes changeInitial = true, so a zoom through this overload replaces the initial boxes.
         */
        public void zoomTo(BoundingBox boundingBox,
                boolean animate,
                double maximumZoom)
        {
            zoomTo(boundingBox, animate, maximumZoom, true);
        }

        /**
         * Show the given {@link BoundingBox} on the map.
         *
         * @param boundingBox the {@link BoundingBox} to show
         */
        public void zoomTo(BoundingBox boundingBox)
        {
            // Allows zooming up to the map's current maximum, animated, and replaces the initial
            // boxes.
            zoomTo(boundingBox, mapboxMap.getMaxZoomLevel());
        }

        /**
         * Show the given {@link BoundingBox} on the map.
         *
         * @param boundingBox the {@link BoundingBox} to show
         * @param maximumZoom maximum zoom level
         */
        public void zoomTo(BoundingBox boundingBox,
                double maximumZoom)
        {
            zoomTo(boundingBox, true, maximumZoom);
        }

        /**
         * Shows the spatial scope of a snippet on the map.
         */
        public void zoomTo(final OoiSnippet snippet,
                boolean animate,
                FinishCallback finishWith)
        {
            // Snippet overloads default to zoom 13, convert the snippet with BoundingBoxes.of and
            // take the path with 40 dp padding that leaves the initial boxes alone.
            zoomTo(snippet, animate, 13.0, finishWith);
        }

        public void zoomTo(final OoiSnippet snippet,
                boolean animate,
                double maximumZoomLevel,
                FinishCallback finishWith)
        {
            zoomTo(BoundingBoxes.of(snippet), animate, maximumZoomLevel, finishWith);
        }

        /**
         * Shows the spatial scope of an ooi on the map.
         */
        public void zoomTo(OoiDetailed ooiDetailed, boolean animate)
        {
            // Detailed-object overloads follow the same path, defaulting to zoom 13 and no
            // callback.
            zoomTo(ooiDetailed, animate, 13.0);
        }

        public void zoomTo(OoiDetailed ooiDetailed, boolean animate,
                double maximumZoomLevel)
        {
            zoomTo(ooiDetailed, animate, maximumZoomLevel, null);
        }

        public void zoomTo(OoiDetailed ooiDetailed, boolean animate,
                FinishCallback finishWith)
        {
            zoomTo(ooiDetailed, animate, 13.0, finishWith);
        }

        public void zoomTo(OoiDetailed ooiDetailed, boolean animate,
                double maximumZoomLevel,
                FinishCallback finishWith)
        {
            zoomTo(BoundingBoxes.of(ooiDetailed), animate, maximumZoomLevel, finishWith);
        }

        /**
         * Zoom in to area of a coordinates search result on the map.
         */
        public void zoomTo(final CoordinateSuggestion result,
                boolean animate)
        {
            // Coordinate and location suggestions use the same path with zoom 13 and no finish
            // callback.
            zoomTo(result, animate, 13.0);
        }

        public void zoomTo(final CoordinateSuggestion result,
                boolean animate,
                double maximumZoomLevel)
        {
            zoomTo(BoundingBoxes.of(result), animate, maximumZoomLevel, null);
        }

        /**
         * Zoom in to area or point of a location search result on the map.
         */
        public void zoomTo(final LocationSuggestion result,
                boolean animate)
        {
            zoomTo(result, animate, 13.0);
        }

        public void zoomTo(final LocationSuggestion result,
                boolean animate,
                double maximumZoomLevel)
        {
            zoomTo(BoundingBoxes.of(result), animate, maximumZoomLevel, null);
        }

        public void zoomTo(BoundingBox boundingBox,
                boolean animate,
                double maximumZoom,
                FinishCallback finishWith)
        {
            // A 40 dp margin on each side; at a density of 2.625 that is about 105 px.
            int screenPadding = DisplayUtils.dpToPxInt(requireContext(), 40.0F);
            zoomTo(boundingBox, animate, new int[] {
                    screenPadding, screenPadding, screenPadding, screenPadding
            }, maximumZoom, finishWith);
        }

        public void zoomTo(BoundingBox boundingBox,
                boolean animate,
                int[] offsetScreen,
                FinishCallback finishWith)
        {
            // Caps the zoom at the map's current maximum.
            zoomTo(boundingBox, animate, offsetScreen, mapboxMap.getMaxZoomLevel(), finishWith);
        }

        public void zoomTo(BoundingBox boundingBox,
                boolean animate,
                int[] offsetScreen,
                double maximumZoom,
                FinishCallback finishWith)
        {
            // A box that misses the current map shows a toast and reports completed = false
            // without moving. A box that yields no camera position returns without calling the
            // callback at all.
            if (GeoUtils.doesBoxMissCurrentMap(getContext(), boundingBox)) {
                Toast.makeText(getContext(),
                        R.string.alert_content_not_in_project_region,
                        Toast.LENGTH_LONG).show();

                if (finishWith != null) {
                    finishWith.onFinish(this, false);
                }
            } else {
                CameraPosition cameraPosition = getCameraPosition(boundingBox, offsetScreen, maximumZoom);
                if (cameraPosition == null) {
                    return;
                }

                // A successful zoom ends location tracking first, so the camera is not left
                // following the user after it moves.
                setTrackingMode(MapTrackingMode.NONE);
                if (animate) {
                    animateCamera(cameraPosition, finishWith);
                } else {
                    moveCamera(cameraPosition, finishWith);
                }
            }
        }

        /**
         * Calculates the position of the camera for a given {@link BoundingBox}.
         *
         * @param boundingBox the {@code BoundingBox}
         * @return a {@link CameraPosition}
         */
        public CameraPosition getCameraPosition(BoundingBox boundingBox)
        {
            return getCameraPosition(boundingBox, mapboxMap.getMaxZoomLevel());
        }

        public CameraPosition getCameraPosition(BoundingBox boundingBox, double maximumZoom)
        {
            int screenPadding = DisplayUtils.dpToPxInt(requireContext(), 40.0F);
            return getCameraPosition(boundingBox, new int[] {
                    screenPadding, screenPadding, screenPadding, screenPadding
            }, maximumZoom);
        }

        /**
         * Calculates the position of the camera for a given {@link BoundingBox}.
         *
         * @param boundingBox  the {@code BoundingBox}
         * @param offsetScreen screen padding for the camera
         * @param maximumZoom  the maximum zoom
         * @return a {@link CameraPosition}, might be null
         */
        public CameraPosition getCameraPosition(BoundingBox boundingBox,
                int[] offsetScreen,
                double maximumZoom)
        {
            // The update is resolved against the current map, so the result depends on the present
            // viewport size; null for a null or invalid box.
            CameraUpdate cameraUpdate = getCameraUpdate(boundingBox, offsetScreen, maximumZoom);
            return cameraUpdate != null ? cameraUpdate.getCameraPosition(mapboxMap) : null;
        }

        private CameraUpdate getCameraUpdate(BoundingBox boundingBox,
                int[] offsetScreen,
                double maximumZoom)
        {
            if (boundingBox == null || !boundingBox.isValid()) {
                return null;
            }

            CameraUpdate cameraUpdate;
            // A zero-span box is handled as a single point centred at a chosen zoom instead of
            // being fitted as bounds.
            if (boundingBox.isEmptySpan()) {
                ApiLocation onlyPoint = boundingBox.getNorthEast();
                CameraPosition currentCameraPosition = null;

                if (mapboxMap != null) {
                    currentCameraPosition = mapboxMap.getCameraPosition();
                }

                // Don't zoom out when the point is already visible
                BoundingBox visibleBox = getVisibleBoundingBox();
                // With the point on screen the zoom is the higher of maximumZoom and the current
                // zoom: max 13 at current 15 stays 15, at current 10 it becomes 13. An off-screen
                // point uses maximumZoom.
                double zoom = (visibleBox != null && visibleBox.contains(onlyPoint))
                        ? Math.max(maximumZoom, (currentCameraPosition != null ? currentCameraPosition.zoom : maximumZoom))
                        : maximumZoom;

                cameraUpdate = CameraUpdateFactory.newLatLngZoom(
                        new LatLng(onlyPoint.getLatitude(), onlyPoint.getLongitude()), zoom);
            } else {
                // Larger boxes use PaddedBoundsCameraUpdate with offsetScreen's four values in
                // array order and the zoom cap, so offsetScreen needs at least four entries.
                cameraUpdate = new PaddedBoundsCameraUpdate(
                        GeoConversionsKt.toLatLngBounds(boundingBox),
                        offsetScreen[0],
                        offsetScreen[1],
                        offsetScreen[2],
                        offsetScreen[3],
                        maximumZoom);
            }
            return cameraUpdate;
        }

        public void moveTo(ApiLocation apiLocation)
        {
            moveTo(apiLocation, true);
        }

        public void moveTo(ApiLocation apiLocation,
                boolean animate)
        {
            // Keeps zoom, bearing and tilt of the current camera and changes only the target; a
            // null or invalid location, or no map, does nothing. moveCamera or animateCamera then
            // applies the fragment padding.
            CameraPosition cameraPosition = (mapboxMap != null) ? mapboxMap.getCameraPosition() : null;
            if (apiLocation == null || !apiLocation.isValid() || cameraPosition == null) {
                return;
            }

            cameraPosition = new CameraPosition.Builder(cameraPosition)
                    .target(new LatLng(apiLocation.getLatitude(), apiLocation.getLongitude()))
                    .build();

            if (animate) {
                animateCamera(cameraPosition);
            } else {
                moveCamera(cameraPosition);
            }
        }

        /**
         * Point north and leave bearing mode
         */
        public void resetNorth()
        {
            // Bearing tracking would turn the map away from north again, so FOLLOW_WITH_BEARING
            // drops to FOLLOW before resetting.
            if (mapInteraction == null) {
                return;
            }

            if (MapBoxFragment.this.trackingMode == MapTrackingMode.FOLLOW_WITH_BEARING) {
                setTrackingMode(MapTrackingMode.FOLLOW);
            }

            mapInteraction.mapboxMap.resetNorth();
            b_resetBearing();
        }

        private void b_resetBearing()
        {
            // Animates to the current camera with bearing 0, keeping target, zoom and tilt;
            // animateCamera also re-applies the padding.
            animateCamera(new CameraPosition.Builder(mapboxMap.getCameraPosition())
                    .bearing(0.0)
                    .build());
        }

        public BoundingBox getVisibleBoundingBox()
        {
            // The map's visible region bounds converted to a BoundingBox; onZoomFinished and
            // switchToOfflineMap read it.
            return BoundsConverter.toBoundingBox(mapboxMap.getProjection().getVisibleRegion(false).latLngBounds);
        }

        public LatLng getCenter()
        {
            return mapboxMap.getCameraPosition().target;
        }

        public double getZoom()
        {
            return mapboxMap.getCameraPosition().zoom;
        }

        /**
         * Private accessor that onStop uses to store the camera position.
         */
        private CameraPosition getCameraPosition()
        {
            return mapboxMap.getCameraPosition();
        }

        /**
         * The current maximum zoom level.
         */
        public double getMaxZoom()
        {
            return mapboxMap.getMaxZoomLevel();
        }

        public SelectedMap getSelectedMap()
        {
            return mapStyle;
        }

        /**
         * Calculates the bounds of the given screen rectangle.
         *
         * @param boundingRect the screen rectangle
         * @return the calculated {@link LatLngBounds}
         */
        public LatLngBounds getBounds(final Rect boundingRect)
        {
            // Maps the rectangle's top-left and bottom-right screen corners to coordinates and
            // returns the box around those two points; null when there is no map.
            if (mapboxMap != null) {
                Projection projection = mapboxMap.getProjection();
                return new LatLngBounds.Builder()
                        .include(projection.fromScreenLocation(new PointF(boundingRect.left, boundingRect.top)))
                        .include(projection.fromScreenLocation(new PointF(boundingRect.right, boundingRect.bottom)))
                        .build();
            }

            return null;
        }

        /**
         * Calculates meters per pixel at the given latitude.
         *
         * @param latitude latitude for the calculation
         * @return the calculated meters per pixel
         */
        public double getMetersPerPixel(final double latitude)
        {
            // Falls back to 1.0 when there is no map.
            if (mapboxMap != null) {
                return mapboxMap.getProjection().getMetersPerPixelAtLatitude(latitude);
            }

            return 1.0;
        }

        /**
         * The altitude view follows the flag directly here, and updateAltitude may hide it again
         * on the next camera move.
         */
        public void setMapScaleVisible(final boolean visible)
        {
            showMapScaleView = visible;

            updateScaleVisibility(mapboxMap.getCameraPosition());
            altitudeView.setVisibility(showMapScaleView ? View.VISIBLE : View.GONE);
        }

        private void updateScaleVisibility(final CameraPosition cameraPosition)
        {
            // The scale also needs zoom 5 or more: at zoom 4.9 it stays hidden even with
            // showMapScaleView set.
            scaleView.setVisibility(showMapScaleView && cameraPosition.zoom >= 5.0 ? View.VISIBLE : View.GONE);
        }

        private void setupLocationComponent()
        {
            // Runs only for an interactive map whose style has fully loaded, which loadMapContent
            // ensures by calling it after the style load. The component is created and activated
            // once per map; later calls only re-run the current tracking mode.
            if (interactive && mapboxMap.getStyle() != null && mapboxMap.getStyle().isFullyLoaded()) {
                if (locationComponent == null) {
                    locationComponent = mapboxMap.getLocationComponent();
                    // The default location engine is off, which is why fixes are pushed with
                    // forceLocationUpdate. The stale state shows after 3000 ms without a fix, and
                    // tracking move thresholds are 50 dp, or 75 dp for multi-finger moves.
                    locationComponent.activateLocationComponent(LocationComponentActivationOptions.builder(requireContext(), mapboxMap.getStyle())
                            .useDefaultLocationEngine(false)
                            .locationComponentOptions(LocationComponentOptions.builder(requireContext())
                                    .foregroundDrawable(R.drawable.tracking_marker)
                                    .enableStaleState(true)
                                    .trackingGesturesManagement(true)
                                    .trackingInitialMoveThreshold(DisplayUtils.dpToPxInt(requireContext(), 50.0F))
                                    .trackingMultiFingerMoveThreshold(DisplayUtils.dpToPxInt(requireContext(), 75.0F))
                                    .staleStateTimeout(3000L)
                                    .build())
                            .build());
                    // With the style ready, save-offline mode and the project bounds are applied
                    // to this new map.
                    mapInteraction.setSaveOfflineMode(saveOfflineMode);
                    mapInteraction.zoomToProjectBounds();

                    // trackingRecorder supplies the compass data, fed from feed items in
                    // onFeedItem.
                    locationComponent.setCompassEngine(trackingRecorder);

                    locationComponent.setLocationComponentEnabled(true);
                    // The last stored fix is pushed at once instead of waiting for the next
                    // update.
                    if (lastLocation != null) {
                        locationComponent.forceLocationUpdate(lastLocation);
                    }
                    locationComponent.addOnLocationClickListener(() -> onLocationComponentUpdated());
                    locationComponent.addOnCameraTrackingChangedListener(MapBoxFragment.this);
                }

                // false forces the current mode to run again, re-subscribing location sources and
                // setting the camera mode on this component.
                setTrackingMode(trackingMode, false);
            }
        }

        private void onLocationComponentUpdated()
        {
            // Called when the location indicator is tapped; forwards the component's last known
            // fix to the listener if there is one.
            Location location = locationComponent.getLastKnownLocation();
            if (mapListener != null && location != null) {
                mapListener.onUserLocationUpdated(MapBoxFragment.this,
                        location);
            }
        }

        public boolean isSaveOfflineAvailable()
        {
            // The value last computed by updateSaveOfflineAvailable for the current view.
            return inRegion;
        }

        public boolean isOfflineCapable()
        {
            return mapStyle != null && mapStyle.isOfflineCapable();
        }

        /**
         * Update the style settings.
         *
         * @param mapName   the map name
         * @param styleName the {@link BaseMapStyle.Name}
         */
        public boolean selectMapStyle(final String mapName, final BaseMapStyle.Name styleName)
        {
            Context context = getContext();
            // Only writes the choice into MapLayerStore; mapThemeListener, registered with
            // MapLayerStore in onStart, calls reloadMap on changes. Returns false without a
            // context, selector or map name.
            if (context != null && mapStyleSource != null && mapName != null) {
                return MapLayerStore
                        .getInstance(context)
                        .selectBaseMap(mapStyleSource, mapName, styleName);
            }
            return false;
        }

        /**
         * Update the overlay settings.
         *
         * @param overlayName the {@link BaseMapOverlay.Name}
         * @param isVisible   whether the overlay should be shown
         */
        public void setOverlayVisible(final BaseMapOverlay.Name overlayName, final boolean isVisible)
        {
            Context context = getContext();
            // Likewise only stores the overlay flag in MapLayerStore.
            if (context != null && mapStyleSource != null && overlayName != null) {
                MapLayerStore
                        .getInstance(context)
                        .setOverlayEnabled(mapStyleSource, overlayName, isVisible);
            }
        }

        /**
         * Sets the {@link LocationSource} that is used while the owner is alive.
         *
         * @param owner          the LifecycleOwner
         * @param locationSource the LocationSource
         */
        public void setLocationSource(final LifecycleOwner owner,
                final LocationSource locationSource)
        {
            // When the owner is destroyed the field is cleared, so onLocationChanged stops
            // deferring to the external source and passes the shared sources' fixes on again.
            MapBoxFragment.this.locationSource = locationSource;

            owner.getLifecycle().addObserver(new LifecycleObserver()
            {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                public void onDestroy()
                {
                    MapBoxFragment.this.locationSource = null;

                    setTrackingMode(MapBoxFragment.this.trackingMode);
                }
            });

            setTrackingMode(trackingMode);
        }

        public void addMapListener(MapboxMap.OnCameraIdleListener listener)
        {
            if (mapboxMap != null) {
                mapboxMap.addOnCameraIdleListener(listener);
            }
        }

        public boolean hasDarkBackground()
        {
            return mapStyle != null && mapStyle.hasDarkBackground(requireContext());
        }

        /**
         * Switches to a saved offline map if the current map has no offline data in the given box.
         *
         * @param boundingBox the {@link BoundingBox}, the visible box if null
         * @return true if the map was switched
         */
        public boolean switchToOfflineMap(BoundingBox boundingBox)
        {
            // Outside offline mode nothing is switched.
            OfflineModeSettings settings = new OfflineModeSettings(requireContext());
            if (!settings.isOfflineMode()) {
                return false;
            }

            List<OfflineMapsContent.MapMarker> entries = viewModel.getMapMarkers();

            String mapName = (mapStyle != null && mapStyle.getBaseMap() != null) ? mapStyle.getBaseMap().getName() : null;
            if (boundingBox == null) {
                boundingBox = (mapInteraction != null ? mapInteraction.getVisibleBoundingBox() : null);
            }
            // Needs saved offline maps, a named current base map and a box; with none of the
            // entries intersecting the box it returns false.
            if (!entries.isEmpty() && mapName != null && boundingBox != null) {
                // Check if the current map is saved offline in this box first
                boolean hasCurrentMapBox = false;
                // For example, if the current map is A and only map B is saved over this area, the
                // first loop finds nothing and the second selects the first B entry in list order
                // that intersects the box.
                for (OfflineMapsContent.MapMarker entry : entries) {
                    if (mapName.equals(entry.getBaseMapName()) && boundingBox.intersects(entry.getBbox())) {
                        hasCurrentMapBox = true;
                        break;
                    }
                }

                // Otherwise switch to another saved map covering this box
                if (!hasCurrentMapBox) {
                    for (OfflineMapsContent.MapMarker entry : entries) {
                        if (boundingBox.intersects(entry.getBbox())) {
                            return mapInteraction.selectMapStyle(entry.getBaseMapName(), entry.getBaseMapStyleName());
                        }
                    }
                }
            }

            return false;
        }
    }

    /**
     * Source of location updates that replaces the default location updates while tracking.
     */
    public interface LocationSource
    {
        /**
         * Observed by setTrackingMode while a source is set.
         */
        LiveData<Location> getLocationData();

        /**
         * When false, or when getLocationData has no active observers, onLocationChanged passes
         * the shared sources' fixes on as usual.
         */
        boolean isTrackingEnabled();
    }

    /**
     * Receives feed items from the view model while the feed observer is registered.
     */
    public interface EventListener
    {
        void onFeedItem(MapBoxFragment fragment, FeedItem feedItem);
    }

    /**
     * Callbacks the fragment sends to its host; the boolean ones tell the caller whether a click
     * or drop was accepted.
     */
    public interface MapInteractionListener
    {
        void onVisibleBoundsChanged(MapBoxFragment fragment);

        /**
         * Sent when the location indicator is tapped, with the component's last known fix.
         */
        void onUserLocationUpdated(MapBoxFragment fragment, Location location);

        /**
         * Sent from onCameraMove on each camera change while the fragment is resumed.
         */
        void onCameraMoved(MapBoxFragment fragment, CameraPosition cameraPosition,
                LatLngBounds bounds);

        void onSnippetsClicked(MapBoxFragment fragment, LatLng point,
                List<OoiSnippet> snippets);

        void onSegmentClicked(MapBoxFragment fragment, Segment segment, LatLng point);

        void onSnippetClicked(MapBoxFragment fragment, OoiSnippet snippet);

        /**
         * Gets called when a snippet marker was moved.
         *
         * @param fragment     the {@link MapBoxFragment}
         * @param snippet      the {@link OoiSnippet}
         * @param currentPoint the previous position of the marker
         * @param newPoint     the new position of the marker
         */
        void onSnippetMarkerMoved(MapBoxFragment fragment,
                OoiSnippet snippet,
                LatLng currentPoint,
                LatLng newPoint);

        /**
         * Sent by reloadMap after each new map view is created.
         */
        void onMapStyleApplied(MapBoxFragment fragment, SelectedMap selectedMap);

        /**
         * Sent at the end of each setTrackingMode run that gets past its early returns.
         */
        void onTrackingModeChanged(MapBoxFragment fragment, MapTrackingMode trackingMode);

        void onMarkerClicked(MapBoxFragment fragment, String markerId, Marker marker);

        /**
         * Sent only when the save-offline availability computed by updateSaveOfflineAvailable
         * flips.
         */
        void onSaveOfflineAvailabilityChanged(MapBoxFragment fragment, boolean available);

        /**
         * Return true to consume the click; onMapInteraction returns this result when no feature
         * handling took the click.
         */
        boolean onMapClicked(MapBoxFragment fragment, LatLng point);

        /**
         * Decides whether a dragged snippet marker may be dropped; without a listener drops are
         * accepted.
         */
        boolean onSnippetMarkerClicked(MapBoxFragment fragment, OoiSnippet snippet, LatLng point);

        /**
         * @return the view to use in the info window of the marker, or null
         */
        View getMarkerInfoWindow(MapBoxFragment fragment, String markerId, Marker marker);

        void onGestureStarted(MapBoxFragment fragment);

        void onSnippetsLongClicked(MapBoxFragment fragment, LatLng point,
                List<OoiSnippet> snippets);

        void onSegmentLongClicked(MapBoxFragment fragment, Segment segment, LatLng point);

        void onSnippetLongClicked(MapBoxFragment fragment, OoiSnippet snippet);

        /**
         * Sent only when updateOfflineMapInRegion's result flips.
         */
        void onOfflineMapAvailabilityChanged(MapBoxFragment fragment, boolean available);

        boolean onMapLongClicked(MapBoxFragment fragment, LatLng point);

        /**
         * @return the view to use in the info window of the snippet, or null
         */
        View getSnippetInfoWindow(MapBoxFragment fragment, OoiSnippet snippet);

        void onGestureChanged(MapBoxFragment fragment);

        void onMarkerInfoWindowClicked(MapBoxFragment fragment, String markerId, Marker marker);

        void onGestureEnded(MapBoxFragment fragment);

        void onSnippetInfoWindowClicked(MapBoxFragment fragment, OoiSnippet snippet);

        /**
         * Sent when a map click deselects an ordinary marker.
         */
        void onMarkerDeselected(MapBoxFragment fragment, String markerId, Marker marker);

        void onMoveStarted(MapBoxFragment fragment);

        /**
         * Sent when a map click closes a snippet info window; the snippet is null when no content
         * is loaded.
         */
        void onSnippetInfoWindowClosed(MapBoxFragment fragment, OoiSnippet snippet);

        void onMove(MapBoxFragment fragment);

        void onMoveEnded(MapBoxFragment fragment);
    }

    /**
     * Marked for BaseFragment.AutoListener and may be null, so each use checks it first.
     */
    @BaseFragment.AutoListener
    private MapInteractionListener mapListener;

    @BaseFragment.AutoListener
    private EventListener eventListener;

    /**
     * Activity-scoped, so it is shared with the activity's other fragments; it publishes the map
     * selector, map content and feed items observed in onActivityCreated.
     */
    private MapViewModel viewModel;

    private FragmentSwitchListener fragmentListener;

    private SplashScreenReceiver resumeListener;

    private ViewGroup rootLayout;

    private FrameLayout infoLayout;

    private ImageView logoView;

    private TextView copyrightView, altitudeView;

    private TextView debugTextView;

    private MapScaleView scaleView;

    /**
     * Null until onMapReady and again after reloadMap or onDestroyView; onMapInteractionReady
     * queues work while it is null.
     */
    private MapInteraction mapInteraction;

    /**
     * false disables all gestures in onMapReady and skips the location component, the altitude
     * label and the initial camera move.
     */
    private boolean interactive;

    /**
     * Chooses steady or power-aware location updates when not tracking, and whether feed items are
     * observed.
     */
    private boolean userVisibleHint;

    private MapView mapView;

    /**
     * The selector from the view model; reloadMap derives mapStyle from it.
     */
    private MapSelector mapStyleSource;

    private SelectedMap mapStyle;

    /**
     * inRegion: offline saving is allowed for the view; offlineMapInRegion: a saved offline map
     * overlaps the view; saveOfflineMode: the map is in save-offline mode; showMapScaleView: scale
     * and altitude labels are wanted.
     */
    private boolean inRegion, offlineMapInRegion, saveOfflineMode, showMapScaleView;

    /**
     * true on a fresh start until the first fix, or a missing permission or disabled location,
     * triggers the initial camera move; false after recreation.
     */
    private boolean awaitingPermission;

    /**
     * Updated on each camera move and used as the starting camera of a rebuilt map view, so a
     * style change keeps the view where it was.
     */
    private CameraPosition lastCameraPosition;

    /**
     * Set when a zoomTo with changeInitial finishes and saved across recreation; initialZoomedBox
     * is exposed through getInitialZoomedBox.
     */
    private BoundingBox initialVisibleBox, initialZoomedBox;

    /**
     * Last bounds handled by onCameraIdle, to skip idle events that did not change the view.
     */
    private LatLngBounds lastBounds;

    /**
     * Map content from the view model; one of the three things onMapInteractionReady waits for.
     */
    private MapContent mapDataLoader;

    /**
     * Screen paddings in pixels for UI drawn over the map, non-negative once set through
     * setMapPadding; moveCamera and animateCamera apply them through withPadding, and they are
     * saved across recreation.
     */
    private int paddingStart, paddingTop, paddingEnd, paddingBottom;

    /** The options of the page shown over the map; its zoom range narrows the map's own. */
    private MapOptions pageOptions = MapOptions.defaultOptions(null);

    /**
     * Own zoom range before narrowing by pageOptions; ownMinZoom starts at 0 and ownMaxZoom at
     * Mapbox's maximum.
     */
    private double ownMinZoom, ownMaxZoom = MapboxConstants.MAXIMUM_ZOOM;

    private View zoomButtons;

    private MapBoxFragment.LocationSource locationSource;

    /**
     * Forwards each external fix to updateLocation through the static applyLocation.
     */
    private final Observer<Location> locationSourceObserver = location -> MapInteraction.applyLocation(this, location);

    /**
     * NONE on a fresh start, restored from the Bundle after recreation, and changed only in
     * setTrackingMode.
     */
    private MapTrackingMode trackingMode;

    /**
     * Compass engine handed to the location component; onFeedItem feeds it.
     */
    private CompassDataHolder trackingRecorder;

    /**
     * FIFO of work waiting for onMapInteractionReady's conditions; notifyPendingListeners drains
     * it and onDestroyView clears it, dropping anything not yet run.
     */
    private Queue<ResultListener<MapInteraction>> pendingSplit = new LinkedList<>();

    private LocationComponent locationComponent;

    private Location lastLocation;

    /**
     * Caller's marker id to the Mapbox marker and its snippet id; created in onCreate and emptied
     * by clear.
     */
    private Map<String, Pair<Marker, String>> markers;

    /**
     * Created lazily once so the same instance can be removed from the old map view in reloadMap
     * and onDestroyView.
     */
    private MapView.OnDidFinishLoadingStyleListener styleLoadListener;

    /**
     * Created in onMapReady and added to the map by setSaveOfflineMode while save-offline mode is
     * off; kept so the same instances can be removed again.
     */
    private MapboxMap.OnMapClickListener clickListener;

    private MapboxMap.OnMapLongClickListener longClickListener;

    /**
     * Handles long-click marker placement and snippet drags; a new one is created for each map in
     * onMapReady.
     */
    private OoiMarkerPlacer snippetClickHandler;

    /**
     * The Bundle from onCreate, handed to the first MapView's onCreate and then dropped, so later
     * rebuilt views start without it.
     */
    private Bundle savedState;

    /**
     * Bounds of the developer FPS setting: applyDeveloperSettings applies only values from 20 to
     * 100 inclusive.
     */
    private static final double DEVELOPER_MAX_FPS_20 = 20d;

    private static final double DEVELOPER_MAX_FPS_100 = 100d;

    /**
     * These three listeners are created once in the constructor so onStart and onStop register and
     * unregister the same instances.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener developerPrefsListener;

    private SharedPreferences.OnSharedPreferenceChangeListener mapThemeListener;

    private SharedPreferences.OnSharedPreferenceChangeListener offlineModeListener;

    /**
     * Entry point for the three shared location LiveData sources; fixes go through
     * onLocationChanged's check for an active external source.
     */
    @Override
    public void onChanged(Location location)
    {
        onLocationChanged(location);
    }

    /**
     * Create a new instance that is interactive, see {@link #newInstance(boolean)}.
     *
     * @return a {@link MapBoxFragment}
     */
    public static MapBoxFragment newInteractiveInstance()
    {
        return newInstance(true);
    }

    /**
     * Create a new instance of {@link MapBoxFragment}.
     *
     * @param interactive if the map is <i>interactive</i>
     * @return a {@link MapBoxFragment}
     */
    public static MapBoxFragment newInstance(final boolean interactive)
    {
        // The flag goes into the arguments so it survives recreation; onCreate reads it back.
        final MapBoxFragment fragment = new MapBoxFragment();

        final Bundle args = new Bundle();
        args.putBoolean(ARG_INTERACTIVE, interactive);
        fragment.setArguments(args);

        return fragment;
    }

    public MapBoxFragment()
    {
        developerPrefsListener = (sharedPreferences, key) ->
                onDeveloperPreferenceChanged(sharedPreferences, key);

        mapThemeListener = (prefs, key) ->
                onMapThemePreferenceChanged(prefs, key);

        offlineModeListener = (prefs, key) ->
                onOfflineModePreferenceChanged(prefs, key);
    }

    private void onDeveloperPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Ignored while the fragment is detached or not added, because the handlers need resources
        // and the map.
        if (!isDetached() && isAdded()) {
            if (key != null) {
                // Map-information and FPS keys re-apply developer settings in place, the theme key
                // rebuilds the map view, and other keys are ignored.
                if (key.equals(getString(R.string.preference_key_app_developer_show_map_information)) ||
                        key.equals(getString(R.string.preference_key_app_developer_custom_map_view_fps))) {

                    applyDeveloperSettings(mapInteraction);
                } else if (key.equals(getString(R.string.preference_key_app_developer_map_theme))) {

                    reloadMap();
                }
            }
        }
    }

    private void onMapThemePreferenceChanged(SharedPreferences preferences, String key)
    {
        if (!isDetached() && isAdded()) {
            if (key != null) {
                // Any non-null key rebuilds the map.
                reloadMap();
            }
        }
    }

    private void onOfflineModePreferenceChanged(SharedPreferences preferences, String key)
    {
        if (!isDetached() && isAdded()) {
            if (key != null) {
                boolean enabled = OfflineModeSettings.isOfflineMode(requireContext());

                int resId;
                // Tries switchToOfflineMap first; the toast then says the map was switched, or
                // whether offline mode turned on or off. The map is rebuilt in either case, and
                // the style load that follows sets Mapbox's connected state in
                // updateOfflineConnection.
                if ((mapInteraction != null) && mapInteraction.switchToOfflineMap(null)) {
                    resId = R.string.alert_offline_map_switch;
                } else {
                    resId = enabled
                            ? R.string.alert_offline_mode_activated
                            : R.string.alert_offline_mode_deactivated;
                }

                final Toast toast = Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, DisplayUtils.dpToPxInt(requireContext(), 125.0F));
                toast.show();

                reloadMap();
            }
        }
    }

    /*
     * LIFECYCLE
     */

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.savedState = savedInstanceState;

        // Activity-scoped view model, so the map selector and content outlive this fragment's
        // views.
        viewModel = new ViewModelProvider(requireActivity()).get(MapViewModel.class);

        // No arguments at all also means interactive.
        interactive = getArguments() == null ||
                getArguments().getBoolean(ARG_INTERACTIVE, true);

        // Restores from the Bundle; a fresh start uses visible, no padding, scale shown, no
        // save-offline mode, tracking NONE and no initial boxes.
        if (savedInstanceState != null) {
            userVisibleHint = savedInstanceState.getBoolean(STATE_MAP_USER_VISIBLE_HINT, true);
            paddingStart = savedInstanceState.getInt(STATE_PADDING_START);
            paddingTop = savedInstanceState.getInt(STATE_PADDING_TOP);
            paddingEnd = savedInstanceState.getInt(STATE_PADDING_END);
            paddingBottom = savedInstanceState.getInt(STATE_PADDING_BOTTOM);
            showMapScaleView = savedInstanceState.getBoolean(STATE_SHOW_MAP_SCALE, true);
            saveOfflineMode = savedInstanceState.getBoolean(STATE_OFFLINE_MODE);
            trackingMode = (MapTrackingMode) savedInstanceState.getSerializable(STATE_COMPASS_TRACKING);
            // After recreation the initial camera move is not repeated by updateLocation or
            // enableLocationTracking.
            awaitingPermission = false;

            // onSaveInstanceState writes a wrapper even when the box is null.
            BoundingBoxWrapper wrapper = savedInstanceState.getParcelable(STATE_INITIAL_VISIBLE_BBOX);
            if (wrapper != null) {
                initialVisibleBox = wrapper.value();
            }

            wrapper = savedInstanceState.getParcelable(STATE_INITIAL_ZOOMED_BBOX);
            if (wrapper != null) {
                initialZoomedBox = wrapper.value();
            }
        } else {
            userVisibleHint = true;
            awaitingPermission = true;
            paddingStart = paddingTop = paddingBottom = paddingEnd = 0;
            showMapScaleView = true;
            saveOfflineMode = false;
            trackingMode = MapTrackingMode.NONE;
            initialVisibleBox = initialZoomedBox = null;
        }
        markers = new HashMap<>();

        resumeListener = new SplashScreenReceiver()
        {
            @Override
            public void onDismissSplash()
            {
                // Location tracking starts once the splash screen is gone.
                if (!navigator().isBlocked()) {
                    enableLocationTracking(true);
                }
            }
        };
        // Each fragment-switch broadcast re-runs tracking setup with requestPermission true unless
        // navigation is blocked.
        fragmentListener = new FragmentSwitchListener()
        {
            @Override
            public void onFragmentSwitched(final Class<? extends BaseFragment> fragmentClass)
            {
                if (!navigator().isBlocked()) {
                    enableLocationTracking(true);
                }
            }
        };

        trackingRecorder = new CompassDataHolder();
    }

    private void enableLocationTracking(final boolean requestPermission)
    {
        // If the initial camera is still pending and location is unusable, the initial move is
        // queued and waiting stops. The last known fix then goes through onLocationChanged, and a
        // non-null fix can trigger the initial move in updateLocation instead.
        boolean fineLocation = PermissionUtils.hasLocationPermission(requireContext());
        boolean locationEnabled = PermissionUtils.isLocationEnabled(requireContext());

        // Without location the initial camera position is applied right away
        if (interactive && awaitingPermission && (!fineLocation || !locationEnabled)) {
            onMapInteractionReady(MapInteraction::moveToInitialCamera);
            awaitingPermission = false;
        }

        if (requestPermission) {
            // The fragment overload's result is not used here; onRequestPermissionsResult calls
            // this method again with false, so that path does not call it a second time.
            PermissionUtils.hasLocationPermission(this);
        }

        onLocationChanged(PermissionUtils.getLastLocation(requireContext()));
    }

    private MapView.OnDidFinishLoadingStyleListener getStyleLoadListener()
    {
        if (styleLoadListener == null) {
            styleLoadListener = () -> updateOfflineConnection();
        }
        return styleLoadListener;
    }

    private void updateOfflineConnection()
    {
        // Offline mode is on - disable all connection attempts through Mapbox
        if (OfflineModeSettings.isOfflineMode(requireContext())) {
            Mapbox.setConnected(false);
        } else {
            // null hands the connection state back to Mapbox's own detection.
            Mapbox.setConnected(null);
        }

        // Content loading waits until the map interaction and content both exist.
        onMapInteractionReady(mapInteraction -> loadMapContent(mapInteraction));
    }

    private void loadMapContent(MapInteraction mapInteraction)
    {
        // Skipped once the fragment is detached, being removed or the view destroyed, because this
        // queued call may run late. Loads content, initialises and applies the style, then sets up
        // the location component, which needs the fully loaded style.
        if (!isDetached() && !isRemoving() && !mapView.isDestroyed()) {
            mapDataLoader.load(this,
                    mapStyle,
                    mapInteraction.mapboxMap,
                    MapDataHandler.Action.LOAD);

            mapStyle.initialize((Application) requireContext()
                    .getApplicationContext(), mapInteraction.mapboxMap);

            mapStyle.applyTo(mapInteraction.mapboxMap, getContext());

            mapInteraction.setupLocationComponent();
        }
    }

    /**
     * Recreate the map view with the currently selected map.
     */
    private void reloadMap()
    {
        // Needs a selector from the view model, so nothing happens before onMapStyleChanged or
        // while the fragment is being removed.
        if (mapStyleSource == null || isRemoving()) {
            return;
        }

        // mapStyle is replaced before the view is built so attribution, label colours and
        // telemetry follow the new selection.
        mapStyle = mapStyleSource.createSelectedMap(requireContext());
        updateAttributionText();
        updateLabelColors();

        if (Mapbox.getTelemetry() != null) {
            // Telemetry requests are switched off for the HYBRID style and on for the others.
            Mapbox.getTelemetry().setUserTelemetryRequestState(mapStyle.getStyleName() != BaseMapStyle.Name.HYBRID);
        }

        // The component belongs to the old map, so it is dropped and setupLocationComponent
        // creates a new one.
        disableLocationComponent();

        // The old map view can't be re-used
        if (mapView != null) {
            mapView.removeOnDidFinishLoadingStyleListener(getStyleLoadListener());

            // Walks the old view down from the fragment's lifecycle state before destroying it: a
            // resumed fragment pauses and stops it, a started one only stops it.
            if (getLifecycle().getCurrentState() == Lifecycle.State.STARTED) {
                mapView.onStop();
            } else if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                mapView.onPause();
                mapView.onStop();
            }

            mapView.onDestroy();
            rootLayout.removeView(mapView);

            mapView = null;
        }
        // Nulling mapInteraction makes onMapInteractionReady queue work until the new map is
        // ready.
        mapInteraction = null;

        // The new view starts at the last camera position. Logo and attribution are drawn by this
        // fragment's own views, and the compass is set later by applyOptions.
        MapboxMapOptions mapboxMapOptions = new MapboxMapOptions()
                .logoEnabled(false)
                .camera(lastCameraPosition)
                .attributionEnabled(false)
                .compassEnabled(false);

        mapView = new MapView(requireContext(), mapboxMapOptions);
        mapView.addOnDidFinishLoadingStyleListener(getStyleLoadListener());
        // Index 0 places the map below the overlay views of the root layout.
        rootLayout.addView(mapView, 0);
        // Two ready callbacks: the lambda sets the style on the map, and this fragment's
        // onMapReady builds the MapInteraction. The finished style load then runs
        // updateOfflineConnection and content loading.
        mapView.getMapAsync((OnMapReadyCallback) mapboxMap -> onMapReadyCallback(mapboxMap));
        mapView.onCreate(savedState);
        savedState = null;
        mapView.getMapAsync(this);

        // Bring the new map view to the current lifecycle state
        if (getLifecycle().getCurrentState() == Lifecycle.State.STARTED) {
            mapView.onStart();
        } else if (getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            mapView.onStart();
            mapView.onResume();
        }

        if (mapListener != null && mapStyle != null) {
            mapListener.onMapStyleApplied(MapBoxFragment.this, mapStyle);
        }
        // Once ready, publishes the camera state and sets the maximum zoom: 18 for vector styles,
        // the configured global maximum otherwise.
        onMapInteractionReady(mapInteraction -> onMapInteractionUpdated(mapInteraction));

        if (mapStyle != null && getResources().getBoolean(R.bool.watch__enabled)) {
            TileSnapshotHandler.sendMapDetails(requireContext(), mapStyle.getStyle(requireContext()));
        }
    }

    private void onMapReadyCallback(MapboxMap mapboxMap)
    {
        // Mapbox is set online before the style loads; updateOfflineConnection may switch it off
        // again after the style has loaded.
        Mapbox.setConnected(true);
        mapboxMap.setStyle(mapStyle.getStyle(requireContext()));
    }

    private void applyMapStyle(MapboxMap mapboxMap)
    {
        Mapbox.setConnected(true);
        mapboxMap.setStyle(mapStyle.getStyle(requireContext()));
    }

    private void onMapInteractionUpdated(MapInteraction mapInteraction)
    {
        onCameraMoved(mapInteraction.mapboxMap.getCameraPosition(), mapInteraction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds);

        if (mapStyle.isVector()) {
            setZoomRange(mapInteraction.mapboxMap, null, 18.0D);
        } else {
            setZoomRange(mapInteraction.mapboxMap, null, (double) getResources().getInteger(R.integer.global_max_zoom_level));
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState)
    {
        final LayoutHolder layout =
                LayoutHolder.inflate(R.layout.fragment_map_box, inflater, container);

        rootLayout = (ViewGroup) layout.findView(R.id.root_layout);

        infoLayout = (FrameLayout) layout.findView(R.id.map_info_layout);
        // Only the top and bottom paddings are applied here; start and end keep the layout's
        // values until setMapPadding animates all four.
        infoLayout.setPadding(
                infoLayout.getPaddingStart(), paddingTop,
                infoLayout.getPaddingEnd(), paddingBottom);

        scaleView = (MapScaleView) layout.findView(R.id.map_scale_view);
        // Scale and altitude start hidden; camera moves and updateAltitude reveal them.
        scaleView.setVisibility(View.GONE);

        altitudeView = (TextView) layout.findView(R.id.map_altitude_view);
        altitudeView.setVisibility(View.GONE);
        ViewUtilsKt.setBold(altitudeView);

        copyrightView = (TextView) layout.findView(R.id.map_copyright_view);
        copyrightView.setOnClickListener(v -> showAttributionDialog(v));

        // The layout's bottom padding is captured once so the inset listener can restore it when
        // the window no longer extends behind the navigation bar.
        final int initialPaddingBottom = copyrightView.getPaddingBottom();
        copyrightView.setOnApplyWindowInsetsListener((v, insets) -> applyBottomInset(initialPaddingBottom, v, insets));

        logoView = (ImageView) layout.findView(R.id.map_box_logo);

        zoomButtons = layout.findView(R.id.map_zoom_buttons);
        // Each button steps one zoom level through zoomBy.
        layout.findView(R.id.map_zoom_in).setOnClickListener(v -> zoomBy(1.0));
        layout.findView(R.id.map_zoom_out).setOnClickListener(v -> zoomBy(-1.0));

        debugTextView = (TextView) layout.findView(R.id.map_debug_text_view);

        return layout.getRoot();
    }

    private void showAttributionDialog(View anchor)
    {
        if (mapStyle == null) {
            return;
        }

        final Set<AttributionEntry> attributions = mapStyle.getAttributions();
        if (attributions == null) {
            return;
        }

        final List<String> attributionItems = new ArrayList<>();
        final List<String> linkItems = new ArrayList<>();
        for (AttributionEntry attribution : attributions) {
            attributionItems.add(attribution.getShort());
            linkItems.add(attribution.getLink());
        }
        attributionItems.add(getString(R.string.map_attribution_report_error));

        final String path = getOa().projectX().portalPageUrl(ProjectModuleX.PortalPage.MAP_COPYRIGHT);
        linkItems.add(path);

        final AlertDialogFragment dialog = AlertDialogFragment.builder()
                .title(getString(R.string.map_attribution_popup_title))
                .cancelable(true)
                .closeOnSelection(true)
                .items(attributionItems)
                .values(linkItems)
                .build();
        showDialog(dialog, DIALOG_TAG_MAP_COPYRIGHT);
    }

    private WindowInsets applyBottomInset(final int initialPadding, final View v, final WindowInsets insets)
    {
        if (getActivity() != null) {
            // Move above the navigation bar when the layout extends behind it
            if ((getActivity().getWindow().getDecorView().getWindowSystemUiVisibility()
                    & View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION) != 0) {
                v.setPadding(
                        v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                        insets.getSystemWindowInsetBottom());
            } else {
                v.setPadding(
                        v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(),
                        initialPadding);
            }
        }
        // The insets are returned unchanged so other views still receive them; with no activity
        // the padding is left as it is.
        return insets;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Observing with the view lifecycle owner ends these observers with the view; a new
        // selector rebuilds the map and new content loads into it.
        viewModel.getMapSelector().observe(getViewLifecycleOwner(), this::onMapStyleChanged);
        viewModel.getMapContent().observe(getViewLifecycleOwner(), this::onMapContentChanged);
        // Feed items are observed only while the map is visible; setUserVisible adds or removes
        // that observer later.
        if (userVisibleHint) {
            viewModel.getFeedItems().observe(getViewLifecycleOwner(), createEventObserver());
        }
    }

    private void onMapStyleChanged(MapSelector mapSelector)
    {
        mapStyleSource = mapSelector;

        // Each new selector rebuilds the whole map view.
        reloadMap();
    }

    private void onMapContentChanged(MapContent mapData)
    {
        this.mapDataLoader = mapData;

        // UPDATE here, while loadMapContent uses LOAD after each style load.
        onMapInteractionReady(mapInteraction -> updateMapContent(mapInteraction));

        // New content may complete the conditions for queued work that was waiting only for it.
        notifyPendingListeners();
    }

    private void updateMapContent(MapInteraction mapInteraction)
    {
        mapDataLoader.load(this,
                mapStyle,
                mapInteraction.mapboxMap,
                MapDataHandler.Action.UPDATE);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
        // Preference and broadcast listeners registered here are removed in onStop, so changes
        // made while stopped are not seen.
        MapLayerStore.registerListener(requireContext(), mapThemeListener);
        OfflineModeSettings.registerListener(requireContext(), offlineModeListener);
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .registerOnSharedPreferenceChangeListener(developerPrefsListener);
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(resumeListener, SplashScreenReceiver.intentFilter());
        LocalBroadcastManager.getInstance(requireContext())
                .registerReceiver(fragmentListener, FragmentSwitchListener.intentFilter());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mapView != null) {
            mapView.onPause();
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The camera saved here is what getInitialCameraPosition falls back to when no usable
        // location is known.
        if (mapInteraction != null) {
            // Remember the current camera position
            new CameraPositionStore(requireContext())
                    .saveCameraPosition(mapInteraction.getCameraPosition());
        }
        if (mapView != null) {
            mapView.onStop();
        }
        MapLayerStore.unregisterListener(requireContext(), mapThemeListener);
        OfflineModeSettings.unregisterListener(requireContext(), offlineModeListener);
        PreferenceManager.getDefaultSharedPreferences(requireContext())
                .unregisterOnSharedPreferenceChangeListener(developerPrefsListener);
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(resumeListener);
        LocalBroadcastManager.getInstance(requireContext())
                .unregisterReceiver(fragmentListener);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        if (mapView != null && !mapView.isDestroyed()) {
            mapView.onSaveInstanceState(outState);
        }

        // Without a map interaction, neutral values are written in place of the fields.
        if (mapInteraction != null) {
            outState.putInt(STATE_PADDING_START, paddingStart);
            outState.putInt(STATE_PADDING_TOP, paddingTop);
            outState.putInt(STATE_PADDING_END, paddingEnd);
            outState.putInt(STATE_PADDING_BOTTOM, paddingBottom);
            outState.putBoolean(STATE_OFFLINE_MODE, saveOfflineMode);
            outState.putSerializable(STATE_COMPASS_TRACKING, trackingMode);
        } else {
            outState.putInt(STATE_PADDING_START, 0);
            outState.putInt(STATE_PADDING_TOP, 0);
            outState.putInt(STATE_PADDING_END, 0);
            outState.putInt(STATE_PADDING_BOTTOM, 0);
            outState.putBoolean(STATE_OFFLINE_MODE, false);
            outState.putSerializable(STATE_COMPASS_TRACKING, MapTrackingMode.NONE);
        }
        outState.putBoolean(STATE_MAP_USER_VISIBLE_HINT, userVisibleHint);
        outState.putBoolean(STATE_SHOW_MAP_SCALE, showMapScaleView);
        outState.putParcelable(STATE_INITIAL_VISIBLE_BBOX, new BoundingBoxWrapper(initialVisibleBox));
        outState.putParcelable(STATE_INITIAL_ZOOMED_BBOX, new BoundingBoxWrapper(initialZoomedBox));

        super.onSaveInstanceState(outState);
    }


    @Override
    public void onLowMemory()
    {
        super.onLowMemory();

        if (mapView == null || mapView.isDestroyed()) {
            return;
        }

        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // The queued work is dropped rather than run later against a new view.
        disableLocationComponent();
        if (mapView != null) {
            mapView.removeOnDidFinishLoadingStyleListener(getStyleLoadListener());

            mapView.onDestroy();
        }
        pendingSplit.clear();
        mapView = null;
        mapInteraction = null;
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults)
    {
        // The helper's return value becomes awaitingPermission, then tracking is re-run without
        // requesting again.
        awaitingPermission = PermissionUtils.onLocationPermissionsResult(requireContext(),
                requestCode,
                permissions,
                grantResults);

        enableLocationTracking(false);
    }

    /*
     * LOCATION LAYER
     */

    public void onLocationChanged(final Location location)
    {
        // Only use these updates if no active location source delivers them
        if (locationSource == null || !locationSource.isTrackingEnabled() ||
                !locationSource.getLocationData().hasActiveObservers()) {
            // For example, a source that tracks but whose LiveData has no active observers still
            // lets these fixes through.
            updateLocation(location);
        }
    }

    private void disableLocationComponent()
    {
        // Only an activated component is switched off and loses its compass engine; the field is
        // cleared either way so setupLocationComponent creates a fresh one.
        if (locationComponent != null) {
            if (locationComponent.isLocationComponentActivated()) {
                locationComponent.setCompassEngine((CompassEngine) null);
                locationComponent.setLocationComponentEnabled(false);
            }
            locationComponent = null;
        }
    }

    private void updateLocation(final Location location)
    {
        // Pushes the fix into the component, stores it as lastLocation and refreshes the altitude
        // label; a null fix changes nothing.
        if (locationComponent != null && location != null) {
            locationComponent.forceLocationUpdate(location);
        }
        if (location != null) {
            // The first non-null fix while awaitingPermission queues the initial camera move,
            // once.
            if (interactive && awaitingPermission) {
                onMapInteractionReady(MapInteraction::moveToInitialCamera);
                awaitingPermission = false;
            }

            lastLocation = location;

            updateAltitude(null);
        }
    }

    @Override
    public void onCameraTrackingDismissed()
    {
        // Stop tracking when the user moves the map manually
        if (trackingMode != MapTrackingMode.NONE) {
            // Goes through the public setTrackingMode, which also updates the keep-screen-on flag
            // and the location sources.
            mapInteraction.setTrackingMode(MapTrackingMode.NONE);
        }
    }

    @Override
    public void onCameraTrackingChanged(final int currentMode)
    {
        // Padding is re-pushed on tracking changes because updateLocationPadding pushes it only
        // while the camera tracks.
        updateLocationPadding();
    }

    private Observer<FeedItem> createEventObserver()
    {
        return feedItem -> onFeedItem(feedItem);
    }

    private void onFeedItem(FeedItem feedItem)
    {
        // Null items are dropped; compass data is updated only while the component is activated.
        if (feedItem == null) {
            return;
        }

        if (locationComponent != null && locationComponent.isLocationComponentActivated()) {
            trackingRecorder.updateCompassData(feedItem);
        }

        if (eventListener != null) {
            eventListener.onFeedItem(MapBoxFragment.this, feedItem);
        }
    }


    /*
     * MAP
     */

    @Override
    public void onMapReady(final MapboxMap mapboxMap)
    {
        // Runs for each new map view; the MapInteraction is created first because the listeners
        // and OoiMarkerPlacer below use it.
        mapInteraction = new MapInteraction(mapboxMap);

        clickListener = point -> onMapClick(point);

        longClickListener = point -> onMapLongClick(point);

        // Starts with the global maximum zoom; onMapInteractionUpdated narrows it to 18 for vector
        // styles.
        setZoomRange(mapInteraction.mapboxMap, null, (double) getResources().getInteger(R.integer.global_max_zoom_level));
        applyDeveloperSettings(mapInteraction);
        scaleView.setMetersPerPixel(getScaleMetersPerPixel(mapInteraction.mapboxMap.getProjection()));
        mapInteraction.mapboxMap.addOnCameraIdleListener((MapboxMap.OnCameraIdleListener)
                () -> onCameraIdle());
        mapInteraction.mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener()
        {
            @Override
            public void onMoveBegin(MoveGestureDetector detector)
            {
                // Gesture callbacks reach the listener only while the fragment is resumed.
                if (isResumed() && mapListener != null) {
                    mapListener.onMoveStarted(MapBoxFragment.this);
                }
            }

            @Override
            public void onMove(MoveGestureDetector detector)
            {
                if (isResumed()) {
                    // During a drag the scale, altitude and offline availability follow the
                    // current projection.
                    Projection projection = mapInteraction.mapboxMap.getProjection();
                    scaleView.setMetersPerPixel(getScaleMetersPerPixel(projection));

                    LatLngBounds latLngBounds = projection.getVisibleRegion(false).latLngBounds;
                    updateAltitude(latLngBounds);
                    onCameraMoved(mapInteraction.mapboxMap
                            .getCameraPosition(), latLngBounds);
                    if (mapListener != null) {
                        mapListener.onMove(MapBoxFragment.this);
                    }
                }
            }

            @Override
            public void onMoveEnd(MoveGestureDetector detector)
            {
                if (isResumed() && mapListener != null) {
                    mapListener.onMoveEnded(MapBoxFragment.this);
                }
            }
        });
        mapInteraction.mapboxMap.addOnCameraMoveListener((MapboxMap.OnCameraMoveListener)
                () -> onCameraMove());
        mapInteraction.mapboxMap.addOnScaleListener(new MapboxMap.OnScaleListener()
        {
            @Override
            public void onScaleBegin(StandardScaleGestureDetector detector)
            {
                if (isResumed() && mapListener != null) {
                    mapListener.onGestureStarted(MapBoxFragment.this);
                }
            }

            @Override
            public void onScale(StandardScaleGestureDetector detector)
            {
                if (isResumed() && mapListener != null) {
                    mapListener.onGestureChanged(MapBoxFragment.this);
                }
            }

            @Override
            public void onScaleEnd(StandardScaleGestureDetector detector)
            {
                if (isResumed() && mapListener != null) {
                    mapListener.onGestureEnded(MapBoxFragment.this);
                }
            }
        });
        // Info-window clicks return true, the window content comes from getInfoWindow, and
        // onMarkerClick also returns true, which consumes the marker click.
        mapInteraction.mapboxMap.setOnInfoWindowClickListener((MapboxMap.OnInfoWindowClickListener)
                marker -> onInfoWindowClick(marker));
        mapInteraction.mapboxMap.setInfoWindowAdapter((MapboxMap.InfoWindowAdapter)
                marker -> getInfoWindow(marker));
        mapInteraction.mapboxMap.setOnMarkerClickListener((MapboxMap.OnMarkerClickListener)
                marker -> onMarkerClick(marker));

        mapInteraction.mapboxMap.getUiSettings().setLogoEnabled(false);
        // A non-interactive map ignores all gestures.
        if (!interactive) {
            mapInteraction.mapboxMap.getUiSettings().setAllGesturesEnabled(false);
        }

        snippetClickHandler = new OoiMarkerPlacer(requireContext(),
                mapInteraction.mapboxMap,
                mapView,
                mapInteraction,
                new OoiMarkerPlacer.SnippetMarkerCallback()
                {
                    @Override
                    public boolean acceptSnippetDrop(OoiSnippet snippet, LatLng location)
                    {
                        // A drop first closes info windows; without a listener the drop is
                        // accepted.
                        if (MapBoxFragment.this.mapInteraction != null) {
                            MapBoxFragment.this.mapInteraction.closeInfoWindows();
                        }

                        return mapListener == null || mapListener.onSnippetMarkerClicked(MapBoxFragment.this,
                                snippet, location);
                    }

                    @Override
                    public void onSnippetMoved(
                            OoiSnippet snippet,
                            LatLng oldLocation, LatLng newLocation)
                    {
                        if (mapListener != null) {
                            mapListener.onSnippetMarkerMoved(MapBoxFragment.this,
                                    snippet, oldLocation, newLocation);
                        }
                    }
                });

        // Runs work queued before the map existed, if the content is also there.
        notifyPendingListeners();

        onCameraMoved(mapInteraction.mapboxMap.getCameraPosition(), mapInteraction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds);

        // With the splash enabled and navigation blocked, tracking setup waits for resumeListener
        // or fragmentListener.
        if (!getResources().getBoolean(R.bool.splash__enabled) || !navigator().isBlocked()) {
            enableLocationTracking(true);
        }
    }

    private boolean onMapClick(LatLng point)
    {
        return onMapInteraction(point, false);
    }

    private boolean onMapLongClick(LatLng point)
    {
        return onMapInteraction(point, true);
    }

    /**
     * The bounds are read after the guards below, once mapInteraction is known to exist.
     */
    private void onCameraIdle()
    {
        if (!isResumed()) {
            return;
        }
        if (mapInteraction == null || mapInteraction.mapboxMap == null) {
            return;
        }
        LatLngBounds latLngBounds = mapInteraction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds;
        // Only process on change
        if (lastBounds != null && lastBounds.equals(latLngBounds)) {
            return;
        }

        // Stored before notifying, so the next idle with the same bounds returns early.
        lastBounds = latLngBounds;

        if (mapListener != null) {
            mapListener.onVisibleBoundsChanged(MapBoxFragment.this);
        }

        CameraPosition cameraPosition = mapInteraction.mapboxMap.getCameraPosition();
        // The view model receives the zoom and the new bounds.
        viewModel.updateBounds(cameraPosition.zoom,
                latLngBounds);
    }

    private void onCameraMove()
    {
        // Stores the camera for rebuilt views and, with developer info on, writes camera, bounds,
        // area and meters per pixel into the debug label, one item per line.
        if (isResumed() && mapInteraction != null && mapInteraction.mapboxMap != null) {
            Projection projection = mapInteraction.mapboxMap.getProjection();
            CameraPosition cameraPosition = mapInteraction.mapboxMap.getCameraPosition();

            lastCameraPosition = cameraPosition;
            LatLngBounds latLngBounds = projection.getVisibleRegion(false).latLngBounds;
            if (debugTextView.getVisibility() == View.VISIBLE) {
                double boundingBoxArea = LocationRequests.computeArea(BoundsConverter.toRegion(latLngBounds));
                String formattedArea = FormatterFactory.of(requireContext())
                        .createAreaFormatter()
                        .fromArea(boundingBoxArea)
                        .format();
                debugTextView.setText("Camera:\n" +
                        cameraPosition.toString().replaceAll("\\[", "[\n").replaceAll(", ", "\n").replaceAll(",", "\n") + "\n\n" +
                        "Bounds:\n" +
                        latLngBounds.toString().replaceAll("; ", "\n").replaceAll(";", "\n") + "\n\n" +
                        "Area:" + formattedArea + "\n\n" +
                        "MetersPerPixel:" + projection.getMetersPerPixelAtLatitude(cameraPosition.target.getLatitude()));
            }
            if (mapListener != null) {
                mapListener.onCameraMoved(MapBoxFragment.this, cameraPosition, latLngBounds);
            }
            scaleView.setMetersPerPixel(getScaleMetersPerPixel(projection));

            // Scale value, scale visibility, altitude and offline availability all follow the new
            // camera.
            mapInteraction.updateScaleVisibility(cameraPosition);

            updateAltitude(latLngBounds);

            onCameraMoved(cameraPosition, latLngBounds);
        }
    }

    private boolean onInfoWindowClick(final Marker marker)
    {
        // A dummy marker is resolved to its snippet by snippet id in the loaded content, and the
        // listener hears of it only if the snippet is found. Other markers report their id, which
        // is null for an unregistered marker; every path returns true.
        final String markerId = mapInteraction.getMarkerId(marker);

        if (INFO_WINDOW_DUMMY_MARKER_TAG.equals(markerId)) {
            String snippetId = mapInteraction.getSnippetId(markerId);
            OoiSnippet selectedSnippet = (mapDataLoader != null) ? mapDataLoader.getSnippet(snippetId) : null;
            if (selectedSnippet != null && mapListener != null) {
                mapListener.onSnippetInfoWindowClicked(MapBoxFragment.this, selectedSnippet);
            }
        } else {
            if (mapListener != null) {
                mapListener.onMarkerInfoWindowClicked(MapBoxFragment.this, markerId, marker);
            }
        }

        return true;
    }

    private View getInfoWindow(Marker marker)
    {
        // Without a listener, or when the listener gives no view, an empty FrameLayout is returned
        // instead of null.
        if (mapListener != null) {
            final String markerId = mapInteraction.getMarkerId(marker);
            if (INFO_WINDOW_DUMMY_MARKER_TAG.equals(markerId)) {
                String snippetId = mapInteraction.getSnippetId(markerId);
                final OoiSnippet snippet = (mapDataLoader != null) ? mapDataLoader.getSnippet(snippetId) : null;
                if (snippet != null) {
                    final View view = mapListener.getSnippetInfoWindow(MapBoxFragment.this, snippet);
                    if (view != null) {
                        return view;
                    }
                }
            } else {
                final View view = mapListener.getMarkerInfoWindow(MapBoxFragment.this, mapInteraction.getMarkerId(marker), marker);
                if (view != null) {
                    return view;
                }
            }
        }
        return new FrameLayout(requireContext());
    }

    private boolean onMarkerClick(final Marker marker)
    {
        // Open info windows close first; clicks on registered markers other than the dummy one are
        // reported, unregistered ones (null id) are not. Every path returns true.
        mapInteraction.closeInfoWindows();
        if (mapListener != null) {
            String markerId = mapInteraction.getMarkerId(marker);
            if (markerId != null && !markerId.equals(INFO_WINDOW_DUMMY_MARKER_TAG)) {
                mapListener.onMarkerClicked(MapBoxFragment.this, mapInteraction.getMarkerId(marker), marker);
            }
        }

        return true;
    }

    // Properties

    /**
     * Allows other components to know if the map is visible
     *
     * @return whether the map is visible
     */
    boolean isMapVisible()
    {
        return userVisibleHint;
    }

    /**
     * Deliver the {@link #mapInteraction} to all waiting listeners once the map and its content are ready.
     */
    private void notifyPendingListeners()
    {
        // Called from onMapReady and onMapContentChanged, whichever completes the pair last; the
        // queue is drained in insertion order.
        if (mapDataLoader == null || mapInteraction == null) {
            return;
        }

        while (!pendingSplit.isEmpty()) {
            final ResultListener<MapInteraction> pendingListener = pendingSplit.poll();
            if (pendingListener != null) {
                if (mapInteraction != null) {
                    pendingListener.onResult(mapInteraction);
                }
            }
        }
    }

    /**
     * Handles clicks on the locate button.
     *
     * @param clickType the click type of the button
     */
    void onLocateButtonClicked(final ClickType clickType)
    {
        // Does nothing without permission or with location off; a known fix outside the map bounds
        // shows a toast instead. The tracking listener is removed before the click is handled.
        if (PermissionUtils.hasLocationPermission(this)) {
            if (!PermissionUtils.isLocationEnabled(requireContext())) {
                return;
            }

            final Location location = PermissionUtils.getLastLocation(getContext());
            if (location != null && GeoUtils.isOutsideMapBounds(getContext(),
                    GeoConversionsKt.toApiLocation(location))) {
                Toast.makeText(getContext(), R.string.alert_not_in_project_region, Toast.LENGTH_LONG).show();
                return;
            }
            if (locationComponent != null) {
                locationComponent.removeOnCameraTrackingChangedListener(this);
            }

            onMapInteractionReady(mapInteraction -> handleClick(clickType, mapInteraction));
        }
    }

    private static void handleClick(
            final ClickType clickType,
            final MapInteraction mapInteraction)
    {
        // A single click moves to next(), a double click to next().next(); double clicks are
        // ignored while tracking.
        MapTrackingMode trackingMode = mapInteraction.getTrackingMode();

        // A double click only applies when tracking is off
        if (clickType == ClickType.DOUBLE_CLICK && trackingMode != MapTrackingMode.NONE) {
            return;
        }

        // Pick the next mode, a double click skips one mode
        MapTrackingMode nextMode;
        if (clickType == ClickType.SINGLE_CLICK) {
            nextMode = trackingMode.next();
        } else {
            nextMode = trackingMode.next().next();
        }

        // Moving from any tracking mode to FOLLOW first animates the bearing to 0 and applies
        // FOLLOW when that animation ends.
        if (trackingMode != MapTrackingMode.NONE && nextMode == MapTrackingMode.FOLLOW) {
            // Reset the bearing before following again
            final MapTrackingMode finalTrackingMode = nextMode;
            mapInteraction.animateCamera(new CameraPosition.Builder(mapInteraction.mapboxMap.getCameraPosition())
                            .bearing(0.0)
                            .build(),
                    (interaction, completed) -> applyTrackingMode(finalTrackingMode, interaction, completed));
        } else {
            mapInteraction.setTrackingMode(nextMode);
        }
    }

    /**
     * Ignores completed, so a cancelled bearing animation still switches the mode.
     */
    private static void applyTrackingMode(final MapTrackingMode trackingMode,
            final MapInteraction mapInteraction,
            final boolean completed)
    {
        mapInteraction.setTrackingMode(trackingMode);
    }

    /*
     * PUBLIC
     */

    /**
     * Wait for this MapBoxFragment to be ready (and initialized).
     *
     * @param listener listener
     */
    public void onMapInteractionReady(
            final ResultListener<MapInteraction> listener)
    {
        // Runs the listener at once when the map view, interaction and content all exist;
        // otherwise queues it in order, and queued work is lost if the view is destroyed first.
        if (mapView == null || mapInteraction == null || mapDataLoader == null) {
            pendingSplit.add(listener);
        } else {
            listener.onResult(mapInteraction);
        }
    }

    public BoundingBox getInitialZoomedBox()
    {
        return initialZoomedBox;
    }

    /*
     * UI HANDLING
     */

    /**
     * Specify if the map is currently visible.
     *
     * @param visible true if the map is showing
     */
    protected void setUserVisible(final boolean visible)
    {
        // Before the map is ready only the flag changes.
        userVisibleHint = visible;

        if (mapInteraction == null) {
            return;
        }

        // Hiding sets tracking to NONE and stops feed-item observation; showing calls
        // setTrackingMode with the stored mode and observes feed items again.
        if (!visible) {
            mapInteraction.setTrackingMode(MapTrackingMode.NONE);
            viewModel.getFeedItems().removeObservers(getViewLifecycleOwner());
        } else {
            mapInteraction.setTrackingMode(trackingMode);
            viewModel.getFeedItems().observe(getViewLifecycleOwner(), createEventObserver());
        }
    }

    /**
     * Define padding-start, padding-top, padding-end and padding-bottom when UI above the map
     * takes up space.
     *
     * @param startPadding  Padding start (in pixels) or -1 for no change
     * @param topPadding    Padding top (in pixels) or -1 for no change
     * @param endPadding    Padding end (in pixels) or -1 for no change
     * @param bottomPadding Padding bottom (in pixels) or -1 for no change
     */
    protected void setMapPadding(final int startPadding,
            final int topPadding, final int endPadding, final int bottomPadding)
    {
        // -1 keeps a side and other negatives become 0: (-1, 120, -5, 300) keeps start, sets top
        // 120, end 0 and bottom 300.
        paddingStart = startPadding != -1
                ? Math.max(startPadding, 0)
                : this.paddingStart;

        paddingTop = topPadding != -1
                ? Math.max(topPadding, 0)
                : this.paddingTop;

        paddingEnd = endPadding != -1
                ? Math.max(endPadding, 0)
                : this.paddingEnd;

        paddingBottom = bottomPadding != -1
                ? Math.max(bottomPadding, 0)
                : this.paddingBottom;

        // The info overlay animates to the new padding, and a tracking camera receives it at once
        // through updateLocationPadding.
        if (infoLayout != null) {
            PaddingAnimator.animatePadding(infoLayout,
                    paddingStart, paddingTop, paddingEnd, paddingBottom);
        }

        updateLocationPadding();
    }

    /**
     * Pushes padding without animation only while the camera mode is not 8; otherwise it waits for
     * the next moveCamera or animateCamera.
     */
    private void updateLocationPadding()
    {
        // 8 is the camera mode without tracking
        if (locationComponent != null && locationComponent.getCameraMode() != 8 && mapInteraction != null) {
            mapInteraction.mapboxMap.moveCamera(CameraUpdateFactory.paddingTo(
                    new double[] {
                            paddingStart,
                            paddingTop,
                            paddingEnd,
                            paddingBottom }));
        }
    }

    private void applyDeveloperSettings(final MapInteraction mapInteraction)
    {
        // Debug drawing and the debug label follow the map-information setting.
        final DeveloperSettings settings = OAApplication.getDeveloperSettings(getContext());
        final boolean enabled = (settings != null) && settings.isMapInformationEnabled();

        if (mapInteraction != null) {
            mapInteraction.mapboxMap.setDebugActive(enabled);
        }

        if (debugTextView != null) {
            debugTextView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }

        // A missing setting gives -1; only values from 20 to 100 inclusive are applied, so 60 sets
        // the cap while 10 leaves it unchanged.
        int customFPS = (settings != null) ? settings.getCustomMapFps() : -1;
        if (mapView != null && customFPS >= DEVELOPER_MAX_FPS_20 && customFPS <= DEVELOPER_MAX_FPS_100) {
            mapView.setMaximumFps(customFPS);
        }
    }

    /**
     * Order for a click: a long click may place a snippet marker; the content is queried at the
     * point; an open info window or selected marker is closed; a hit snippet, segment or snippet
     * group is reported; otherwise the plain click goes to the listener.
     */
    private boolean onMapInteraction(
            final LatLng point,
            final boolean longClick)
    {
        if (mapInteraction == null) {
            return false;
        }

        if (longClick && snippetClickHandler != null && snippetClickHandler.placeMarker(mapDataLoader, point)) {
            return true;
        }

        final QueryResult queryResult =
                (mapDataLoader != null)
                        ? mapDataLoader.query(mapInteraction.mapboxMap, point)
                        : null;

        // Closing an info window or deselecting a marker consumes the click unless features were hit
        boolean hasFeatureCleanup = false;
        final Pair<String, OoiSnippet> snippetFeature = mapInteraction.takeInfoWindowSnippet();
        if (snippetFeature != null) {
            if (mapListener != null) {
                mapListener.onSnippetInfoWindowClosed(MapBoxFragment.this, snippetFeature.second);
            }
            if (queryResult != null && !queryResult.isEmpty()) {
                hasFeatureCleanup = true;
            } else {
                return true;
            }
        }
        // Reached only if no info window was closed, or the query hit features.
        final Pair<String, Marker> objectFeature = mapInteraction.takeSelectedMarker();
        if (objectFeature != null) {
            if (mapListener != null) {
                mapListener.onMarkerDeselected(MapBoxFragment.this, objectFeature.first,
                        objectFeature.second);
            }
            if (queryResult != null && !queryResult.isEmpty()) {
                hasFeatureCleanup = true;
            } else {
                return true;
            }
        }

        // A single snippet takes precedence over a segment, and a segment over a snippet group.
        if (queryResult != null && !queryResult.isEmpty()) {
            final OoiSnippet snippet = queryResult.getSnippet();
            if (snippet != null) {
                if (longClick) {
                    if (mapListener != null) {
                        mapListener.onSnippetLongClicked(MapBoxFragment.this, snippet);
                    }
                } else {
                    if (mapListener != null) {
                        mapListener.onSnippetClicked(MapBoxFragment.this, snippet);
                    }
                }
                return true;
            }
            final Segment segment = queryResult.getSegment();
            if (segment != null) {
                if (longClick) {
                    if (mapListener != null) {
                        mapListener.onSegmentLongClicked(MapBoxFragment.this, segment, point);
                    }
                } else {
                    if (mapListener != null) {
                        mapListener.onSegmentClicked(MapBoxFragment.this, segment, point);
                    }
                }
                return true;
            }
            final List<OoiSnippet> snippets = queryResult.getSnippets();
            if (snippets != null) {
                if (longClick) {
                    if (mapListener != null) {
                        mapListener.onSnippetsLongClicked(MapBoxFragment.this, point, snippets);
                    }
                } else {
                    if (mapListener != null) {
                        mapListener.onSnippetsClicked(MapBoxFragment.this, point, snippets);
                    }
                }
                return true;
            }
        }

        // After a cleanup with a hit that none of the branches above handled, the click is
        // reported unconsumed; otherwise the listener decides, and without a listener it is not
        // consumed.
        return hasFeatureCleanup ? false
                : mapListener != null
                ? (longClick ? mapListener.onMapLongClicked(MapBoxFragment.this, point)
                : mapListener.onMapClicked(MapBoxFragment.this, point))
                : false;
    }

    /*
     * INTERNAL
     */

    private double getScaleMetersPerPixel(
            final Projection projection)
    {
        // Uses the latitude under the scale view's screen position, so the scale matches its own
        // place on screen rather than the map centre.
        final int[] scalePosition = new int[2];
        scaleView.getLocationOnScreen(scalePosition);
        return projection.getMetersPerPixelAtLatitude(projection.fromScreenLocation(new PointF(scalePosition[0], scalePosition[1])).getLatitude());
    }

    private CameraPosition getInitialCameraPosition()
    {
        final Location location = PermissionUtils.getLastLocation(getContext());

        // At least zoom 13: a current zoom of 15 stays 15, a zoom of 8 or no map gives 13.
        double zoom = Math.max((mapInteraction != null ? mapInteraction.mapboxMap.getCameraPosition().zoom : 0.0),
                13.0);

        // Order: last fix inside the map bounds; else the camera stored in onStop; else the
        // project's map centre at the configured zoom; else a fixed fallback target.
        if (location != null && !GeoUtils.isOutsideMapBounds(getContext(), GeoConversionsKt.toApiLocation(location))) {
            return new CameraPosition.Builder()
                    .target(new LatLng(location.getLatitude(), location.getLongitude()))
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .zoom(zoom)
                    .build();
        }

        // Restore the previous camera position when there is no location
        CameraPosition lastCameraPosition = new CameraPositionStore(requireContext())
                .loadCameraPosition();
        if (lastCameraPosition != null) {
            return lastCameraPosition;
        }

        // Project based default map position
        final ProjectSettings mapSettings = OAApplication.getProjectSettings(getContext());
        if (mapSettings != null) {
            final ApiLocation mapLocation = mapSettings.getMapCenter();
            return new CameraPosition.Builder()
                    .target(new LatLng(mapLocation.getLatitude(), mapLocation.getLongitude()))
                    .zoom(getResources().getInteger(R.integer.map__zoom))
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .build();
        } else {
            return new CameraPosition.Builder()
                    .target(new LatLng(47.5675, 10.245))
                    .padding(paddingStart, paddingTop, paddingEnd, paddingBottom)
                    .zoom(getResources().getInteger(R.integer.map__zoom))
                    .build();
        }
    }

    /**
     * Sets the map's own zoom range (a null bound stays as it is), narrowed by the page's options
     * (a max zoom of -1 is the map's own).
     */
    private void setZoomRange(final MapboxMap mapboxMap, final Double minZoom, final Double maxZoom)
    {
        ownMinZoom = minZoom != null ? minZoom : ownMinZoom;
        ownMaxZoom = maxZoom != null ? maxZoom : ownMaxZoom;
        // Own range 8..20 with page options min 10 and max 16 gives 10..16; with a page max of -1
        // the maximum stays 20.
        mapboxMap.setMinZoomPreference(Math.max(ownMinZoom, pageOptions.minZoom));
        mapboxMap.setMaxZoomPreference(pageOptions.maxZoom == -1 ? ownMaxZoom : Math.min(ownMaxZoom, pageOptions.maxZoom));
    }

    /** The zoom buttons' step: one level in or out. */
    private void zoomBy(final double levels)
    {
        // Goes through onMapInteractionReady, so a tap before the map is ready zooms once it is;
        // the zoom update is not padded by withPadding.
        onMapInteractionReady(map -> map.mapboxMap.animateCamera(CameraUpdateFactory.zoomBy(levels)));
    }

    private int getMinZoomLevel()
    {
        // 7 in destination app builds, 1 otherwise.
        return getResources().getBoolean(R.bool.destination_app__enabled)
                ? 7
                : 1;
    }

    @Override
    public void onItemClicked(AlertDialogFragment dialog, int which)
    {
        String tag = dialog.getTag();
        // Only the attribution dialog's items open a link, in the web view module.
        if (DIALOG_TAG_MAP_COPYRIGHT.equals(tag)) {
            String[] links = dialog.getDialogTags();
            if (links != null) {
                if (which >= 0 && which <= links.length) {
                    String linkUrl = links[which];
                    navigator().openModule(WebViewModule.newInstance(linkUrl), null);
                }
            }
        }
    }

    private void updateLabelColors()
    {
        final int colorRes = mapStyle.hasDarkBackground(requireContext())
                ? R.color.oa_white
                : R.color.oa_gray_4b;
        final int labelColor = ContextCompat.getColor(requireContext(), colorRes);
        copyrightView.setTextColor(labelColor);
        scaleView.setPaintColor(labelColor);
        altitudeView.setTextColor(labelColor);
    }

    private void updateAttributionText()
    {
        final Context context = getContext();
        if (context == null) {
            return;
        }

        // Short texts are joined with commas, so entries "A" and "B" give "A, B". The logo shows
        // only when page options allow it and an entry's short text equals the Mapbox credit.
        final Set<AttributionEntry> attributions = CollectionUtils.safeCopy(mapStyle.getAttributions());

        StringBuilder sb = new StringBuilder();

        // Only show the logo for Mapbox attributions
        logoView.setVisibility(View.GONE);
        for (AttributionEntry attribution : attributions) {
            sb.append(sb.length() == 0 ? "" : ", ");
            sb.append(attribution.getShort());
            if (pageOptions.logoEnabled && attribution.getShort().equals("© Mapbox")) {
                logoView.setVisibility(View.VISIBLE);
            }
        }
        copyrightView.setText(sb.toString());

        // Leave room for the logo
        int width = DisplayUtils.dpToPxInt(context, (logoView.getVisibility() == View.VISIBLE ? 92.0F : 5.0F));
        // The label's start padding leaves 92 dp for a visible logo, or 5 dp without it.
        copyrightView.setPaddingRelative(
                width, copyrightView.getPaddingTop(), copyrightView.getPaddingEnd(), copyrightView.getPaddingBottom());
    }

    /**
     * The minimum zoom level while saving offline.
     *
     * @return int
     */
    private int getSaveOfflineMinZoom()
    {
        // With project bounds the minimum is 1; otherwise raster styles use the phone or tablet
        // resource value and vector styles their own.
        if (getProjectBoundingBox() != null) {
            return 1;
        }

        if (!mapStyle.isVector()) {
            return DeviceUtils.isTablet(getActivity())
                    ? getResources().getInteger(R.integer.save_offline_min_zoom_level_tablet)
                    : getResources().getInteger(R.integer.save_offline_min_zoom_level);
        } else {
            return getResources().getInteger(R.integer.save_offline_min_zoom_level_vector);
        }
    }

    private BoundingBox getProjectBoundingBox()
    {
        ProjectSettings mapSettings = OAApplication.getProjectSettings(getContext());
        return (mapSettings != null) ? mapSettings.getBoundingBox() : null;
    }

    private void onCameraMoved(CameraPosition cameraPosition, LatLngBounds bounds)
    {
        // Save-offline availability is recomputed in the feature gate's callback, offline-map
        // availability directly here; each listener call happens only when its flag flips.
        UserFeatureGate.observeOfflineStorage(this, granted -> onOfflineAccessChecked(cameraPosition, bounds, granted));
        if (updateOfflineMapInRegion(cameraPosition, bounds)) {
            if (mapListener != null) {
                mapListener.onOfflineMapAvailabilityChanged(this, offlineMapInRegion);
            }
        }
    }

    /**
     * The Kotlin callback type needs a Unit return, and null is returned in its place.
     */
    private kotlin.Unit onOfflineAccessChecked(CameraPosition cameraPosition, LatLngBounds bounds, Boolean granted)
    {
        if (updateSaveOfflineAvailable(cameraPosition, bounds, granted.booleanValue())) {
            if (mapListener != null) {
                mapListener.onSaveOfflineAvailabilityChanged(this, inRegion);
            }
        }
        return null;
    }

    private void updateAltitude(LatLngBounds bounds)
    {
        // Shown only on an interactive map with scale enabled, a fix with nonzero altitude, and
        // the fix inside the given bounds or else the visible region; a fix at 0.0 m hides the
        // label.
        if (interactive && showMapScaleView) {
            Location location = lastLocation;
            if (location != null && location.hasAltitude() && lastLocation.getAltitude() != 0.0 && mapInteraction != null
                    && (bounds != null && bounds.contains(GeoConversionsKt.toLatLng(lastLocation))
                    || mapInteraction.mapboxMap.getProjection().getVisibleRegion(false).latLngBounds.contains(GeoConversionsKt.toLatLng(lastLocation)))) {
                altitudeView.setText(FormattedText.ofResource(requireContext(), R.string.meter_above_sealevel)
                        .withValue(FormatterFactory.of(requireContext()).createAltitudeFormatter().formatAltitude(lastLocation.getAltitude()))
                        .format());
                altitudeView.setVisibility(View.VISIBLE);
                return;
            }
        }
        altitudeView.setVisibility(View.GONE);
    }

    private boolean updateSaveOfflineAvailable(CameraPosition cameraPosition, LatLngBounds bounds, boolean hasAccess)
    {
        // Allowed for an offline-capable style when the build is a destination app, access is
        // granted, or the gate reports access.
        boolean oldValue = inRegion;
        if (mapStyle != null && mapStyle.isOfflineCapable()
                && (getResources().getBoolean(R.bool.destination_app__enabled)
                || OfflineAccess.isGranted(requireContext()) || hasAccess)) {
            BoundingBox projectBox = getProjectBoundingBox();
            if (projectBox != null) {
                // With project bounds, the view's box built from its corner latitudes and
                // longitudes must intersect them.
                inRegion = projectBox.intersects(BoundingBox.builder()
                        .southWest(ApiLocation.builder().longitude(bounds.getLonWest()).latitude(bounds.getLatSouth()).build())
                        .northEast(ApiLocation.builder().latitude(bounds.getLatNorth()).longitude(bounds.getLonEast()).build())
                        .build());
            } else {
                // Without project bounds, the zoom must reach getSaveOfflineMinZoom.
                inRegion = cameraPosition.zoom >= getSaveOfflineMinZoom();
            }
        } else {
            inRegion = false;
        }
        return oldValue != inRegion;
    }

    private boolean updateOfflineMapInRegion(CameraPosition cameraPosition, LatLngBounds bounds)
    {
        // Reset to false, then set when any saved offline map box intersects the view; returns
        // whether the flag flipped.
        boolean oldValue = offlineMapInRegion;
        offlineMapInRegion = false;
        List<OfflineMapsContent.MapMarker> entries = viewModel.getMapMarkers();
        if (!entries.isEmpty() && bounds != null) {
            // Needs a named base map and a zoom of at least getSaveOfflineMinZoom; with project
            // bounds that minimum is 1, so nearly any zoom qualifies.
            if (mapStyle != null && mapStyle.getBaseMap() != null && mapStyle.getBaseMap().getName() != null
                    && cameraPosition.zoom >= getSaveOfflineMinZoom()) {
                BoundingBox box = GeoConversionsKt.toBoundingBox(bounds);
                for (OfflineMapsContent.MapMarker entry : entries) {
                    if (box.intersects(entry.getBbox())) {
                        offlineMapInRegion = true;
                        break;
                    }
                }
            }
        }
        return oldValue != offlineMapInRegion;
    }
}
