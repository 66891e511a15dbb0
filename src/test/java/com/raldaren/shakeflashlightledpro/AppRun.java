/*
 * Base for the app's Robolectric tests. Before every test an accelerometer and a proximity sensor
 * are added to the shadow sensor manager, and the test then drives the app through these helpers.
 * launch grants the camera and brings up MainActivity. startService builds MyService from the
 * intent MainActivity queued, and openSettings needs the main controller, so both must follow
 * launch. Helpers that cause posted work run the main looper through idle, so queued messages are
 * handled before a test asserts.
 */
package com.raldaren.shakeflashlightledpro;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does and plays the host around it: the device's sensors, the camera
 * permission, window focus, creating MyService and SettingsActivity from the intents that
 * MainActivity sent, and a user's touches on the settings list.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    /**
     * Tests read the app's shared state through this field, such as its wake lock, sensor
     * listener, vibrator and stored times.
     */
    final ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
    /**
     * Tests commit settings here before a launch, and read back what the app wrote.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Its shadow records the torch mode that torchOn reads.
     */
    final CameraManager cameraManager = app.getSystemService(CameraManager.class);
    final SensorManager sensorManager = app.getSystemService(SensorManager.class);
    /**
     * Built anew in addSensors before every test.
     */
    Sensor accelerometer, proximity;
    /**
     * Each controller stays null until a helper creates it; stopThreads destroys settings and
     * service only when they were set.
     */
    ActivityController<MainActivity> main;
    ActivityController<SettingsActivity> settings;
    ServiceController<MyService> service;

    @Before
    public void addSensors() {
        // A proximity reading of 5, which JobsTest sends, equals this maximum range.
        accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).setMaximumRange(40).build();
        proximity = SensorBuilder.newBuilder().setType(Sensor.TYPE_PROXIMITY).setMaximumRange(5).build();
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(proximity);
    }

    @After
    public void stopThreads() {
        // The flag is static, so it outlives the test instance and would otherwise carry into the
        // next test.
        TestCamera.disabled = false;
        // The null checks cover tests that never opened settings or started the service.
        if (settings != null) settings.destroy();
        if (service != null) service.destroy();
    }

    /** Launches MainActivity with the camera permission held, and gives its window focus. */
    MainActivity launch() {
        // The permission is granted before setup, so MainActivity finds it already held;
        // LaunchTest skips this and sees MainActivity request it instead.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // setup runs create, start, resume and visible; window focus is given as a separate step
        // after them.
        main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        return main.get();
    }

    /** Creates MyService from the intent that MainActivity sent. */
    MyService startService() {
        // getNextStartedService takes the intent MainActivity queued off the shadow's list; only
        // onCreate runs, not onStartCommand.
        service = Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create();
        // Work that the service posted to the main looper during onCreate is run before the caller
        // asserts.
        idle();
        return service.get();
    }

    /**
     * Most JobsTest cases start here, so the service is running and the torch has been switched on
     * at start.
     */
    MainActivity launchWithService() {
        MainActivity activity = launch();
        startService();
        return activity;
    }

    /** Taps the settings button; MainActivity pauses and SettingsActivity starts from its intent. */
    SettingsActivity openSettings(MainActivity activity) {
        activity.settingsButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Pauses MainActivity as the platform would when another screen covers it; tests read the
        // settings MainActivity writes on pause.
        main.pause();
        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        return settings.get();
    }

    /**
     * Clicks the list row whose adapter item is the very Preference object for key, by identity; a
     * key with no row clicks nothing.
     */
    static void clickPreference(SettingsActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Position and id are both passed as i; no row view is given.
            if (adapter.getItem(i) == activity.findPreference(key)) list.performItemClick(null, i, i);
        }
        // The click's posted work, such as preference change listeners, runs before the caller
        // asserts.
        idle();
    }

    /** Opens a list setting and picks the entry with the given value. */
    static void choose(SettingsActivity activity, String key, String value) {
        clickPreference(activity, key);
        ListPreference preference = (ListPreference) activity.findPreference(key);
        // The click opened the list dialog; the item at value's index among the entry values is
        // picked, and a value not offered gives index -1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(preference.findIndexOfValue(value));
        idle();
    }

    /**
     * Runs the messages already due on the main looper; delayed ones stay queued until its clock
     * moves on.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's own threads run, for up to four seconds, until done holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The loop ends without failing when time runs out, so callers assert after it; sleeping
        // lets the app's threads progress in real time, and idle runs what they posted.
        for (int i = 0; i < 40 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
    }

    boolean torchOn() {
        // Camera id "0" is the camera TestCamera adds to each CameraManager.
        return shadowOf(cameraManager).getTorchMode("0");
    }

    static int icon(ImageButton button) {
        // Resource id the button's current drawable was made from, compared against R.drawable
        // values.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Two accelerometer readings 200 ms apart, inside the 500 ms window, whose values differ by spread on one axis. */
    void shake(int axis, float spread, long timeMs) {
        // Both readings start at rest with 9.8 on z. Example: axis 0 with spread 12 gives x values
        // -6 and 6, z staying 9.8.
        float[] low = {0, 0, 9.8f}, high = {0, 0, 9.8f};
        low[axis] -= spread / 2;
        high[axis] += spread / 2;
        // Timestamps are in nanoseconds: timeMs 1000 gives 1,000,000,000 and the second reading
        // 1,200,000,000.
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, low).setTimestamp(timeMs * 1000000).build());
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, high).setTimestamp((timeMs + 200) * 1000000).build());
        idle();
    }
}
