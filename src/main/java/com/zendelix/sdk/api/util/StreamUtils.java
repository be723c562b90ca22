package com.zendelix.sdk.api.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: content/file uris to bytes or streams (null when unreadable), streams to files, bitmaps to streams.
 */
public final class StreamUtils {

    private static final int BUFFER_SIZE = 8192;

    private StreamUtils() {
    }

    /**
     * Opens the uri (content:, file:, android.resource:) through the content resolver; null if it
     * can't be opened.
     */
    @Nullable
    public static InputStream getStreamFromUri(@NonNull Context context, @NonNull Uri uri) {
        try {
            return context.getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * All bytes behind the uri, or null if it can't be opened.
     */
    @Nullable
    public static byte[] getBytesFromUri(@NonNull Context context, @NonNull Uri uri) {
        try (InputStream input = getStreamFromUri(context, uri)) {
            if (input == null) {
                return null;
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            copyStream(input, output);
            return output.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Writes the whole stream to the file (replacing it) and closes the stream.
     */
    public static void writeStreamToFile(@NonNull InputStream input, @NonNull File file) throws IOException {
        try (InputStream in = input; OutputStream output = new FileOutputStream(file)) {
            copyStream(in, output);
        }
    }

    /**
     * Copies until the end of the input; neither stream is closed.
     */
    public static void copyStream(@NonNull InputStream input, @NonNull OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    /**
     * The bitmap encoded as png (lossless; keeps alpha), optionally recycling the bitmap.
     */
    @NonNull
    public static InputStream bitmapAsInputStream(@NonNull Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (recycle) {
            bitmap.recycle();
        }
        return new ByteArrayInputStream(output.toByteArray());
    }
}
