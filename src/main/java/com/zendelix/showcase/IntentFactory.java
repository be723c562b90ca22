package com.zendelix.showcase;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import androidx.core.content.FileProvider;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds the intents the app starts: its own pages (a module of MainActivity), web and store
 * links, sharing, downloads, directions, phone and mail.
 */
public final class IntentFactory {

    /** The launcher activity, named so this class does not depend on it. */
    public static final String MAIN_ACTIVITY = "com.zendelix.showcase.MainActivity";
    /** The extra that names the module (menu item id) MainActivity opens. */
    public static final String EXTRA_MODULE = "module";
    /** The map tab zooms to the intent's bounds (MapModuleFragment.handleIntent). */
    public static final String SHOW_MAP_INTENT_ACTION = "com.zendelix.showcase.SHOW_MAP_INTENT_ACTION";
    public static final String FILE_PROVIDER_AUTHORITY = "com.zendelix.hohetauern.files";

    private IntentFactory() {
    }

    /** Opens the app at the module with this id ("search", "track_recorder", ...). */
    public static Intent createModuleIntent(Context context, String module) {
        return createHomeIntent(context).putExtra(EXTRA_MODULE, module);
    }

    public static Intent createHomeIntent(Context context) {
        return new Intent(Intent.ACTION_MAIN)
                .setClassName(context, MAIN_ACTIVITY)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** Opens the map tab. */
    public static Intent createMapIntent(Context context) {
        return createModuleIntent(context, "map");
    }

    /** Opens the map tab zoomed to the bounds, with the base map and its style variant selected. */
    public static Intent createMapIntent(Context context, LatLngBounds bounds, String baseMap, BaseMapStyle.Name variant) {
        return createMapIntent(context)
                .setAction(SHOW_MAP_INTENT_ACTION)
                .putExtra("base_map_identifier", baseMap)
                .putExtra("base_map_variant_identifier", variant != null ? variant.mRawValue : null)
                .putExtra("lat_lng_bounds", bounds);
    }

    /** Opens the detail page of an object (IntentBundles). */
    public static Intent createOoiIntent(Context context, String ooiId) {
        return createHomeIntent(context).putExtra("ooi_id", ooiId);
    }

    public static Intent createSearchIntent(Context context) {
        return createModuleIntent(context, "search");
    }

    public static Intent createSearchIntent(Context context, String module) {
        return createModuleIntent(context, module);
    }

    /**
     * A module id opens that module of the app; a link gives the intent of createIntentForUrl
     * (null for web pages, which the app shows itself).
     */
    public static Intent createIntent(Context context, String moduleOrUrl) {
        if (moduleOrUrl == null) {
            return null;
        }
        return moduleOrUrl.contains(":") ? createIntentForUrl(context, moduleOrUrl) : createModuleIntent(context, moduleOrUrl);
    }

    /** An intent for a link another app handles (mail, phone, store...); null for web pages and no link. */
    public static Intent createIntentForUrl(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        String scheme = Uri.parse(url).getScheme();
        if (scheme == null || scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            return null;
        }
        return createViewIntent(context, url);
    }

    /** The view intent for the link when an app on the device handles it, else null. */
    public static Intent resolveUrl(Context context, String url) {
        if (url == null || context == null) {
            return null;
        }
        Intent intent = createViewIntent(context, url);
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    public static Intent createViewIntent(Context context, String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent createUrlIntent(Context context, String url) {
        return createViewIntent(context, url);
    }

    public static Intent createWebIntent(Context context, String url) {
        return createViewIntent(context, url);
    }

    /** One argument: the YouTube video with this id. */
    public static Intent createIntent(String youtubeId) {
        return createYoutubeIntent(youtubeId);
    }

    public static Intent createYoutubeIntent(String youtubeId) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + Uri.encode(youtubeId)));
    }

    public static Intent createShareIntent(Context context, String url, String title) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, title == null ? url : title + "\n" + url);
        return Intent.createChooser(send, title);
    }

    /** Offers the files to other apps through the app's file provider. */
    public static void shareFiles(Context context, List<File> files, String title) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (File file : files) {
            uris.add(FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file));
        }
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** Picks a document of the MIME type; the first argument is a title for the chooser (may be empty). */
    public static Intent create(String title, String mimeType) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType(mimeType).addCategory(Intent.CATEGORY_OPENABLE);
        return title == null || title.isEmpty() ? pick : Intent.createChooser(pick, title);
    }

    public static Intent createContentPickerIntent(String title, String mimeType) {
        return create(title, mimeType);
    }

    public static Intent createDownloadsIntent(Context context) {
        return new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
    }

    /** The system page of this app (permissions, storage). */
    public static Intent createDetailsIntent(Context context) {
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
    }

    public static Intent createTtsInstallIntent(Context context) {
        return new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
    }

    /** The text-to-speech settings, or null when the device has none. */
    public static Intent createTtsEngineIntent(Context context) {
        Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    /** The point in the user's maps app, to plan the way there; null without a point. */
    public static Intent createDirectionsIntent(Context context, ApiLocation point) {
        if (point == null) {
            return null;
        }
        String latLng = point.getLatitude() + "," + point.getLongitude();
        return new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latLng + "?q=" + latLng));
    }

    public static Intent createDialIntent(String phone) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone)));
    }

    public static Intent createEmailIntent(Context context, String email) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
    }

    /** A mail to be written (the recipient chosen in the mail app) with this text and subject. */
    public static Intent createEmailIntent(Context context, String body, String subject) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_TEXT, body)
                .putExtra(Intent.EXTRA_SUBJECT, subject);
    }

    /**
     * The partner app's account-merge intent. It reaches the login pages only as their navigation
     * argument, so there is none to build here.
     */
    public static Intent viewRangerMergeAccountIntent(Context context) {
        return null;
    }
}
