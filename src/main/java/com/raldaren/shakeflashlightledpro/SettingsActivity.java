/*
 * Presents the app's settings screen and copies each preference value into the shared
 * ApplicationClass object. It also registers or unregisters the accelerometer and proximity sensor
 * listener, and swaps wake locks, to match the chosen flags. In onCreate every preference is given
 * the change listener, and its stored value is replayed through that listener so the app state
 * matches storage before the user touches anything. A background MonitorThread polls
 * app.shakeTriggered every 100 ms and posts a message to a handler on the main thread, where
 * pocket mode is switched off. onDestroy stops that thread, and onPause/onResume keep
 * app.pauseCount in step with the screen leaving and returning.
 */
package com.raldaren.shakeflashlightledpro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import util.AppLog;

import java.lang.ref.WeakReference;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity 
{
    
    /**
     * Holds this activity so the anonymous listener can pass it to Toast.makeText.
     */
    private final Context context = this;
    private ApplicationClass app;
    
    /**
     * Set in onDestroy; the monitor loop checks it at the top of each pass.
     */
    boolean destroyed = false;
    /**
     * Created and started at the end of onCreate and interrupted in onDestroy.
     */
    MonitorThread monitorThread;
    /**
     * Built while the activity is constructed on the main thread, so the handler delivers messages
     * there and resetPocketMode can touch preference views.
     */
    private final WeakSettingsHandler handler = new WeakSettingsHandler(this);
    /**
     * Keeps only a weak reference, so a queued message does not hold a destroyed activity in
     * memory.
     */
    static class WeakSettingsHandler extends Handler {
        private final WeakReference<SettingsActivity> activityRef;

        WeakSettingsHandler(SettingsActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            SettingsActivity activity = activityRef.get();
            // If the activity has already been collected, the message is dropped.
            if (activity != null) {
                activity.resetPocketMode(message);
            }
        }
    }

    /**
     * Only message code 0 is acted on. The flag is cleared first so the monitor stops posting.
     * setChecked persists the new value but does not call the change listener, so the listener is
     * called by hand to update app.pocketMode and the sensor registration.
     */
    private void resetPocketMode(Message msg)
    {
// 偵測到 shake 時, 將 pocketMode 關閉.
        if (msg.what ==0) {
            app.shakeTriggered = false;
            if (pocketModePreference.isChecked()) {
                pocketModePreference.setChecked(false);
                preferenceChangeListener.onPreferenceChange(
                        findPreference("pocketMode"), false);
            }
        }
    }

    /**
     * Each pass that finds the flag still set posts another message; extra messages do nothing
     * because resetPocketMode only acts while the checkbox is checked.
     */
    class MonitorThread extends Thread {
        @Override
        public void run() {
            try {
                while (!destroyed && !isInterrupted()) {
                    if (app.shakeTriggered) {
                        handler.sendEmptyMessage(0);
                    }
                    // An interrupt during this sleep throws InterruptedException and leaves
                    // through the catch branch instead of the loop condition.
                    Thread.sleep(100);
                }
                AppLog.debug("SettingActivity: Exit Monitor thread!!!!-->" + destroyed);
            } catch (
                    InterruptedException e) {
            AppLog.debug("SettingActivity: Exit Monitor thread by interrupt!!!!-->" + destroyed);
            }
        }
    }

    CheckBoxPreference pocketModePreference;
    /**
     * The single place where preference values reach the app object. The framework calls it on
     * user edits, and initPreference and resetPocketMode call it directly with stored or forced
     * values.
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // List values are matched as strings, while checkbox values arrive as Boolean and are
            // cast below.
            String stringValue = newValue.toString();
            if (preference.getKey().equals("version_info")) {
                AppLog.debug(preference.getKey());
            } else if (preference instanceof CheckBoxPreference) {
                if (preference.getKey().equals("shakeDetect")) {
                    AppLog.debug("shakeDetect ok:" + preference.getKey());
                    app.shakeDetect = (Boolean)newValue;
                    // Comparing with the saved value makes a repeated call with the same value a
                    // no-op, so replaying stored values cannot register the listener twice.
                    if (app.shakeDetect != app.savedShakeDetect) {
                        if (app.shakeDetect) {
                            // When sensorsUnregistered is true the listener is off every sensor,
                            // so each sensor that an enabled mode needs must be added back.
                            if (app.sensorsUnregistered) {
                                app.sensorManager.registerListener(app.sensorListener,
                                        app.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                        SensorManager.SENSOR_DELAY_GAME);
                                if (app.pocketMode)
                                    app.sensorManager.registerListener(app.sensorListener,
                                            app.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                                            SensorManager.SENSOR_DELAY_UI);
                                app.sensorsUnregistered = false;
                            } else {
                                // Otherwise the listener is already live, with the proximity
                                // sensor if pocket mode is on, so only the accelerometer is added.
                                app.sensorManager.registerListener(app.sensorListener,
                                        app.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                        SensorManager.SENSOR_DELAY_GAME);
                            }
                        } else {
// shakeDetect 與 pocketMode 都關閉時才取消註冊.
                            if (!app.pocketMode) {
                                app.sensorManager.unregisterListener(app.sensorListener);
                                app.sensorsUnregistered = true;
                            }
                        }
                        app.savedShakeDetect = app.shakeDetect;
                    }
                } else if (preference.getKey().equals("pocketMode")) {
                    AppLog.debug("pocketMode ok:" + preference.getKey());
                    app.pocketMode = (Boolean)newValue;
                    if (app.pocketMode != app.savedPocketMode) {
                        if (app.pocketMode) {
                            // Mirrors the shakeDetect branch: proximity is always added, and the
                            // accelerometer only if shake detection is on.
                            if (app.sensorsUnregistered) {
                                app.sensorManager.registerListener(app.sensorListener,
                                        app.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                                        SensorManager.SENSOR_DELAY_UI);
                                if (app.shakeDetect) {
                                    app.sensorManager.registerListener(app.sensorListener,
                                        app.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                        SensorManager.SENSOR_DELAY_GAME);
                                }
                                app.sensorsUnregistered = false;
                            } else {
// 先取消註冊, 再重新註冊 proximity 與 accelerometer.
                                app.sensorManager.unregisterListener(app.sensorListener);
                                app.sensorManager.registerListener(app.sensorListener,
                                        app.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                                        SensorManager.SENSOR_DELAY_UI);
                                if (app.shakeDetect) {
                                        app.sensorManager.registerListener(app.sensorListener,
                                        app.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                                        SensorManager.SENSOR_DELAY_GAME);
                                }
                                app.sensorsUnregistered = false;
                            }
                        } else {
                            // unregisterListener with no sensor argument removes the listener from
                            // all sensors, so it is only called when shake detection is also off.
                            if (!app.shakeDetect) {
                                app.sensorManager.unregisterListener(app.sensorListener);
                                app.sensorsUnregistered = true;
                            }
                        }
                        app.savedPocketMode = app.pocketMode;
                    }
                } else if (preference.getKey().equals("alwaysBright")) {
                    AppLog.debug("alwaysBright ok:" + preference.getKey());
                    app.alwaysBright = (Boolean)newValue;
                    // Any held lock is released first, so at most one lock is held after the
                    // switch.
                    if (app.alwaysBright != app.savedAlwaysBright) {
                        if (app.wakeLock != null && app.wakeLock.isHeld()) {
                            app.wakeLock.release();
                            app.wakeLock = null;
                        }
                        // Always-bright takes a full screen-bright lock. With only shake detection
                        // on, a partial lock keeps the CPU running. With both off, no lock is
                        // held.
                        if (app.alwaysBright) {
                            app.wakeLock = app.powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK |
                                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK), "WakeLock");
                            app.wakeLock.acquire();
                        } else if (app.shakeDetect) {
                            app.wakeLock = app.powerManager.newWakeLock(
                                    PowerManager.PARTIAL_WAKE_LOCK, "WakeLock");
                            app.wakeLock.acquire();
                        }
                        app.savedAlwaysBright = app.alwaysBright;
                    }
                }
            } else {
                // Every non-checkbox preference other than version_info lands here, but only
                // ListPreference values are processed.
                ListPreference listPreference;
                int index;
                CharSequence preferenceSummaryToSet = null;
                if (preference instanceof ListPreference) {
                    listPreference = ((ListPreference)preference);
                    // findIndexOfValue returns -1 for an unknown value, such as the empty string
                    // initPreference passes when nothing is stored; the summary is then set to
                    // null and the branch defaults apply.
                    index = listPreference.findIndexOfValue(stringValue);
                    if (index >= 0) {
                        preferenceSummaryToSet = listPreference.getEntries()[index];
                    }
                    preference.setSummary(preferenceSummaryToSet);

                    if (preference.getKey().equals("shakeDirection")) {
                        String[] preferenceArray;
                        // Relies on this resource having the same order as the preference's
                        // entries, because the index found above is reused here; index 2 parses
                        // the third string.
                        preferenceArray = getResources().getStringArray(R.array.entryValues_shakeDirection);
                        if (index != -1)
                            app.shakeDirection = Integer.parseInt(preferenceArray[index]);
                        else {
// default value
                            AppLog.error("Error:OnPreferenceChange():shakeDirection index -1");
                            app.shakeDirection=1;
                        }
                    } else if (preference.getKey().equals("shakeSensitivity")) {
                        String[] preferenceArray;
                        preferenceArray = getResources().getStringArray(R.array.entryValues_shakeSensitivity);
                        if (index != -1)
                            app.shakeSensitivity = Integer.parseInt(preferenceArray[index]);
                        else {
// default value
                            AppLog.error("Error:OnPreferenceChange():shakeSensitivity index -1");
                            app.shakeSensitivity =5;
                        }
                    } else if (preference.getKey().equals("flashAutoOffTime")) {
                        String[] preferenceArray;
                        preferenceArray = getResources().getStringArray(R.array.entryValues_flashAutoOffTimes);
                        if (index != -1)
                            app.flashAutoOffTime = Integer.parseInt(preferenceArray[index]);
                        else {
// default value
                            AppLog.error("Error:OnPreferenceChange():flashAutoOffTime index -1");
                            app.flashAutoOffTime=300000;
                        }
                        // Stamps flashOnTime with the current time whenever the auto-off choice is
                        // applied.
                        app.flashOnTime = System.currentTimeMillis();
                    } else if (preference.getKey().equals("autoShutdownTime")) {
                        String[] preferenceArray;
                        preferenceArray = getResources().getStringArray(R.array.entryValues_autoShutdownTimes);
                        if (index != -1)
                            app.autoShutdownTime = Integer.parseInt(preferenceArray[index]);
                        else {
// default value
                            AppLog.error("Error:OnPreferenceChange():autoShutdownTime index -1");
                            app.autoShutdownTime =1800000;
                            // The summary was already set to null above, so this lookup only
                            // supplies the label for the toast below.
                            preferenceSummaryToSet = listPreference.getEntries()[listPreference.findIndexOfValue("1800000")];
                        }

                        // A toast and a new lastToggleTime happen only when the value differs from
                        // the saved one; a value of 0 skips both but is still saved.
                        if (app.autoShutdownTime != app.savedAutoShutdownTime) {
                            if (app.autoShutdownTime != 0) {
                                Toast.makeText(context,
                                    getString(R.string.settings_shutdown_time_preview) + " " +
                                        preferenceSummaryToSet + " " +
                                        getString(R.string.settings_shutdown_time_later), Toast.LENGTH_LONG).show();
                                app.lastToggleTime = System.currentTimeMillis();
                            }
                            app.savedAutoShutdownTime = app.autoShutdownTime;
                        }
                    } else if (preference.getKey().equals("useVibration")) {
                        String[] preferenceArray;
                        preferenceArray = getResources().getStringArray(R.array.entryValues_useVibration);
                        if (index != -1)
                            app.vibrationMode = Integer.parseInt(preferenceArray[index]);
                        else {
// default value
                            AppLog.error("Error:OnPreferenceChange():useVibration index -1");
                            app.vibrationMode =0;
                        }
                    } else {
                        AppLog.error("Error:OnPreferenceChange()");
                    }
                    AppLog.debug("pref:" + String.valueOf(index));
                }
            }
            // Returning true accepts the new value, so the framework persists it after a user
            // edit.
            return true;
        }
    };

    /**
     * Pads the decor view by the system-bar insets and returns the insets unchanged so child views
     * still receive them.
     */
    private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat windowInsets) {
        Insets inset = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).toPlatformInsets();
        v.setPadding(inset.left, inset.top, inset.right, inset.bottom);
        return windowInsets;
    }

    /**
     * Only three checkbox keys are replayed, with shakeDetect defaulting to true and the others to
     * false; any other checkbox only gets the listener. List preferences are replayed from their
     * stored string, with "" when unset.
     */
    public void initPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        if (preference instanceof CheckBoxPreference) {
            if (preference.getKey().equals("shakeDetect")) {
                preferenceChangeListener.onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(
                        preference.getContext()).getBoolean(preference.getKey(), true));
            } else if (preference.getKey().equals("pocketMode")) {
                preferenceChangeListener.onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(
                        preference.getContext()).getBoolean(preference.getKey(), false));
            } else if (preference.getKey().equals("alwaysBright")) {
                preferenceChangeListener.onPreferenceChange(
                    preference,
                    PreferenceManager.getDefaultSharedPreferences(
                        preference.getContext()).getBoolean(preference.getKey(), false));
            }
        } else {
            preferenceChangeListener.onPreferenceChange(
                preference,
                PreferenceManager.getDefaultSharedPreferences(
                    preference.getContext()).getString(preference.getKey(), ""));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // The activity publishes itself and settingsOpen on the shared app object, so other code
        // can see that the screen is showing.
        app = (ApplicationClass) getApplicationContext();
        app.settingsOpen = true;
        app.settingsActivity = this;
        // The preference tree must be inflated before any findPreference call below.
        addPreferencesFromResource(R.xml.pref_general);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        // android.graphics.Insets and toPlatformInsets need API 29 or later, and this check gates
        // them at 30 (R).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(),
                     (v, insets) -> applyWindowInsets(v, insets));
        }

        // Cached before anything else so resetPocketMode can read and change the checkbox.
        pocketModePreference = (CheckBoxPreference)findPreference("pocketMode");
        // Order matters: each replay reads flags set by earlier ones, so the pocketMode replay
        // sees app.shakeDetect already loaded when deciding whether to add the accelerometer.
        initPreference(findPreference("shakeDetect"));
        initPreference(findPreference("pocketMode"));
        initPreference(findPreference("shakeDirection"));
        initPreference(findPreference("shakeSensitivity"));
        initPreference(findPreference("flashAutoOffTime"));
        initPreference(findPreference("autoShutdownTime"));
        initPreference(findPreference("alwaysBright"));
        initPreference(findPreference("useVibration"));

        Preference versionPref = findPreference("version_info");
        // Returning false leaves the click to the default preference handling after logging.
        versionPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                                     public boolean onPreferenceClick(Preference preference) {
                                                         AppLog.debug(preference.getKey());
                                                         return false;
                                                     }
                                                 });
        try {
            String dbg = "";
            if (ApplicationClass.debuggable) dbg = " (DEBUG mode)";
            // The title gets the version name, plus a debug suffix when the app is debuggable; if
            // the package lookup fails, the title set by the XML stays.
            PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(),0);
            versionPref.setTitle(getResources().getString(R.string.app_summary) +
                    " "+pInfo.versionName+dbg);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // Started last, after the app flags and the cached checkbox are ready.
        monitorThread = new MonitorThread();
        monitorThread.start();
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The flag ends the loop at its next check, and the interrupt below ends a sleep that is
        // in progress.
        destroyed = true;
// 中斷 Monitor thread (包含 sleep 中的狀態).
        monitorThread.interrupt();
        // Cleared after the thread is told to stop, so other code sees the screen as closed.
        app.settingsOpen = false;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        switch (item.getItemId()) 
        {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
            // The Up/Home button simply closes the screen instead of navigating to a parent
            // activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // A pause caused by finishing is not counted, so closing the screen does not leave the
        // count raised; leaving for another app raises it from 0 to 1.
        if (!this.isFinishing())
            app.pauseCount++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Decrements only while positive, so a resume with no counted pause, such as the first
        // one, keeps the count at 0.
        if (app.pauseCount > 0) {
            app.pauseCount--;
        }
    }
    
}
