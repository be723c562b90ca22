package com.zendelix.showcase.community.image;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.zendelix.hohetauern.R;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.Logger;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helper with logic for activities that can pick or take images.
 */
public class ImageIntentHelper
{

    /**
     * Asks the media scanner to scan the given file.
     *
     * @param photoUri the {@link Uri} of the file to scan
     */
    public static void broadcastMediaScan(Context context, Uri photoUri)
    {
        // A null context turns this into a no-op instead of throwing.
        if (context == null) {
            return;
        }

        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(photoUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Creates an Intent for loading images with an external app.
     *
     * @param fragment    The fragment used for loading the Intent
     * @param requestCode The request code used for the return call
     */
    public static void openGalleryPicker(BaseFragment fragment, int requestCode)
    {
        fragment.startActivityForResult(
                IntentFactory.createContentPickerIntent(
                        "", "image/*"),
                requestCode);
    }

    /**
     * Creates a Capture Image Intent, which is used by the camera app to create the image.
     *
     * @param fragment    The fragment used for loading the Intent
     * @param photoUri    the {@link Uri} to save to
     * @param requestCode The request code used for the return call
     */
    public static void openCamera(BaseFragment fragment, Uri photoUri, int requestCode)
    {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        //noinspection ConstantConditions
        if ((takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) &&
                (null != photoUri)) {
            // The File where the photo should go
            File photoFile = new File(photoUri.getPath());

            // The file path is wrapped in a FileProvider content URI so the camera app can write
            // to it; the authority must match the provider declared for the app.
            Uri realPhotoUri = FileProvider.getUriForFile(fragment.getContext(), "com.zendelix.hohetauern.files", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, realPhotoUri);

            fragment.startActivityForResult(takePictureIntent, requestCode);
        }
    }

    public static Uri createImageUri(Fragment fragment)
    {
        return createImageUri(fragment, null);
    }

    public static Uri createImageUri(Fragment fragment, @Nullable String fileSuffix)
    {
        Context context = fragment.getContext();
        if (context == null) {
            return null;
        }
        // Create an image file name
        String imageFileName = new SimpleDateFormat("yyyy-MM-dd'_'HH-mm-ss", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        if (fileSuffix != null) {
            imageFileName += fileSuffix;
        }
        // Default to .jpg if there is no extension
        if ((imageFileName.lastIndexOf(".") == -1) || (imageFileName.lastIndexOf(".") == 0)) {
            imageFileName += ".jpg";
        }

        // Falls back to the cache folder; null is returned only when there is no context at all.
        File storageDir = getMediaFolder(fragment, true);
        if (storageDir == null) {
            Toast.makeText(context, context.getText(R.string.error_unknown), Toast.LENGTH_LONG).show();
            return null;
        }

        Uri imageUri = Uri.fromFile(new File(storageDir, imageFileName));

        // Notify the media scanner about the new image
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));

        return imageUri;
    }

    /**
     * Returns the folder where new images are stored.
     *
     * @param fragment         the current fragment
     * @param useCacheAsBackUp use the cache as backup solution if the external folder is not available or not used
     *
     * @return the folder where the images that will be created are stored or null if something went wrong
     */
    @Nullable
    public static File getMediaFolder(Fragment fragment, boolean useCacheAsBackUp)
    {
        Context context = fragment.getContext();
        if (context == null) {
            return null;
        }

        File folder = null;
        // The preference defaults to true, so persistent external storage is tried unless the user
        // turned it off.
        boolean persistent = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.preference_key_app_general_save_images_to_storage), true);
        if (persistent) {
            folder = getPersistentMediaFolder(fragment);
        }

        if ((folder == null) && useCacheAsBackUp) {
            folder = new File(context.getCacheDir(), "images");
            // If creating the folder fails, this is only logged, and the folder is returned
            // anyway.
            if ((!folder.exists()) && !folder.mkdirs()) {
                Logger.error("ImageIntent::getMediaFolder", "Could not create cache directory.");
            }
        }

        return folder;
    }

    @Nullable
    private static File getPersistentMediaFolder(Fragment fragment)
    {
        Context context = fragment.getContext();
        if (context == null) {
            return null;
        }

        File[] dirs = context.getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
        // Only the first external files dir, usually the primary storage, is used; any secondary
        // volumes are ignored.
        File mediaFolder = ((dirs != null) && (dirs.length > 0)) ? dirs[0] : null;
        // A null folder is returned as it is. An existing folder, or one that was created
        // successfully, is returned; only a failed mkdirs logs and returns null.
        if ((mediaFolder == null) || (mediaFolder.exists() || mediaFolder.mkdirs())) {
            return mediaFolder;
        }
        else {
            Logger.error("ImageIntent::getMediaFolder", "Could not create persistent media directory.");
            return null;
        }
    }
}
