/*
 * Runs each of the app's features the way a user reaches it, on the host set up by AppRun: the
 * torch from the power button, title taps, shakes and the proximity sensor, the draggable power
 * button, the info and settings screens, vibration modes, wake locks, auto-off and auto-shutdown,
 * and camera failures. A test that needs a non-default setting commits it to prefs before
 * launching, because the app reads settings at launch. Assertions read shadow state: torch mode of
 * camera "0", drawable ids, the latest toast, vibrator time and sensor listeners. Timed features
 * are reached by moving the app's stored times back and polling with waitFor, not by waiting out
 * the real delay.
 */
package com.raldaren.shakeflashlightledpro;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each job of the app, run from its start as a user runs it. */
public class JobsTest extends AppRun {

    /**
     * Reads the level and flags the lock was created with from its private mFlags field, by
     * reflection.
     */
    static int wakeLockFlags(PowerManager.WakeLock lock) {
        return ReflectionHelpers.getField(lock, "mFlags");
    }

    @Test
    public void serviceTakesTheWakeLockTheSettingsAskForAndRegistersTheAccelerometer() {
        // With default settings the service holds a partial wake lock and listens to the
        // accelerometer only, not to proximity.
        launchWithService();
        assertTrue(app.wakeLock.isHeld());
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, wakeLockFlags(app.wakeLock));
        assertTrue(shadowOf(sensorManager).hasListener(app.sensorListener, accelerometer));
        assertFalse(shadowOf(sensorManager).hasListener(app.sensorListener, proximity));

        // The first service is destroyed and shakeDetect is toggled on the settings screen; a
        // second service, built without a start intent, is then created and destroyed before
        // alwaysBright is committed.
        service.destroy();
        clickPreference(openSettings(main.get()), "shakeDetect");
        Robolectric.buildService(MyService.class).create().destroy();
        // commit writes synchronously, so the relaunch below reads alwaysBright as true.
        prefs.edit().putBoolean("alwaysBright", true).commit();
        launchWithService();
        // Set before launch, alwaysBright gives FULL_WAKE_LOCK alone; ticked on the settings
        // screen it gives FULL plus SCREEN_BRIGHT, as the settings test checks.
        assertEquals(PowerManager.FULL_WAKE_LOCK, wakeLockFlags(app.wakeLock));
        assertTrue(app.wakeLock.isHeld());
    }

    @Test
    public void powerButtonTogglesTorchAndIcons() {
        MainActivity activity = launchWithService();
        // Clears the vibration recorded during launch, so only this press's buzz is measured.
        ShadowVibrator.reset();
        // The service switched the torch on when it started, so this first press switches it off
        // and all three buttons show their off icons.
        activity.powerButton.performClick();
        assertFalse(torchOn());
        assertEquals(R.drawable.power_off, icon(activity.powerButton));
        assertEquals(R.drawable.settings_off, icon(activity.settingsButton));
        assertEquals(R.drawable.info_off, icon(activity.infoButton));
        // In the default vibration mode, switching off buzzes for 70 ms.
        assertEquals(70, shadowOf(app.vibrator).getMilliseconds());

        activity.powerButton.performClick();
        assertTrue(torchOn());
        assertEquals(R.drawable.power_on, icon(activity.powerButton));
        assertEquals(R.drawable.settings_on, icon(activity.settingsButton));
        assertEquals(R.drawable.info_on, icon(activity.infoButton));

        // Camera "0" is replaced by one whose characteristics hold no flash or strength entries,
        // and three more presses must still give off, on, then off.
        shadowOf(cameraManager).removeCamera("0");
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        activity.powerButton.performClick();
        activity.powerButton.performClick();
        assertEquals(R.drawable.power_on, icon(activity.powerButton));
        activity.powerButton.performClick();
        assertFalse(torchOn());
    }

    @Test
    public void vibrationModeChoosesWhichSwitchBuzzes() {
        // Mode "1" buzzes only on switching on: the first press, switching off the torch the
        // service lit, gives 0 ms and the second gives 70 ms.
        prefs.edit().putString("useVibration", "1").commit();
        MainActivity activity = launchWithService();
        ShadowVibrator.reset();
        activity.powerButton.performClick();
        assertEquals(0, shadowOf(app.vibrator).getMilliseconds());
        activity.powerButton.performClick();
        assertEquals(70, shadowOf(app.vibrator).getMilliseconds());

        // Paused before the commit, because the app writes its settings on pause and would
        // overwrite "2" with the "1" it holds.
        main.pause();
        prefs.edit().putString("useVibration", "2").commit();
        activity = launch();
        ShadowVibrator.reset();
        // Mode "2" is the reverse: switching on gives 0 ms and switching off gives 70 ms.
        activity.powerButton.performClick();
        assertTrue(torchOn());
        assertEquals(0, shadowOf(app.vibrator).getMilliseconds());
        activity.powerButton.performClick();
        assertEquals(70, shadowOf(app.vibrator).getMilliseconds());
    }

    @Test
    public void titleDoubleTapTogglesTorchAndSingleTapDoesNot() throws InterruptedException {
        MainActivity activity = launchWithService();
        // The torch is on from the service start: the first tap alone leaves it on, and the
        // second, right after, switches it off and updates the power icon.
        activity.titleText.performClick();
        assertTrue(torchOn());
        activity.titleText.performClick();
        assertFalse(torchOn());
        assertEquals(R.drawable.power_off, icon(activity.powerButton));

        // After 600 ms of real time the earlier tap no longer pairs with a new one, so a single
        // tap leaves the torch off.
        Thread.sleep(600);
        activity.titleText.performClick();
        assertFalse(torchOn());
    }

    /**
     * Dispatches one touch at window coordinates x, y with down time and event time both set to
     * now and no meta state.
     */
    static void touch(View window, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void longPressDragsPowerButtonWithinBoundsAndItsPlaceIsKept() {
        MainActivity activity = launchWithService();
        ImageButton button = activity.powerButton;
        // The button starts centred in dragBounds: for example bounds 480 wide and a 100-wide
        // button give x = 240 - 50 = 190.
        int width = activity.dragBounds.getWidth(), half = button.getWidth() / 2;
        assertEquals(width / 2 - half, button.getX(), 0);
        assertEquals(activity.dragBounds.getHeight() / 2 - button.getHeight() / 2, button.getY(), 0);

        View window = activity.getWindow().getDecorView();
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // x, y is the button's centre on screen, where the touches land; startX and startY are its
        // position within its parent, which the drag changes.
        float x = at[0] + half, y = at[1] + button.getHeight() / 2f, startX = button.getX(), startY = button.getY();
        touch(window, MotionEvent.ACTION_DOWN, x, y);
        // Advancing the main looper clock by the long-press timeout fires the pending long press,
        // which starts the drag and shows drag_me.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()));
        assertEquals(R.drawable.drag_me, icon(button));
        // A move far past the corner is clamped: x stops at width - half and y at -half, so up to
        // half the button may leave the bounds.
        touch(window, MotionEvent.ACTION_MOVE, x + 5000, y - 5000);
        assertEquals(width - half, button.getX(), 0);
        assertEquals(-half, button.getY(), 0);
        // The button follows the finger's offset from the down point: (+30, -20) gives startX + 30
        // and startY - 20.
        touch(window, MotionEvent.ACTION_MOVE, x + 30, y - 20);
        assertEquals(startX + 30, button.getX(), 0);
        assertEquals(startY - 20, button.getY(), 0);
        touch(window, MotionEvent.ACTION_UP, x + 30, y - 20);
        // After release the icon returns to power_on, and the torch, on since the service start,
        // is still on.
        idle();
        assertEquals(R.drawable.power_on, icon(button));
        assertTrue(torchOn());

        main.pause();
        // Pausing saves x truncated to an int, as a string under powerButtonX, and the next launch
        // places the button there.
        assertEquals(String.valueOf((int) startX + 30), prefs.getString("powerButtonX", null));
        assertEquals(startX + 30, launch().powerButton.getX(), 0);

        // Paused before the commit because pausing writes powerButtonX too; a stored 5000 is
        // clamped at launch to width - half, as during a drag.
        main.pause();
        prefs.edit().putString("powerButtonX", "5000").commit();
        assertEquals(width - half, launch().powerButton.getX(), 0);
    }

    @Test
    public void infoButtonShowsDialog() {
        // The dialog must show app_name as title, rate1 as message, the info_dialog icon and rate2
        // on its positive button.
        launch().infoButton.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.rate1), shadowOf(dialog).getMessage().toString());
        assertEquals(R.drawable.info_dialog, shadowOf(dialog).getIconId());
        assertEquals(app.getString(R.string.rate2),
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void settingsOpenFromButtonAndMenuAndCloseWithUp() {
        MainActivity activity = launch();
        activity.settingsButton.performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // RoboMenu takes the inflated options, so the settings item can be found and selected.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.action_settings);
        assertTrue(activity.onOptionsItemSelected(item));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        ActionBar actionBar = settings.get().getActionBar();
        // SettingsActivity shows the up arrow, and selecting home finishes it.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(settings.get()).clickMenuItem(android.R.id.home));
        assertTrue(settings.get().isFinishing());
    }

    @Test
    public void settingsScreenChangesTheAppAndItsSensorsAndWakeLock() {
        MainActivity activity = launchWithService();
        SettingsActivity screen = openSettings(activity);
        // The version title joins app_summary, the version name and, when
        // ApplicationClass.debuggable is set, a debug suffix.
        assertEquals(app.getString(R.string.app_summary) + " 1.0" + (ApplicationClass.debuggable ? " (DEBUG mode)" : ""),
                screen.findPreference("version_info").getTitle().toString());

        // A list choice reaches the app at once: sensitivity 8 becomes app.shakeSensitivity and
        // shows as the summary.
        choose(screen, "shakeSensitivity", "8");
        assertEquals(8, app.shakeSensitivity);
        assertEquals("8", screen.findPreference("shakeSensitivity").getSummary().toString());
        // 3600000 ms is 60 × 60 × 1000, one hour; the preview toast names it as "1 hour".
        choose(screen, "autoShutdownTime", "3600000");
        assertEquals(3600000, app.autoShutdownTime);
        assertEquals(app.getString(R.string.settings_shutdown_time_preview) + " 1 hour "
                + app.getString(R.string.settings_shutdown_time_later), ShadowToast.getTextOfLatestToast());

        // Unticking shakeDetect removes the app's listener from every sensor; ticking again
        // registers it on the accelerometer.
        clickPreference(screen, "shakeDetect");
        assertFalse(app.shakeDetect);
        assertFalse(shadowOf(sensorManager).hasListener(app.sensorListener));
        clickPreference(screen, "shakeDetect");
        assertTrue(shadowOf(sensorManager).hasListener(app.sensorListener, accelerometer));

        // app.wakeLock is replaced when alwaysBright changes, so the old partial lock is kept to
        // check that it was released.
        PowerManager.WakeLock partial = app.wakeLock;
        clickPreference(screen, "alwaysBright");
        assertFalse(partial.isHeld());
        assertTrue(app.wakeLock.isHeld());
        assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, wakeLockFlags(app.wakeLock));
    }

    @Test
    public void settingsAreReadAtLaunchWithUnknownValuesFallingBackAndWrittenOnPause() {
        // Two lists get values they offer and two get values they don't: sensitivity 42 and
        // shutdown time 7.
        prefs.edit().putString("flashAutoOffTime", "60000").putString("shakeDirection", "3")
                .putString("shakeSensitivity", "42").putString("autoShutdownTime", "7").commit();
        SettingsActivity screen = openSettings(launch());
        // The pause inside openSettings writes back what the app read: known values unchanged, 42
        // fallen back to 5, 7 to 1800000 (30 minutes), and the unset useVibration and shakeDetect
        // as "3" and true.
        assertEquals("60000", prefs.getString("flashAutoOffTime", null));
        assertEquals("3", prefs.getString("shakeDirection", null));
        assertEquals("5", prefs.getString("shakeSensitivity", null));
        assertEquals("1800000", prefs.getString("autoShutdownTime", null));
        assertEquals("3", prefs.getString("useVibration", null));
        assertTrue(prefs.getBoolean("shakeDetect", false));
        // Summaries show the entry, not the stored value: 60000 reads as "1 minute" and direction
        // "3" as "Both".
        assertEquals("1 minute", screen.findPreference("flashAutoOffTime").getSummary().toString());
        assertEquals("Both", screen.findPreference("shakeDirection").getSummary().toString());
    }

    @Test
    public void shakeOnXTogglesTorchAndButtons() throws InterruptedException {
        MainActivity activity = launchWithService();
        // The torch is on from the service start; a spread of 12 on x leaves it on, while 20
        // switches it off.
        shake(0, 12, 1000);
        assertTrue(torchOn());
        shake(0, 20, 2000);
        assertFalse(torchOn());
        assertEquals(R.drawable.power_off, icon(activity.powerButton));

        // After 600 ms of real time, a spread of 20 on z does nothing under the default direction,
        // and the same spread on x switches the torch back on.
        Thread.sleep(600);
        shake(2, 20, 3000);
        assertFalse(torchOn());
        shake(0, 20, 4000);
        assertTrue(torchOn());
        assertEquals(R.drawable.power_on, icon(activity.powerButton));
    }

    @Test
    public void shakeThresholdFollowsSensitivityAndDirection() {
        // Sensitivity 10 with direction "2": a spread of 20 on x is ignored, 4 on z is not enough
        // and 6 on z switches the torch off.
        prefs.edit().putString("shakeSensitivity", "10").putString("shakeDirection", "2").commit();
        launchWithService();
        shake(0, 20, 1000);
        shake(2, 4, 2000);
        assertTrue(torchOn());
        shake(2, 6, 3000);
        assertFalse(torchOn());
    }

    /**
     * Sends one proximity reading to the registered listeners, then idles the main looper.
     */
    void proximity(float distance) {
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(proximity, new float[]{distance}).build());
        idle();
    }

    @Test
    public void pocketModeFollowsProximityAndSwitchingOffByHandUnchecksIt() throws InterruptedException {
        MainActivity activity = launchWithService();
        SettingsActivity screen = openSettings(activity);
        // Ticking pocketMode adds a proximity listener next to the accelerometer one.
        clickPreference(screen, "pocketMode");
        assertTrue(shadowOf(sensorManager).hasListener(app.sensorListener, proximity));
        assertTrue(shadowOf(sensorManager).hasListener(app.sensorListener, accelerometer));

        // A reading of 0 switches the torch off, and a reading of 5, the sensor's maximum range,
        // switches it on again and shows pocketModeButton.
        proximity(0);
        assertFalse(torchOn());
        proximity(5);
        assertTrue(torchOn());
        assertEquals(View.VISIBLE, activity.pocketModeButton.getVisibility());

        CheckBoxPreference pocketMode = (CheckBoxPreference) screen.findPreference("pocketMode");
        // Switching off with the power button unticks pocketMode, polled for with waitFor; after
        // that a reading of 5 no longer switches the torch on.
        activity.powerButton.performClick();
        waitFor(() -> !pocketMode.isChecked());
        assertFalse(pocketMode.isChecked());
        proximity(5);
        assertFalse(torchOn());
    }

    @Test
    public void torchBlinksBeforeAutoOffThenSwitchesOff() throws InterruptedException {
        // 60000 ms gives a one-minute auto-off.
        prefs.edit().putString("flashAutoOffTime", "60000").commit();
        MainActivity activity = launchWithService();
        ShadowVibrator.reset();
        // Moving flashOnTime back 50 s puts the torch 50 s into its minute, where it blinks:
        // oneshot icon, a toast with the count 15 and a 70 ms buzz.
        app.flashOnTime -= 50000;
        waitFor(() -> icon(activity.powerButton) == R.drawable.oneshot);
        assertEquals(R.drawable.oneshot, icon(activity.powerButton));
        assertEquals(app.getString(R.string.twinkle) + " 15" + app.getString(R.string.count),
                ShadowToast.getTextOfLatestToast());
        assertEquals(70, shadowOf(app.vibrator).getMilliseconds());
        // 600 ms of looper time later the power_on icon is back and the torch is on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(torchOn());
        assertEquals(R.drawable.power_on, icon(activity.powerButton));

        // Another 20 s back puts it 70 s in, past the minute, so the torch goes off and the toast
        // names the limit as "1 minute".
        app.flashOnTime -= 20000;
        waitFor(() -> !torchOn());
        assertFalse(torchOn());
        assertEquals(R.drawable.power_off, icon(activity.powerButton));
        assertEquals(app.getString(R.string.flash_was_off) + " 1 minute)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoShutdownClosesTheAppAndStopsTheService() throws InterruptedException {
        // 600000 ms is ten minutes without a toggle before shutdown.
        prefs.edit().putString("autoShutdownTime", "600000").commit();
        MainActivity activity = launchWithService();
        // The lock is read now so it can still be checked after the activity is destroyed.
        PowerManager.WakeLock wakeLock = app.wakeLock;
        // Moving lastToggleTime back 700 s passes the 600 s limit, so the app finishes
        // MainActivity with a toast naming "10 minutes".
        app.lastToggleTime -= 700000;
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.auto_shutdown) + "10 minutes" + app.getString(R.string.auto_shutdown2),
                ShadowToast.getTextOfLatestToast());

        // Destroying the finished activity stops MyService, releases the wake lock and leaves the
        // torch off.
        main.pause().stop().destroy();
        assertEquals(MyService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(wakeLock.isHeld());
        assertFalse(torchOn());
    }

    @Test
    public void cameraFailuresShowTheirToasts() {
        // Disabled before launch, so getCameraIdList throws CameraAccessException while the app
        // starts, and it toasts camera_unavailable.
        TestCamera.disabled = true;
        MainActivity activity = launch();
        assertNotEquals("", app.getString(R.string.camera_unavailable));
        assertEquals(app.getString(R.string.camera_unavailable), ShadowToast.getTextOfLatestToast());

        // The press makes setTorchMode throw, so the toast is flash_torch_on plus " on" and the
        // icon stays off.
        activity.powerButton.performClick();
        assertEquals(app.getString(R.string.flash_torch_on) + " on", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.power_off, icon(activity.powerButton));

        // Enabled for one press that turns the torch on, then disabled, so switching off fails
        // with the " off" toast and the icon stays on.
        TestCamera.disabled = false;
        activity.powerButton.performClick();
        TestCamera.disabled = true;
        activity.powerButton.performClick();
        assertEquals(app.getString(R.string.flash_torch_on) + " off", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.power_on, icon(activity.powerButton));
    }

    @Test
    public void refusedCameraPermissionShowsToast() {
        // Built without granting the camera, so MainActivity requests it with code 100; the
        // refusal is then delivered by hand and its toast checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("카메라 권한이 필요합니다", ShadowToast.getTextOfLatestToast());
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
    }
}
