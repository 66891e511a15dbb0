/*
 * Main screen for toggling the torch whose state lives in ApplicationClass. The torch switches by
 * tapping the power button or double-tapping the title, and a long press on the power button lets
 * it be dragged elsewhere. onCreate loads saved preferences into the shared ApplicationClass
 * fields, asks for camera and then notification permission, wires the listeners and starts
 * MyService in the foreground. onPause writes those fields back and refreshes the saved* snapshot.
 * handleMessage maps message codes 0 to 6 onto auto-off, auto-shutdown, blinking and button
 * refreshes; onDestroy stops the service and switches the torch off.
 */
package com.raldaren.shakeflashlightledpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import logging.DebugLog;

public class MainActivity extends Activity {
    ImageButton powerButton, settingsButton, infoButton, pocketModeButton;
    LinearLayout rootLayout;
    RelativeLayout buttonContainer;
    FrameLayout dragBounds;
    TextView titleText;
    private SharedPreferences preferences;
    private ApplicationClass app;
    String cameraTag="CAMERA";
    private final Context context=this;
    /**
     * Set just before SettingsActivity is started; onPause reads it to count that pause, and
     * onResume clears it.
     */
    private boolean launchingSettings=false;
    /**
     * Time of the first tap of a title double-tap; reset to 0 once a pair completes.
     */
    long lastTapTime=0;
    /**
     * modeTap means a normal tap is in progress; modeDrag means the long press fired and moves
     * now drag the button.
     */
    private final int modeDrag=0,modeTap=1;
    private int touchMode;
    /**
     * firstTouch stays true until the first ACTION_DOWN of a gesture records the touch offset; up
     * and cancel reset it. longPressFired is set by LongPressCheck and decides how ACTION_UP ends.
     */
    private boolean firstTouch=true, longPressFired;
    /**
     * downX/downY are the finger position inside the button at ACTION_DOWN. touchOffsetX/Y are the
     * screen origin of dragBounds plus that inner position.
     */
    private float downX = 0, downY = 0, touchOffsetX, touchOffsetY;
    private int touchSlop;
    private LongPressCheck longPressCallback=null;
    private Handler handler=null;
    /**
     * Reused buffer for getLocationOnScreen, to avoid allocating on every touch.
     */
    int[] location=new int[2];

    private void cancelLongPress(){
        // Does nothing when no check is pending. Nulling the field makes the next schedule create
        // a fresh LongPressCheck.
        if (longPressCallback != null){
            handler.removeCallbacks(longPressCallback);
            longPressCallback=null;
            DebugLog.log("REMOVE:removeLongPressCallBack() OK");
        }
    }

    private void startShakeService(){
        Intent intent=new Intent(this, MyService.class);
        // The same service is stopped again in onDestroy.
        startForegroundService(intent);
    }

    private void requestNotificationPermission(){
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions skip
        // the request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 200);
            }
        }
    }

    private void requestCameraPermission(){
        // Camera comes first. The notification request follows right away if camera access is
        // already granted, otherwise from onRequestPermissionsResult once code 100 is granted, so
        // the two dialogs never overlap.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 100);
        } else {
            requestNotificationPermission();
        }
    }

    /**
     * Linear search with exact string equality. It returns the first matching index, or -1 when
     * the value is not listed, so "600000" matches but "600000 " does not.
     */
    private int findPreferenceIndex(int arrayId, String value){
        String[] values = getResources().getStringArray(arrayId);
        for (int i = 0; i < values.length; i++){
            if (values[i].equals(value)){
                return i;
            }
        }
        return -1;
    }

    private void loadPreferences(){
        this.app.shakeDetect = preferences.getBoolean("shakeDetect", true);
        this.app.alwaysBright = preferences.getBoolean("alwaysBright", false);

        // Each list-backed setting is accepted only if its stored string appears in the matching
        // entryValues array. Otherwise the hard default is used; for example, a stored
        // flashAutoOffTime of "123" gives index -1 and therefore 600000.
        String[] values = getResources().getStringArray(R.array.entryValues_flashAutoOffTimes);
        String text = preferences.getString("flashAutoOffTime", "600000");
        int index = findPreferenceIndex(R.array.entryValues_flashAutoOffTimes, text);
        DebugLog.log("pref:" + String.valueOf(index));
        if (index != -1){
            // values[index] equals text, so this parses the stored string itself once it is known
            // to be a listed value.
            this.app.flashAutoOffTime = Integer.parseInt(values[index]);
        } else {
            this.app.flashAutoOffTime = 600000;
        }

        values = getResources().getStringArray(R.array.entryValues_shakeSensitivity);
        text = preferences.getString("shakeSensitivity", "5");
        index = findPreferenceIndex(R.array.entryValues_shakeSensitivity, text);
        if (index != -1){
            this.app.shakeSensitivity = Integer.parseInt(values[index]);
        } else {
            this.app.shakeSensitivity = 5;
        }

        values = getResources().getStringArray(R.array.entryValues_shakeDirection);
        text = preferences.getString("shakeDirection", "1");
        index = findPreferenceIndex(R.array.entryValues_shakeDirection, text);
        if (index != -1){
            this.app.shakeDirection = Integer.parseInt(values[index]);
        } else {
            this.app.shakeDirection = 1;
        }

        values = getResources().getStringArray(R.array.entryValues_autoShutdownTimes);
        text = preferences.getString("autoShutdownTime", "1800000");
        index = findPreferenceIndex(R.array.entryValues_autoShutdownTimes, text);
        if (index != -1){
            this.app.autoShutdownTime = Integer.parseInt(values[index]);
        } else {
            this.app.autoShutdownTime = 1800000;
        }

        values = getResources().getStringArray(R.array.entryValues_useVibration);
        text = preferences.getString("useVibration", "3");
        index = findPreferenceIndex(R.array.entryValues_useVibration, text);
        if (index != -1){
            this.app.vibrationMode = Integer.parseInt(values[index]);
        } else {
            this.app.vibrationMode = 3;
        }

        // These three keys are parsed directly, with no check against a list.
        text = preferences.getString("accSensorType", "0");
        this.app.accSensorType = Integer.parseInt(text);

        // -10000 marks "no saved position". onWindowFocusChanged replaces it with a centred
        // position once sizes are known.
        text = preferences.getString("powerButtonX", "-10000");
        this.app.powerButtonX = Integer.parseInt(text);

        text = preferences.getString("powerButtonY", "-10000");
        this.app.powerButtonY = Integer.parseInt(text);

        DebugLog.log("pref:" + String.valueOf(this.app.shakeDirection));
        DebugLog.log("pref:" + String.valueOf(this.app.shakeDetect));
        DebugLog.log("pref:" + String.valueOf(this.app.flashAutoOffTime));
        DebugLog.log("pref:" + String.valueOf(this.app.shakeSensitivity));
        DebugLog.log("pref:" + String.valueOf(this.app.autoShutdownTime));
        DebugLog.log("pref:" + String.valueOf(this.app.vibrationMode));
    }

    private void schedulePostLongPress(int delay){
        // With delay 0 the check runs after the full system long-press timeout. An existing
        // callback object is reused.
        this.longPressFired = false;
        if (longPressCallback == null)
            longPressCallback = new LongPressCheck();
        handler.postDelayed(longPressCallback,ViewConfiguration.getLongPressTimeout()- delay);
        DebugLog.log("SET:postCheckForLongClick() OK");
    }

    void updateButtons() {
        if (app.flashState == 1) {
            powerButton.setImageResource(R.drawable.power_on);
            settingsButton.setImageResource(R.drawable.settings_on);
            infoButton.setImageResource(R.drawable.info_on);
        }else {
            powerButton.setImageResource(R.drawable.power_off);
            settingsButton.setImageResource(R.drawable.settings_off);
            infoButton.setImageResource(R.drawable.info_off);
        }

        // INVISIBLE rather than GONE keeps the button's layout space, so the centring in
        // onWindowFocusChanged still has a size to work with.
        if(app.pocketMode) pocketModeButton.setVisibility(View.VISIBLE);
        else pocketModeButton.setVisibility(View.INVISIBLE);
    }

    void syncPreviousSettings(){
        // Copies the live values into the saved* fields. This runs after loading in onCreate and
        // after each write in onPause, so both sets match at those points.
        this.app.savedShakeDetect=this.app.shakeDetect;
        this.app.savedPocketMode=this.app.pocketMode;
        this.app.savedAlwaysBright=this.app.alwaysBright;
        this.app.savedAutoShutdownTime=this.app.autoShutdownTime;
    }

    public void myOnClick(View view){
        int id = view.getId();
        if (id == R.id.powerButton) {
            // Same test as turnOnFlash, so pressing during a blink switches to steady light
            // instead of off.
            if (app.flashState == 0 || app.timerRunning) {
                app.turnOnFlash();
                updateButtons();
            } else if (app.flashState == 1) {
                app.turnOffFlash();
                // Applied after a switch-off, so pocket mode is kept or cleared according to
                // whether settings are open.
                app.updatePocketMode();
                updateButtons();
            }
        } else if (id == R.id.settingsButton) {
            Intent intent=new Intent(this, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Lets onPause count the pause caused by leaving for settings.
            this.launchingSettings=true;
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing lets onDestroy run, which stops the service and switches the torch off.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DebugLog.log("============================= MainActivity Start ===================================");
        setContentView(R.layout.activity_main);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        app=(ApplicationClass)getApplicationContext();
        app.onCreate();
        app.mainActivity=this;
        app.flashState=0;
        app.mainActivityDestroyed=false;
        app.camera=null;
        powerButton=findViewById(R.id.powerButton);
        settingsButton=findViewById(R.id.settingsButton);
        infoButton=findViewById(R.id.infoButton);
        pocketModeButton=findViewById(R.id.pocketModeButton);
        titleText = findViewById(R.id.textViewTitle);
        preferences= PreferenceManager.getDefaultSharedPreferences(this);
        loadPreferences();
        // Taken right after loading, so the saved* fields match the freshly read preferences.
        syncPreviousSettings();
        requestCameraPermission();
        rootLayout = findViewById(R.id.rootLayout);
        buttonContainer = findViewById(R.id.buttonContainer);
        dragBounds = findViewById(R.id.dragBounds);

        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap only records its time; a second tap within 500 ms toggles the
                // torch and clears it, so a third tap starts a new pair.
                if (System.currentTimeMillis() > lastTapTime + 500) {
                    lastTapTime = System.currentTimeMillis();
                    return;
                }
                // 더블 탭 확인 - 500 밀리초 이내에 두 번의 클릭 발생
                if (System.currentTimeMillis() <= lastTapTime + 500) {
                    lastTapTime = 0;
                    // Same toggle as the power button, including the pocket-mode update after a
                    // switch-off.
                    if (app.flashState == 0 || app.timerRunning) {
                        app.turnOnFlash();
                        updateButtons();
                    } else if (app.flashState == 1) {
                        app.turnOffFlash();
                        app.updatePocketMode();
                        updateButtons();
                    }
                }
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){

                // The positive button has no action and only dismisses the dialog.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.app_name)
                        .setMessage(R.string.rate1)
                        .setIcon(R.drawable.info_dialog)
                        .setPositiveButton(R.string.rate2, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton){
                            }
                        })
                        .show();
            }
        });

        // How far the finger may move from the down point before a pending long press is
        // cancelled.
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        // Created on the main thread, so the long-press check runs there and can change views.
        handler = new Handler();

        // 길게 누른 뒤에는 버튼을 끌어서 옮길 수 있음
        powerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the button keep its own click handling. Only an ACTION_UP
                // after a long press returns true, which consumes the up so the drag does not also
                // toggle the torch.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        DebugLog.log("CLICK:ACTION_DOWN");
                        // Refreshed on each down, so the offset uses the current screen position
                        // of dragBounds.
                        dragBounds.getLocationOnScreen(location);
                        if (firstTouch){
                            // Say dragBounds sits at screen (0,200), the button at (100,100)
                            // inside it, and the finger at (30,40) inside the button. The raw
                            // point is then (130,340) and the offset (30,240). A later raw point
                            // of (230,440) gives a new position of (200,200), keeping the grabbed
                            // spot under the finger.
                            touchOffsetX = location[0] + event.getX();
                            touchOffsetY = location[1] + event.getY();
                            firstTouch = false;
                        }

                        DebugLog.log("getRowX:" + String.valueOf(event.getRawX()));
                        DebugLog.log("getRowY:" + String.valueOf(event.getRawY()));
                        DebugLog.log("getX:" + String.valueOf(event.getX()));
                        DebugLog.log("getY:" + String.valueOf(event.getY()));
                        DebugLog.log("btnX:" + String.valueOf(v.getX()));
                        DebugLog.log("btnY:" + String.valueOf(v.getY()));
                        DebugLog.log("locX:" + String.valueOf(location[0]));
                        DebugLog.log("locY:" + String.valueOf(location[1]));

                        // Every gesture starts as a tap and schedules a long-press check for the
                        // full timeout.
                        touchMode = modeTap;
                        downX = event.getX();
                        downY = event.getY();
                        longPressFired = false;
                        schedulePostLongPress(0);
                        break;
                    }

                    case MotionEvent.ACTION_MOVE:{
                        DebugLog.log("CLICK:ACTION_MOVE");
                        int absDiffX = Math.abs((int) (downX - event.getX()));
                        int absDiffY = Math.abs((int) (downY - event.getY()));

                        if (touchMode == modeDrag){
                            float newX = event.getRawX() - touchOffsetX;
                            float newY = event.getRawY() - touchOffsetY;
                            int btnHalf = powerButton.getWidth() / 2;

                            // Clamped so at most half the button leaves dragBounds. For a 200-wide
                            // button in 1000-wide bounds, x stays within -100..900. The vertical
                            // limits also use half the width.
                            if (newX < 0 - btnHalf) newX = 0 - btnHalf;
                            if(newX + btnHalf > dragBounds.getWidth())
                                newX = dragBounds.getWidth() - btnHalf;
                            if(newY < 0 - btnHalf) newY = 0 - btnHalf;
                            if(newY + btnHalf > dragBounds.getHeight())
                                newY = dragBounds.getHeight() - btnHalf;

                            v.setX((int)newX);
                            v.setY((int)newY);

                            DebugLog.log("getRowX:" + String.valueOf(event.getRawX()));
                            DebugLog.log("getRowY:" + String.valueOf(event.getRawY()));
                            DebugLog.log("getRawX-off:" + String.valueOf(event.getRawX() - touchOffsetX));
                            DebugLog.log("getRawY-off:" + String.valueOf(event.getRawY() - touchOffsetY));
                        }else{
                            // Before the long press fires, moving touchSlop or more on either axis
                            // from the down point cancels it, so a sliding finger never enters
                            // drag mode.
                            if(absDiffX >= touchSlop || absDiffY >= touchSlop){
                                cancelLongPress();
                            }
                        }
                        break;
                    }

                    case MotionEvent.ACTION_UP:{
                        DebugLog.log("CLICK:ACTION_UP");
                        touchMode = modeTap;
                        firstTouch = true;
                        // Stored on every up, even without a drag; onPause persists it.
                        app.powerButtonX = (int)v.getX();
                        app.powerButtonY = (int)v.getY();
                        cancelLongPress();
                        // After a drag, this restores the image replaced by drag_me, picking
                        // oneshot while blinking, then off or on from flashState.
                        if(longPressFired){
                            if(app.timerRunning)
                                powerButton.setImageResource(R.drawable.oneshot);
                            else if(app.flashState == 0)
                                powerButton.setImageResource(R.drawable.power_off);
                            else
                                powerButton.setImageResource(R.drawable.power_on);
                            return true;
                        }
                        break;
                    }

                    case MotionEvent.ACTION_CANCEL:{
                        DebugLog.log("CLICK:ACTION_CANCEL");
                        firstTouch = true;
                        cancelLongPress();
                        // Images are restored only when the drag image was actually shown.
                        if (longPressFired) updateButtons();
                        break;
                    }
                }

                return false;
            }
        });

        startShakeService();
        // Done last so the images reflect flashState after the shared state has been set up.
        updateButtons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 타이머 명시적 취소
        if (app.blinkTimer != null){
            app.blinkTimer.cancel();
            app.blinkTimer = null;
        }

        if (app.wakeLock != null && app.wakeLock.isHeld()) {
            app.wakeLock.release();
            app.wakeLock = null;
        }

        if (app.settingsOpen){
            // Relies on settingsActivity being set whenever settingsOpen is true.
            app.settingsActivity.finish();
            app.settingsActivity = null;
        }

        app.mainActivity=null;
        app.mainActivityDestroyed = true;

        // The service is stopped before the torch is switched off. turnOffFlash acts only if
        // flashState is 1.
        stopService(new Intent(this, MyService.class));
        app.turnOffFlash();
        app.logEnter();
        DebugLog.log("!!!!!!!!! main:onDestroy()");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == R.id.action_settings){
            // Same destination as the settings button, but without the recents and clear-top
            // flags.
            Intent intent = new Intent(this, SettingsActivity.class);
            launchingSettings = true;
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    protected void onPause(){
        DebugLog.log("");
        super.onPause();

        if (launchingSettings){
            // pauseCount rises only when leaving for settings while not finishing, and only from
            // 0. onResume lowers it again, so this class keeps it at 0 or 1.
            if (app.pauseCount == 0 && isFinishing() == false)
                app.pauseCount++;

            if (app.flashState == 0) app.logEnter();
        }

        // Numbers are written back as strings because loadPreferences reads them as strings.
        // commit writes synchronously, so the values are stored before onPause returns.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("shakeDetect", app.shakeDetect);
        editor.putBoolean("pocketMode", app.pocketMode);
        editor.putString("shakeDirection", String.valueOf(app.shakeDirection));
        editor.putString("shakeSensitivity", String.valueOf(app.shakeSensitivity));
        editor.putString("flashAutoOffTime", String.valueOf(app.flashAutoOffTime));
        editor.putString("autoShutdownTime", String.valueOf(app.autoShutdownTime));
        editor.putBoolean("alwaysBright", app.alwaysBright);
        editor.putString("accSensorType", String.valueOf(app.accSensorType));
        editor.putString("useVibration", String.valueOf(app.vibrationMode));
        editor.putString("powerButtonX", String.valueOf(app.powerButtonX));
        editor.putString("powerButtonY", String.valueOf(app.powerButtonY));
        editor.commit();
        syncPreviousSettings();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request code is handled. A grant continues to the notification request;
        // a denial just shows a toast.
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermission();
            } else {
                Toast.makeText(this, "카메라 권한이 필요합니다", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        DebugLog.log("");
        super.onResume();

        if (app.pauseCount > 0){
            app.pauseCount--;
        }

        // 0 means the idle time has not been set since ApplicationClass.onCreate, so the first
        // resume with the torch off starts the idle period.
        if (app.flashState == 0 && app.idleStartTime == 0){
            app.idleStartTime = System.currentTimeMillis();
        }

        if (launchingSettings){
            launchingSettings = false;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        DebugLog.log("");
        // Runs once the window has focus, when view sizes are known. The saved position is clamped
        // with the same half-button rule as dragging, so a position saved on a larger screen is
        // pulled back inside. The sentinel is replaced by the centre; for example, 1000x1600
        // bounds and a 200x200 button give (400,700).
        if (hasFocus){
            dragBounds.getLocationOnScreen(location);
            if (app.powerButtonX == -10000){
                app.powerButtonX = dragBounds.getWidth() / 2 - powerButton.getWidth() / 2;
                app.powerButtonY = dragBounds.getHeight() / 2 - powerButton.getHeight() / 2;
            }

            float newX = app.powerButtonX;
            float newY = app.powerButtonY;
            int btnHalf = powerButton.getWidth() / 2;
            if (newX < 0 - btnHalf) newX = 0 - btnHalf;
            if (newX + btnHalf > dragBounds.getWidth())
                newX = dragBounds.getWidth() - btnHalf;
            if (newY < 0 - btnHalf) newY = 0 - btnHalf;
            if (newY + btnHalf > dragBounds.getHeight())
                newY = dragBounds.getHeight() - btnHalf;

            app.powerButtonX = (int) newX;
            app.powerButtonY = (int) newY;
            powerButton.setX((int)newX);
            powerButton.setY(app.powerButtonY);

            // The pocket-mode button is always centred in buttonContainer and is not draggable.
            pocketModeButton.setX(buttonContainer.getWidth() / 2 - pocketModeButton.getWidth() / 2);
            pocketModeButton.setY(buttonContainer.getHeight() / 2 - pocketModeButton.getHeight() / 2);

            updateButtons();
        }
    }

    /**
     * Posted by schedulePostLongPress. If it runs before being cancelled, the press becomes a
     * drag, because onLongPress always returns true.
     */
    class LongPressCheck implements Runnable{
        @Override
        public void run(){
            if (onLongPress())
                longPressFired = true;
        }
    }
    // 깜빡임 타이머
    void startBlinking(){
        // Runs for 500 ms with 50 ms ticks, about ten flips. Each tick calls setTorchOn or
        // setTorchOff directly, so there is no vibration and no timestamp update. timerRunning
        // stays true after onFinish until turnOnFlash or turnOffFlash clears it, which is why the
        // power button then turns the blink into steady light.
        app.timerRunning = true;
        app.blinkTimer = new CountDownTimer(500, 50){
            @Override
            public void onTick(long millisUntilFinished){
                // 전등 켜기
                if (app.flashState == 0){
                    app.setTorchOn();
                } else if (app.flashState == 1){ // 전등 끄기
                    app.setTorchOff(false);
                }
            }

            @Override
            public void onFinish(){
                // 플래시가 반드시 켜져 있도록 보장 (마지막 onTick가 끄기 상태일 수 있음)
                if (app.flashState == 0){
                    app.setTorchOn();
                }
                updateButtons();
                DebugLog.log("blink:blinkFlash(): onFinish");
            }
        }.start();
    }

    public void handleMessage(Message message){
        // Dispatches on message.what. Code 3 only logs when the torch is off, 4 and 5 both refresh
        // the buttons, and 6 toasts the String carried in obj.
        if (message.what == 0){
            app.turnOffFlash();
            app.updatePocketMode();
            updateButtons();

            String msg="";
            String[] typeList = getResources().getStringArray(R.array.entries_flashAutoOffTimes);
            int index = findPreferenceIndex(R.array.entryValues_flashAutoOffTimes,
                    String.valueOf(app.flashAutoOffTime));
            // If the current auto-off value is not in the list, the toast is shown with empty
            // text.
            if (index != -1) msg = getString(R.string.flash_was_off) + " " + typeList[index] + ")";

            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        } else if (message.what == 1){
            String msg="";
            String[] typeList = getResources().getStringArray(R.array.entries_autoShutdownTimes);
            int index = findPreferenceIndex(R.array.entryValues_autoShutdownTimes,
                    String.valueOf(app.autoShutdownTime));
            if (index != -1) msg = getString(R.string.auto_shutdown) + typeList[index] + getString(R.string.auto_shutdown2);

            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            // Finishing after the toast runs onDestroy's cleanup: the service stops and the torch
            // goes off.
            finish();
        } else if (message.what == 2){
            powerButton.setImageResource(R.drawable.oneshot);
            String msg = getString(R.string.twinkle) + " 15" + getString(R.string.count);
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
            startBlinking();
            // Any vibration mode above 0 vibrates here, unlike the on/off toggles, which check
            // specific modes.
            if (app.vibrationMode > 0) app.vibrate();
        } else if (message.what == 3){
            if (app.flashState == 0) app.logEnter();
        } else if (message.what == 4){
            updateButtons();
        } else if (message.what == 5){
            updateButtons();
        } else if (message.what == 6){
            String noti = (String) message.obj;
            Toast.makeText(context, noti, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Switches the current gesture to drag mode and shows the drag image. It always returns true,
     * so LongPressCheck always sets longPressFired.
     */
    public boolean onLongPress(){
        DebugLog.log("CLICK:Long Click OK");
        touchMode = modeDrag;
        powerButton.setImageResource(R.drawable.drag_me);

        return true;
    }
}
