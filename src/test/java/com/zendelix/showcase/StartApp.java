package com.zendelix.showcase;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zendelix.showcase.buddybeacon.BuddyBeaconService;
import com.zendelix.showcase.content.audioguide.player.AudioGuideService;
import com.zendelix.showcase.trackrecorder.TrackRecorderService;
import com.zendelix.standin.StandInServer;
import com.zendelix.standin.mapbox.MapboxRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs the app in its host, Robolectric, against the stand-in server. It starts
 * the stand-in, lets Robolectric create the Application the manifest names, launches MainActivity
 * (with -Dstart.link=<uri> as a VIEW intent, or -Dstart.module=<menu item> as a module intent),
 * lets the app run for -Dstart.seconds (default 4), saves the screen as a PNG (-Dstart.png, default
 * target/start-screen.png) and prints the texts shown. It drives nothing itself. Not a test: its name
 * is outside the test patterns, so `mvn test` leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-port-xhdpi", instrumentedPackages = "com.mapbox.mapboxsdk", shadows = {
        com.zendelix.standin.mapbox.ShadowNativeMapView.class,
        com.zendelix.standin.mapbox.ShadowGLSurfaceViewMapRenderer.class,
        com.zendelix.standin.mapbox.StyleObjectShadows.ShadowLayer.class,
        com.zendelix.standin.mapbox.StyleObjectShadows.ShadowSymbolLayer.class,
        com.zendelix.standin.mapbox.StyleObjectShadows.ShadowLineLayer.class,
        com.zendelix.standin.mapbox.StyleObjectShadows.ShadowCircleLayer.class,
        com.zendelix.standin.mapbox.StyleObjectShadows.ShadowFillLayer.class,
        com.zendelix.standin.mapbox.StyleObjectShadows.ShadowRasterLayer.class,
        com.zendelix.standin.mapbox.StyleObjectShadows.ShadowSource.class,
        com.zendelix.standin.mapbox.StyleObjectShadows.ShadowRasterSource.class,
        com.zendelix.standin.mapbox.StyleObjectShadows.ShadowVectorSource.class,
        com.zendelix.standin.mapbox.StyleObjectShadows.ShadowGeoJsonSource.class})
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer.start();
        MapboxRenderer.install();
        // The platform's part: the app's services answer their pages' binds (Robolectric starts none itself).
        hostService(TrackRecorderService.class);
        hostService(AudioGuideService.class);
        hostService(BuddyBeaconService.class);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String link = System.getProperty("start.link", "");
        String module = System.getProperty("start.module", "");
        if (!link.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        } else if (!module.isEmpty()) {
            intent.putExtra(IntentFactory.EXTRA_MODULE, module);
        }

        // -Dstart.qualifiers=+mcc999: the app's resource set for these qualifiers (README: the facility pages)
        String qualifiers = System.getProperty("start.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            RuntimeEnvironment.setQualifiers(qualifiers);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();

        // The app's own clock and the stand-in's answers (which arrive on other threads) move on together.
        long seconds = Long.getLong("start.seconds", 4L);
        for (long waited = 0; waited < seconds * 1000; waited += 100) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start-screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen saved to " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
        System.out.println("Texts shown:");
        printTexts(screen, "  ");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                System.out.println("Dialog:");
                printTexts(dialog.getWindow().getDecorView(), "  ");
            }
        }
    }

    private static void hostService(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.setupService(type).onBind(intent));
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println(indent + "[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
