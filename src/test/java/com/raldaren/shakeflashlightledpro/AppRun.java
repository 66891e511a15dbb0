package com.raldaren.shakeflashlightledpro;

import android.Manifest;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.widget.ImageButton;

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

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does and plays the host around it: the device's sensors, the camera
 * permission, and creating MyService from the intent that MainActivity sent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {
    final ApplicationClass app = (ApplicationClass) RuntimeEnvironment.getApplication();
    final CameraManager cameraManager = app.getSystemService(CameraManager.class);
    final SensorManager sensorManager = app.getSystemService(SensorManager.class);
    Sensor accelerometer, proximity;
    ActivityController<MainActivity> main;
    ServiceController<MyService> service;

    @Before
    public void addSensors() {
        accelerometer = SensorBuilder.newBuilder().setType(Sensor.TYPE_ACCELEROMETER).setMaximumRange(40).build();
        proximity = SensorBuilder.newBuilder().setType(Sensor.TYPE_PROXIMITY).setMaximumRange(5).build();
        shadowOf(sensorManager).addSensor(accelerometer);
        shadowOf(sensorManager).addSensor(proximity);
    }

    @After
    public void stopService() {
        TestCamera.disabled = false;
        if (service != null) service.destroy();
    }

    /** Launches MainActivity with the camera permission held. */
    MainActivity launch() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        return main.get();
    }

    /** Creates MyService from the intent that MainActivity sent. */
    MyService startService() {
        service = Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create();
        idle();
        return service.get();
    }

    MainActivity launchWithService() {
        MainActivity activity = launch();
        startService();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean torchOn() {
        return shadowOf(cameraManager).getTorchMode("0");
    }

    static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    void shake(int axis, float spread, long timeMs) {
        float[] low = {0, 0, 9.8f}, high = {0, 0, 9.8f};
        low[axis] -= spread / 2;
        high[axis] += spread / 2;
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, low).setTimestamp(timeMs * 1000000).build());
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, high).setTimestamp((timeMs + 10) * 1000000).build());
        idle();
    }
}
