/*
 * Shows the screenshot dialog over a real VEMainActivity with native graphics. The first test
 * writes an 8x8 JPEG into the app's files dir and shows the dialog. It checks that the skyline
 * view stops while the dialog is up and that exactly one MediaStore insert carries the file's
 * name. It also checks the saved notice, the share intent and its content uri, and that dismissing
 * restarts the view without a second insert. The second test points the dialog at a file that was
 * never written and expects neither an insert nor the notice.
 */
package com.zendelix.skyline.main.screenshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import com.zendelix.skyline.R;
import com.zendelix.skyline.main.VEMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The skyline's screenshot dialog pauses the skyline view, saves the image to the gallery once and
 * shares it as image/jpeg through the app's FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VEScreenshotFragmentTest {

    @Test
    public void screenshotIsSavedToTheGalleryAndShared() throws IOException {
        VEMainActivity activity = Robolectric.buildActivity(VEMainActivity.class).setup().get();
        // The file sits in getFilesDir, which is why the shared content uri below has a "files/"
        // segment.
        File shot = new File(activity.getFilesDir(), "skyline-1.jpg");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // Any valid JPEG will do: an 8x8 bitmap at quality 90.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        VEScreenshotFragment dialog = VEScreenshotFragment.newInstance(shot, null);
        dialog.show(activity.getSupportFragmentManager(), "screenshot");
        // Idles so the dialog's view is created and the gallery save runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isVirtualEyeRunning());

        // The first insert the shadow content resolver recorded is the gallery entry. DISPLAY_NAME
        // carries the file name.
        ContentValues saved = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("skyline-1.jpg", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));
        assertEquals(View.VISIBLE, dialog.getView().findViewById(R.id.screenshot_saved_text).getVisibility());

        dialog.getView().findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/jpeg", share.getType());
        assertEquals(Uri.parse("content://com.zendelix.hohetauern.files/files/skyline-1.jpg"),
                share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Without the read grant, the app receiving the share could not open the content uri.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isVirtualEyeRunning());
        // Still one insert after dismissing: the image is saved once per dialog, not again on the
        // way out.
        assertEquals(1, shadowOf(activity.getContentResolver()).getInsertStatements().size());
    }

    @Test
    public void missingImageIsNotSavedAndShowsNoNotice() {
        VEMainActivity activity = Robolectric.buildActivity(VEMainActivity.class).setup().get();
        // gone.jpg is never written, so the dialog has no image to save.
        VEScreenshotFragment dialog = VEScreenshotFragment.newInstance(new File(activity.getFilesDir(), "gone.jpg"), null);
        dialog.show(activity.getSupportFragmentManager(), "screenshot");
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(activity.getContentResolver()).getInsertStatements().isEmpty());
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.screenshot_saved_text).getVisibility());
    }
}
