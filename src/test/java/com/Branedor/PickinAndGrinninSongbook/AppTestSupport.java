/*
 * Test helpers built on Robolectric. songFolder and write lay out song files in a temp folder, and
 * startMain points the preferences at that folder and starts MainActivity. idle and idleUntil pump
 * the main looper while background threads run for real. resetSingletons clears static instances
 * and cached preferences that would otherwise carry over between tests.
 */
package com.Branedor.PickinAndGrinninSongbook;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.Branedor.PickinAndGrinninSongbook.db.PNGDBHelper;
import com.Branedor.PickinAndGrinninSongbook.helper.BluetoothKeyhelper;
import com.Branedor.PickinAndGrinninSongbook.helper.PreferenceHelper;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a song folder, the app started on it, and the process-wide singletons
 * reset between tests (each test gets a new Application).
 */
public class AppTestSupport {

    public static void resetSingletons() throws Exception {
        // The sInstance fields are private statics, so reflection nulls them. Nulling comes first
        // so the getInstance call below does not hand back an object an earlier test made.
        Field db = PNGDBHelper.class.getDeclaredField("sInstance");
        db.setAccessible(true);
        db.set(null, null);
        Field keys = BluetoothKeyhelper.class.getDeclaredField("sInstance");
        keys.setAccessible(true);
        keys.set(null, null);
        BluetoothKeyhelper.getInstance(RuntimeEnvironment.getApplication()).clearKeyFunctionList();
        PreferenceHelper.clearCache();
    }

    public static File songFolder(String... namesAndTexts) throws IOException {
        File folder = Files.createTempDirectory("songs").toFile();
        // Arguments come as name, text pairs, and the i + 1 bound skips a trailing name that has
        // no text.
        for (int i = 0; i + 1 < namesAndTexts.length; i += 2) {
            write(new File(folder, namesAndTexts[i]), namesAndTexts[i + 1]);
        }
        return folder;
    }

    public static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Starts MainActivity on the folder (not a first run), with the storage permissions granted as
     * the device's user would, and waits for its list to load.
     */
    public static ActivityController<MainActivity> startMain(File folder, Intent intent) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The first-run flag and working folder are set before the activity is built, because
        // setup runs create, start and resume at once.
        PreferenceHelper.setFirstRunPreference(app);
        PreferenceHelper.setWorkingFolder(app, folder.getAbsolutePath());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller;
    }

    /** Runs the main looper while the AsyncTask pool works for real. */
    public static void idle() throws InterruptedException {
        // Ten rounds, each with 100 ms of looper time and a 10 ms real sleep, give pool threads
        // wall time to finish and post back to the main thread.
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    public static void idleUntil(BooleanSupplier condition, String what) throws InterruptedException {
        // Sets a 30-second wall-clock deadline. The condition is checked before each round, and
        // Assert.fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) Assert.fail("timed out waiting for " + what);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
