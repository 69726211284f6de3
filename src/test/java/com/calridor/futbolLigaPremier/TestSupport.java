package com.calridor.futbolLigaPremier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Shared steps of the tests: serve documents on this machine, load them, wait for the main thread. */
final class TestSupport {
    static final Path SAMPLE = Paths.get("stubs/data").toAbsolutePath();

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the app's and the store stand-in's state that outlives one test in this JVM. */
    static void resetApp() {
        com.android.billingclient.api.a_2.reset();
        AppUtils.setUpdating(app(), false);
        AppUtils.savedDivision = -1;
        AppUtils.setCurrentLeague(app(), 0);
    }

    /** Serves the folder and points the app's data server setting at it. */
    static DataServer serve(Path folder) throws Exception {
        DataServer server = new DataServer(folder);
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("dataServerUrl", server.url()).commit();
        return server;
    }

    /** Runs the app's own update against the sample league and waits for its end. */
    static void loadSample() throws Exception {
        try (DataServer server = serve(SAMPLE)) {
            assertTrue(AppUtils.tryStartUpdate(app(), 100, false));
            waitFor(() -> !AppUtils.isUpdating(app()));
        }
    }

    /** Runs the main looper until the condition holds (at most about 10 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private TestSupport() {
    }
}
