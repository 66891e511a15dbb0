/*
 * Runs a foreground service that turns the flashlight on and off from phone movement and, in
 * pocket mode, from the proximity sensor. onCreate posts an ongoing notification, takes a wake
 * lock if a setting asks for one, registers one listener for the enabled sensors, starts a monitor
 * thread that ticks once a second, and turns the flash on. The listener keeps a rolling buffer of
 * accelerometer samples and compares each axis's spread in a short window against a threshold
 * based on sensitivity. The listener and thread share state through the ApplicationClass fields
 * and send numbered messages to MainActivity through ActivityHandler. onDestroy stops the thread,
 * removes the listener and releases a held wake lock.
 */
package com.raldaren.shakeflashlightledpro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import util.AppLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MyService extends Service {

    /**
     * Set to the running service in onCreate, so other code can reach it statically; it is not
     * cleared in onDestroy.
     */
    static MyService instance;
    private ApplicationClass app;
    MonitorThread monitorThread;
    /**
     * Used by MonitorThread to look up the power service.
     */
    private Context context = this;
    private ActivityHandler handler;
    float maxRange;
    Vibrator vibrator;
    long lastShakeTime; // 마지막으로 흔들기가 감지된 시점을 기록

    /**
     * Binding clients receive this empty LocalBinder, so they get no methods to call on the
     * service.
     */
    IBinder binder = new LocalBinder();

    // 밀리초 단위의 시간 추적
    int checkIntervalMs = 500; // 500ms 마다 가속도 확인 (필요시 조정)
    int windowMs = 500;          // 이 시간동안 값이 쌓인다고 보시면됩니다.

    // 센서 값을 저장할 리스트
    ArrayList<SensorSample> samples = new ArrayList<>();

    /**
     * Lifetime extremes of window spreads and window values, widened on each check; the ±100
     * starts are replaced by the first real readings.
     */
    float[] minDeltas = new float[]{100, 100, 100};
    float[] maxDeltas = new float[]{-100, -100, -100};
    float[] minValues = new float[]{100, 100, 100};
    float[] maxValues = new float[]{-100, -100, -100};

    // accSensortype 카운터
    int highAccelCount = 0;

    class LocalBinder extends Binder {

    }

    /**
     * Builds the ongoing notification that startForeground needs and stores the manager and the
     * notification on the app. Creating a channel with an existing ID does not duplicate it. A tap
     * opens MainActivity.
     */
    private Notification createNotification() {
        String channel_id = "shake_flash_channel"; // 앱의 고유 채널 ID
        String channelName = "Shake Flash Service"; // 채널 이름 (사용자에게 보이는 이름)
        NotificationChannel notificationChannel = new NotificationChannel(channel_id, channelName, NotificationManager.IMPORTANCE_LOW);
        Intent mIntent = new Intent(this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later;
        // FLAG_UPDATE_CURRENT reuses the intent for request code 10.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 10, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        app.notificationManager = getSystemService(NotificationManager.class);
        app.notificationManager.createNotificationChannel(notificationChannel);

        app.notification = new NotificationCompat.Builder(this, channel_id)
                .setContentTitle(getText(R.string.app_name))
                .setContentText(getText(R.string.text_notify))
                .setSmallIcon(R.drawable.ic_stat_shake)
                .setSubText(getText(R.string.text_do_not_finish))
                .setColor(Color.WHITE)
                .setAutoCancel(false) // 클릭해도 취소 안됨
                .setContentIntent(pendingIntent)
                .setOngoing(true) // 스와이프 방지
                .build();

        return app.notification;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this; // instance 설정
        app = (ApplicationClass) this.getApplicationContext();
        // From Android 14, startForeground must be given a service type that is also declared for
        // the service in the manifest.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(1, createNotification());
        } else {
            startForeground(1, createNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        }

        // The handler is built on the thread running onCreate, the main thread, so MainActivity
        // handles its messages there.
        handler = new ActivityHandler((MainActivity) app.mainActivity);
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // 파워매니저 시작
        app.powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A full wake lock keeps the screen on, while a partial one only keeps the CPU running for
        // shake detection. With neither setting no lock is taken here, and onDestroy releases only
        // a held lock.
        if (app.alwaysBright == true) {
            app.wakeLock = app.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "ShakeFlashLightPro::WakeLock");
            app.wakeLock.acquire();
        } else if (app.shakeDetect == true) {
            // 백그라운드 동작시간 늘리기
            app.wakeLock = app.powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ShakeFlashLightPro::WakeLock");
            app.wakeLock.acquire();
        }

        // 센서 매니저, 크기 구하기
        app.sensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);

        // Needs at least one accelerometer: on an empty list get(0) throws and the service fails
        // to start.
        Sensor defaultSensor = app.sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
        AppLog.print(defaultSensor.getName() + "[" + defaultSensor.getType() + "]");

        // getSensorList를 통해 센서 리스트 얻어오기
        List<Sensor> deviceSensors = app.sensorManager.getSensorList(Sensor.TYPE_ALL);
        // 얻어온 센서 리스트를 출력합니다.
        for (int i = 0 ; i < deviceSensors.size(); i++) {
            AppLog.print("Sensor" + i + " : " + deviceSensors.get(i).getName());
        }

        // 기본 센서 최대값 출력
        maxRange = 0;
        if (defaultSensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            AppLog.print(defaultSensor.getName() + " [" + defaultSensor.getType() + "]");
            AppLog.print("-- Power: " + defaultSensor.getPower());
            AppLog.print("-- Vendor: " + defaultSensor.getVendor());
            AppLog.print("-- Version: " + defaultSensor.getVersion());
            AppLog.print("-- Resolution: " + defaultSensor.getResolution());
            AppLog.print("-- Maximum Range: " + defaultSensor.getMaximumRange());
            AppLog.print("-- Minimum Delay: " + defaultSensor.getMinDelay());
            maxRange = defaultSensor.getMaximumRange();
        } else {
            AppLog.print("TYPE_ACCELEROMETER SENSOR NOT FOUND");
        }

        // 최대값 저장
        maxRange = defaultSensor.getMaximumRange();
        if (maxRange == 0) maxRange = 40; // 혹시라도 maxRange가 0이면 강제 40 부여

        //////////////////
        // Sensor Event Listener
        //////////////////
        app.sensorListener = new SensorEventListener() {
            public void onAccuracyChanged(Sensor sensor, int accuracy) { }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Samples are neither stored nor checked while both shake detection and pocket
                // mode are off.
                if ((app.shakeDetect == false) && (app.pocketMode == false)) return;
                switch (event.sensor.getType()) {
                    case Sensor.TYPE_ACCELEROMETER: {
                        // 새로운 샘플 저장
                        SensorSample sample = new SensorSample();
                        sample.values[0] = event.values[0];
                        sample.values[1] = event.values[1];
                        sample.values[2] = event.values[2];
                        // event.timestamp is in nanoseconds. Dividing by 1000000 gives ms, e.g.
                        // 2,000,000,000 ns becomes 2000, the unit of windowMs in the check below.
                        sample.timestamp = event.timestamp / 1000000;

                        // 리스트에 샘플 추가 (간단히 최대 20개 유지)
                        if (samples.size() == 20) {
                            samples.remove(0); // 오래된 샘플 제거
                        }
                        samples.add(sample);

                        // 특정 시간마다 가속도 확인
                        long millis = System.currentTimeMillis();
                        // lastShakeTime changes only when a shake switches the flash. Until then
                        // every sample runs the check. After a switch, checks pause for
                        // checkIntervalMs, which stops one shake from switching twice.
                        if (millis - lastShakeTime >= checkIntervalMs) {
                            boolean cont = true;

                            // 윈도우 범위 내에 존재하는 값 중에 최소값, 최대값 업데이트 함.
                            float[] minValue = new float[]{100, 100, 100};
                            float[] maxValue = new float[]{-100, -100, -100};

                            // 시간 역순으로 순회
                            for (int i = samples.size() - 1; i >= 0; i--) {
                                SensorSample currentSample = samples.get(i);
                                // 윈도우 범위를 벗어나면 중단
                                if (sample.timestamp - currentSample.timestamp > windowMs) break;

                                for (int axis = 0; axis < 3; axis++) {
                                    final float value = currentSample.values[axis];
                                    // While the type is still 0, each axis reading above 15 adds
                                    // one. The counter carries over between checks and is reset
                                    // only in the branch below.
                                    if (app.accSensorType == 0 && (value > 15)) {
                                        highAccelCount++;      // 범위 초과 시 카운터 증가
                                    }
                                    minValue[axis] = Math.min(minValue[axis], value);
                                    maxValue[axis] = Math.max(maxValue[axis], value);
                                }
                            } // for

                            // accSensortype 두점 비교 검사
                            float[] deltas = new float[3];
                            for (int axis = 0; axis < 3; axis++) {
                                // Only the X-axis extremes decide the type, so xBeyond20 is the same
                                // on every pass of this loop.
                                boolean xBeyond20 = Math.abs(minValue[0]) > 20 | maxValue[0] > 20;
                                if (xBeyond20) {
                                    app.accSensorType = 2;
                                } else if (highAccelCount > 10) {
                                    // Once more than ten high readings have been seen, type 1 is
                                    // set only if neither X extreme is beyond 20. The counter
                                    // restarts either way.
                                    if (Math.abs(minValue[0]) < 20 && (maxValue[0]) < 20) {
                                        app.accSensorType = 1;
                                        AppLog.print("accSensortype=1");
                                    }
                                    highAccelCount = 0;
                                }
                                //
                                minValues[axis] = Math.min(minValues[axis], minValue[axis]);
                                maxValues[axis] = Math.max(maxValues[axis], maxValue[axis]);
                                //
                                deltas[axis] = Math.abs(maxValue[axis] - minValue[axis]);
                                minDeltas[axis] = Math.min(minDeltas[axis], deltas[axis]);
                                maxDeltas[axis] = Math.max(maxDeltas[axis], deltas[axis]);
                            }
                            // Whatever the loop chose, accSensorType ends as 1 here, so the
                            // sensitivity threshold below is used.
                            app.accSensorType = 1; // 테스트 종료후 해제

                            // 환경설정 값 얻음.
                            float sensitivity = app.shakeSensitivity;
                            float threshold = 100; // 기본 임계값
                            if (app.accSensorType == 1) {
                                float div = 10.0f; // 임계범위 구간 설정
                                // 60% of maxRange is removed and the rest is cut into ten steps.
                                // With maxRange 40: range = (40 - 24) / 10 = 1.6. Sensitivity 5
                                // gives 1.6 × 5 + 5 = 13, sensitivity 10 gives the floor 5,
                                // sensitivity 0 gives 21.
                                float range = (maxRange - (maxRange * 0.6f)) / div;
                                threshold = range * (div - sensitivity) + 5; // 5 임계 하한치
                            }

                            // 앞뒤기울기(Z)
                            if (app.shakeDirection == 2 || app.shakeDirection == 3) {
                                if (deltas[2] > threshold) {
                                    // A flashState other than 0 or 1 switches nothing, but still
                                    // starts the pause and clears the buffer.
                                    if (app.flashState == 0) {
                                        app.turnOnFlash();
                                        handler.sendEmptyMessage(4); // 가변 강제
                                    } else if (app.flashState == 1) {
                                        app.turnOffFlash();
                                        handler.sendEmptyMessage(5); // 가변 강제
                                    }
                                    //
                                    lastShakeTime = System.currentTimeMillis();
                                    // Clearing stops readings from this shake counting toward the
                                    // next check after the pause.
                                    samples.clear(); // 이전 샘플 초기화
                                    cont = false;
                                }
                            }

                            if (cont) {
                                // 좌우기울기(X)
                                if (app.shakeDirection == 1 || app.shakeDirection == 3) {
                                    if (deltas[0] > threshold) {
                                        AppLog.print("diff/threshold:" + deltas[0] + "/" + threshold);
                                        //
                                        if ((app.flashState == 0) || (app.timerRunning == true)) {
                                            AppLog.print("shake...ON");
                                            app.turnOnFlash();
                                            handler.sendEmptyMessage(4); // 가변 강제
                                        } else if (app.flashState == 1) {
                                            AppLog.print("shake...OFF");
                                            app.turnOffFlash();
                                            handler.sendEmptyMessage(5); // 가변 강제
                                        }
                                        //
                                        lastShakeTime = System.currentTimeMillis();
                                        samples.clear(); // 이전 샘플 초기화
                                        cont = false;
                                    }
                                }
                            }
                        }
                        break;
                    }// end Sensor.TYPE_ACCELEROMETER

                    // Both sensor types share this branch. Only the proximity sensor is registered
                    // below. A positive reading turns the flash on, and zero or less turns it off.
                    case Sensor.TYPE_LIGHT: // 조도센서
                    case Sensor.TYPE_PROXIMITY: // 근접센서
                    {
                        AppLog.print("TYPE_PROXIMITY: " + event.values[0]);
                        app.sensorTimestampText = "Sensor Timestamp : " + event.timestamp + "\n\n";

                        if (app.pocketMode) {
                            if (event.values[0] > 0) {
                                app.turnOnFlash();
                                handler.sendEmptyMessage(5); // 가변 강제
                            } else {
                                app.turnOffFlash();
                                handler.sendEmptyMessage(5); // 가변 강제
                            }
                        }
                        break;
                    }// end Sensor.TYPE_PROXIMITY
                }
            }
        };

        // Register the listener with the sensors.
        if (app.shakeDetect == true) {
            app.sensorManager.registerListener(app.sensorListener, app.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
            app.sensorsUnregistered = false;
        }
        if (app.pocketMode == true) {
            app.sensorManager.registerListener(app.sensorListener, app.sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY), SensorManager.SENSOR_DELAY_UI);
            app.sensorsUnregistered = false;
        }

        // Started after the listener so its checks run while sensing is live; onDestroy interrupts
        // it.
        monitorThread = new MonitorThread();
        monitorThread.start();

        // Starting the service turns the flash on at once and tells the activity with message 4.
        app.turnOnFlash(); // 전원이 켜진다. 플레쉬...
        handler.sendEmptyMessage(4); // 가변 강제

        AppLog.print("!!! Create Service !!!");
    } //onCreate

    // serviceDestroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupting wakes the thread from sleep into its InterruptedException path. An
        // interrupt set outside sleep is caught by the isInterrupted check.
        monitorThread.interrupt();
        // This call with only a listener removes it from every sensor it was registered on.
        app.sensorManager.unregisterListener(app.sensorListener);
        // No lock is taken when both settings are off, so release runs only for a held lock.
        if (app.wakeLock != null && app.wakeLock.isHeld()) app.wakeLock.release();
        AppLog.print("!!!! Finish Service !!!!");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLog.print("!!! start Service !!!");
        // The base implementation returns START_STICKY, so the system may recreate the service
        // after killing it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Forwards messages to MainActivity through a WeakReference so a queued message does not keep
     * the activity alive. Messages are dropped once the activity has been collected.
     */
    static class ActivityHandler extends Handler {
        private final WeakReference<MainActivity> activityRef;

        ActivityHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.handleMessage(msg);
            }
        }

    } // ActivityHandler

    /**
     * Polls shared app state about once a second. It leaves the loop when stopMonitor is set, on
     * interrupt, or after sending the auto-shutdown message.
     */
    class MonitorThread extends Thread {
        public void run() {
            PowerManager powerManager;
            long millis;

            try {
                powerManager = (PowerManager) context.getSystemService(POWER_SERVICE);
                AppLog.print("Enter MonitorThread...");
                int count = 0;
                while (true) {
                    if (app.stopMonitor) break;
                    if (isInterrupted()) break;

                    AppLog.print("isInteractive:" + powerManager.isInteractive());

                    // 플래쉬를 켜주면 켠시간 저장해놓고 지연되면 OFF하기
                    millis = System.currentTimeMillis();
                    if (app.flashState == 1) { // 불이 켜져있으면...
                        // A flashAutoOffTime of 0 turns off auto-off and blinking. For example,
                        // with 60,000 ms and the flash on for 46,000, 14,000 remain, so message 2
                        // is sent on each tick. Past 60,000, message 0 is sent as well.
                        if (app.flashAutoOffTime != 0) {
                            if ((millis - app.flashOnTime) > app.flashAutoOffTime) {
                                handler.sendEmptyMessage(0);
                            }
                            // 자동 꺼짐 15초 전부터 깜빡이기
                            if (!app.timerRunning) {
                                AppLog.print("blink:check blink");
                                if ((app.flashAutoOffTime - (millis - app.flashOnTime)) <= 15000) {
                                    AppLog.print("blink:check ok blink");
                                    handler.sendEmptyMessage(2);
                                }
                            }
                        }
                    }

                    // 카메라핸들링 해제 타임 30초 오프시
                    if (app.flashState == 0) { // 불이 꺼져있으면...//카메라 핸들링 홀딩상태에서
                        // After 30 s of idle since idleStartTime, message 3 is sent on every tick
                        // while the flash stays off and idleStartTime stays non-zero.
                        if (app.idleStartTime != 0) { // 꺼진 시간이 있음 (불 켰던적 있다.)
                            if ((millis - app.idleStartTime) > 30000) {
                                AppLog.print("what:3 카메라핸들 해제 호출");
                                handler.sendEmptyMessage(3);
                            }
                        }
                    }

                    if (app.autoShutdownTime != 0) {
                        // Measured from the last toggle. This is the only path that ends the loop
                        // on its own, after sending message 1.
                        if ((millis - app.lastToggleTime) > app.autoShutdownTime) {
                            handler.sendEmptyMessage(1);
                            AppLog.print("thread:finish break");
                            break;
                        }
                    }

                    // The sleep sets the tick, so all time checks run up to about a second late.
                    sleep(1000);
                    count++;
                    if (count % 5 == 0) AppLog.print("Monitor thread count:" + count);
                }
                AppLog.print("Exit Monitor thread!!!!-->" + app.stopMonitor);
            } catch (InterruptedException e) {
                AppLog.print("Exit Monitor thread by interrupt!!!!-->" + app.stopMonitor);
            }
        }
    }

    /**
     * One accelerometer reading: the x, y and z values and the event time converted to
     * milliseconds.
     */
    class SensorSample {
        float[] values;
        long timestamp;

        public SensorSample() {
            values = new float[3]; // x, y, z 축 값 저장
        }
    }
}
