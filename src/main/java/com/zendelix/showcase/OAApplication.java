package com.zendelix.showcase;

import android.app.Application;
import android.content.Context;

import com.mapbox.mapboxsdk.Mapbox;
import com.zendelix.geocode.ReverseGeocoder;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.utils.glide.PluggableBitmapCreatorFactory;

/**
 * The app's Application: starts analytics (no-op in this build) and Mapbox, lets Glide load map snapshots
 * (mapSnapshot: uris) and hands out the app
 * configuration. The static accessors return null for a context of another application.
 */
public class OAApplication extends Application {

    private AppConfig appConfig;
    private ProjectSettings projectSettings;
    private DeveloperSettings developerSettings;

    @Override
    public void onCreate() {
        super.onCreate();
        appConfig = new AppConfig(this);
        projectSettings = ProjectSettings.fromResources(this);
        developerSettings = new DeveloperSettings(this, appConfig);
        Analytics.initialize(this);
        // Before any map, offline region, map storage setting or watch tile uses Mapbox; the map styles come from the
        // API server, so Mapbox starts without a token.
        Mapbox.getInstance(this, null);
        // The reverse geocoder's host (the manifest's setting) for every geocoder, also those made without a context.
        ReverseGeocoder.configure(this);
        PluggableBitmapCreatorFactory.INSTANCE.setPluggableBitmapLoader(new MapSnapshotBitmapLoader(this));
    }

    private static OAApplication from(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        return app instanceof OAApplication ? (OAApplication) app : null;
    }

    public static AppConfig getAppConfig(Context context) {
        OAApplication application = from(context);
        return application == null ? null : application.appConfig;
    }

    public static AppConfig appConfig(Context context) {
        return getAppConfig(context);
    }

    public static AppConfig getConfig(Context context) {
        return getAppConfig(context);
    }

    public static AppConfig getConfiguration(Context context) {
        return getAppConfig(context);
    }

    public static ProjectSettings getProjectSettings(Context context) {
        OAApplication application = from(context);
        return application == null ? null : application.projectSettings;
    }

    public static MapSettings getMapSettings(Context context) {
        return getProjectSettings(context);
    }

    public static MapSettings mapSettings(Context context) {
        return getProjectSettings(context);
    }

    public static DeveloperSettings getDeveloperSettings(Context context) {
        OAApplication application = from(context);
        return application == null ? null : application.developerSettings;
    }

    /** Logs the stored community session in again (and validates its token) in the background. */
    public static void refreshSession(Context context) {
        new OAX(context.getApplicationContext()).communityX().user().autoLogin(true).async(null);
    }
}
