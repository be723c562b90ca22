/*
 * Copies an existing JPEG into the shared image collection and picks one of two paths by API
 * level. From API 29 (Q) it inserts a MediaStore row under Pictures/Skyline and streams the bytes
 * into the Uri it gets back. Below that it writes into the public Pictures/Skyline folder and asks
 * the media scanner to index the new file. Both paths go through copy, which streams in 8 KiB
 * chunks and turns a null output stream into an IOException. The source file is only read.
 */
package com.zendelix.skyline.main.screenshot;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies skyline screenshots into the device gallery (Pictures/Skyline).
 */
public final class VEScreenshotManager {

    static final String ALBUM = "Skyline";

    private VEScreenshotManager() {
    }

    /**
     * Saves the JPEG file to the gallery: through MediaStore on Android 10 and newer, else into the
     * public pictures folder followed by a media scan. True when saved; a failed copy throws.
     */
    public static boolean savephotos(Activity activity, File file) throws IOException {
        // Missing input gives false rather than an exception, so callers can tell "nothing to
        // save" apart from a failed copy, which throws.
        if (activity == null || file == null || !file.isFile()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = activity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + ALBUM);
            // insert returns null when the provider refuses the row; the throw below keeps this
            // branch from returning true without a target.
            Uri item = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (item == null) {
                throw new IOException("gallery refused " + file.getName());
            }
            // openOutputStream may hand back null, which copy checks; try-with-resources closes
            // the stream even when copy throws.
            try (OutputStream out = resolver.openOutputStream(item)) {
                copy(file, out);
            }
            return true;
        }
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), ALBUM);
        // mkdirs also returns false when the folder already exists, so the isDirectory check comes
        // first and only a folder that is still missing is an error.
        if (!album.isDirectory() && !album.mkdirs()) {
            throw new IOException("cannot create " + album);
        }
        // The source's file name is reused, so a file of that name already in the album is
        // overwritten.
        File target = new File(album, file.getName());
        try (OutputStream out = new FileOutputStream(target)) {
            copy(file, out);
        }
        // The callback is null, so the method returns before the scan finishes; without the scan
        // the picture may not appear in the gallery.
        MediaScannerConnection.scanFile(activity, new String[] {target.getPath()}, new String[] {"image/jpeg"}, null);
        return true;
    }

    private static void copy(File file, OutputStream out) throws IOException {
        if (out == null) {
            throw new IOException("no stream for " + file.getName());
        }
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
