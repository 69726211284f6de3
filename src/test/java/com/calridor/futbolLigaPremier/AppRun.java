/*
 * Runs one cold start under Robolectric and records where it lands. A local server of the
 * stubs/data folder is opened first, and its URL is stored under dataServerUrl before the launcher
 * is built. The main looper is then polled until the launcher starts another screen. That screen
 * is built from the captured intent, drawn into a PNG, and its visible texts are printed.
 */
package com.calridor.futbolLigaPremier;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * One start of the app: serves stubs/data on this machine, launches the launcher, lets the first
 * update finish, then writes a PNG of the screen it lands on and prints the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun {
    @Test
    public void start() throws Exception {
        try (DataServer server = new DataServer(Paths.get("stubs/data").toAbsolutePath())) {
            // commit() writes synchronously, so the URL is stored before the launcher's onCreate
            // runs.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("dataServerUrl", server.url()).commit();
            SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
            Intent next = null;
            // This polls at most 200 times at 100 ms each, about 20 seconds. The sleep lets work
            // off the main looper progress, and idle() runs what was posted to it, such as the
            // call that starts the next screen.
            for (int i = 0; i < 200 && next == null; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(splash).getNextStartedActivity();
            }
            assertNotNull("the start screen opened no screen", next);
            // The captured intent is passed on, so its extras (such as division) reach the new
            // screen. asSubclass throws ClassCastException if the named class is not an Activity.
            android.app.Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(android.app.Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = screen.getWindow().getDecorView();
            // The size comes from the configured qualifiers: 360 by 640 dp at xhdpi (2x) gives 720
            // by 1280 pixels.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            // The app.screenshot property overrides the path. The absolute form gives a bare file
            // name a parent folder to create.
            File out = new File(System.getProperty("app.screenshot", "target/screenshot.png"));
            out.getAbsoluteFile().getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("screen: " + screen.getClass().getSimpleName() + ", PNG: " + out.getAbsolutePath());
            printTexts(root);
        }
    }

    /**
     * This walks the tree depth first. A view that is not VISIBLE hides its whole subtree.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
