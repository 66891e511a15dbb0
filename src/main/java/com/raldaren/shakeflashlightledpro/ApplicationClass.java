/*
 * Holds the torch state and settings that both activities read and write directly, and switches
 * the camera torch through CameraManager. onCreate resets the fields and calls initCamera, which
 * picks the camera id used by every torch call. turnOnFlash and turnOffFlash wrap setTorchOn and
 * setTorchOff: they cancel any blink timer, vibrate according to vibrationMode and stamp the
 * toggle times. The low-level calls set flashState only after the torch call succeeds, so a failed
 * call keeps the previous state and shows a short toast.
 */
package com.raldaren.shakeflashlightledpro;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.Toast;

import logging.DebugLog;

public class ApplicationClass extends Application {

    /**
     * Static, so any class can read it without an instance; onCreate overwrites it with the
     * package's debuggable flag.
     */
    public static boolean debuggable=false;

    int flashState = 0; // 0 : 꺼짐, 1 : 켜짐

    CameraManager cameraManager;
    private String cameraId;

    boolean timerRunning;
    CountDownTimer blinkTimer;
    Activity mainActivity;
    PowerManager powerManager;
    PowerManager.WakeLock wakeLock;
    long lastToggleTime;
    int pauseCount;
    Vibrator vibrator;

    long flashOnTime;
    long idleStartTime;
    int shakeDirection;
    boolean shakeTriggered;
    boolean shakeDetect;
    SensorManager sensorManager;
    SensorEventListener sensorListener;
    String sensorTimestampText;
    Notification notification;
    NotificationManager notificationManager;
    /**
     * torchBusy is true only while a setTorchMode call is in flight; the finally blocks reset it
     * even when the call throws.
     */
    boolean flagB, settingsOpen, mainActivityDestroyed, torchBusy;
    Activity settingsActivity;
    int shakeSensitivity;
    int flashAutoOffTime;
    int autoShutdownTime;
    boolean alwaysBright, hasLightSensor;
    int powerButtonX, powerButtonY;
    int accSensorType;
    int vibrationMode;
    boolean pocketMode;
    Camera camera;
    boolean savedShakeDetect, savedPocketMode, savedAlwaysBright;
    boolean sensorsUnregistered;
    boolean stopMonitor;
    int savedAutoShutdownTime;
    private Context context;

    void turnOffFlash(){
        // Does nothing unless the torch is recorded as on. The blink timer is cancelled first so
        // no later tick can switch the torch back on.
        if (flashState == 1) {
            try {
                if (timerRunning && blinkTimer != null){
                    blinkTimer.cancel();
                    blinkTimer = null;
                }
                // A failed switch-off returns here, before the vibration and the timestamps, so
                // timerRunning and the times keep their old values.
                if (!setTorchOff(false)) {
                    return;
                }

                // Modes 2 and 3 vibrate on switch-off; turnOnFlash vibrates for 1 and 3, so mode 3
                // vibrates on both.
                if(this.vibrationMode == 2 || this.vibrationMode == 3)
                    vibrate();

                timerRunning = false;
                // idleStartTime marks when the torch went dark; lastToggleTime is updated by both
                // directions.
                idleStartTime = System.currentTimeMillis();
                lastToggleTime = System.currentTimeMillis();
            } catch (Exception e) {
            }
        }
    }

    void turnOnFlash(){
        // Also runs while blinking, even though flashState may be 1: the torch is forced off, the
        // timer is cancelled, and the torch is then turned on as steady light.
        if (flashState == 0 || timerRunning) {
            try {
                if (timerRunning) {
                    if (flashState == 1)
                        setTorchOff(false);

                    DebugLog.log("flash:FlashOn() mTimer.cancel()");
                    if (blinkTimer != null){
                        blinkTimer.cancel();
                        blinkTimer = null;
                    }
                }

                // The vibration happens before the torch call, so it is felt even when setTorchOn
                // then fails.
                if (this.vibrationMode == 1 || this.vibrationMode == 3) {
                    vibrate();
                }

                if (!setTorchOn()) {
                    return;
                }
                flashOnTime = System.currentTimeMillis();
                lastToggleTime = System.currentTimeMillis();
                timerRunning = false;
            } catch (Exception e) {
            }
        }
    }

    /**
     * On any exception this shows a toast and returns false, and flashState keeps its previous
     * value.
     */
    boolean setTorchOff(boolean isDestroy){
        try {
            DebugLog.log("enter");
            torchBusy = true;
            cameraManager.setTorchMode(cameraId, false);
            flashState = 0;
        }catch (Exception e) {
            logEnter();
            Toast.makeText(context, getString(R.string.flash_torch_on) + " off", Toast.LENGTH_SHORT).show();
            DebugLog.log("Exception");
            return false;
        } finally {
            torchBusy = false;
        }
        return true;
    }

    boolean setTorchOn(){
        try {
            DebugLog.log("enter");
            torchBusy = true;
            cameraManager.setTorchMode(cameraId, true);
            CameraCharacteristics cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);

            // On Android 13 and later the torch is relit at the maximum level the camera reports.
            // If that level is null, the torch stays on from the earlier setTorchMode call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Integer maxStrengthLevel = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL);
                if (maxStrengthLevel != null) cameraManager.turnOnTorchWithStrengthLevel(cameraId, maxStrengthLevel);
            } else {
                cameraManager.setTorchMode(cameraId, true);
            }

            // Reached only when every call above succeeded, so flashState 1 means the torch was
            // really switched on.
            flashState = 1;
        }catch (Exception e) {
            DebugLog.log("flash_on() exception");
            logEnter();
            Toast.makeText(context, getString(R.string.flash_torch_on) + " on", Toast.LENGTH_SHORT).show();
            return false;
        } finally {
            torchBusy = false;
        }
        return true;
    }

    public void initCamera(){
        DebugLog.log("enter");
        cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Uses the first listed camera. On CameraAccessException, cameraId stays unset and
            // only a toast is shown. The toast needs context, which onCreate assigns before
            // calling this.
            cameraId = cameraManager.getCameraIdList()[0];
        } catch (CameraAccessException e) {
            Toast.makeText(context, getString(R.string.camera_unavailable), Toast.LENGTH_SHORT).show();
        }
    }

    boolean isDebuggable(Context context){
        boolean debuggable = true;
        PackageManager pm = context.getPackageManager();
        try{
            ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(),0);
            // True when the FLAG_DEBUGGABLE bit is set. If the package lookup fails, the method
            // falls back to its initial value of true.
            debuggable = (0 !=(ApplicationInfo.FLAG_DEBUGGABLE & appInfo.flags));
        }catch(PackageManager.NameNotFoundException e){
        }
        return debuggable;
    }

    /**
     * After a switch-off, pocket mode stays on only while the settings screen is open; otherwise it
     * is cleared.
     */
    void updatePocketMode(){
        if(pocketMode){
            if(settingsOpen)
                shakeTriggered = true;
            else
                pocketMode = false;
        }
    }

    void logEnter(){
        DebugLog.log("enter");
    }

    void vibrate(){
        // Vibrates for 70 milliseconds.
        vibrator.vibrate(70);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }
    @Override
    public void onCreate() {
        // Set before the first DebugLog call in this method.
        this.debuggable = isDebuggable(this.getApplicationContext());
        DebugLog.log("------------- ApplicationClass Started -------------------");
        super.onCreate();

        // Assigned before initCamera, whose failure toast uses it.
        context = this;
        this.camera = null;
        this.flashState = 0;
        this.timerRunning = false;
        this.blinkTimer = null;
        this.mainActivity = null;
        this.wakeLock = null;
        this.lastToggleTime = System.currentTimeMillis();
        this.flashOnTime=0L;
        this.idleStartTime=0L;
        this.pauseCount = 0;
        this.shakeTriggered = false;
        this.sensorListener = null;
        this.flagB = true;
        this.settingsOpen = false;
        this.mainActivityDestroyed = false;
        this.torchBusy = false;
        initCamera();
        this.vibrator=(Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Only ever set to true here; a device without the feature leaves the field at its default
        // false.
        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT))
            this.hasLightSensor=true;
    }
}
