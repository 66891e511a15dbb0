/*
 * Follows a first launch: without the camera permission MainActivity asks for it with code 100, a
 * grant leads on to a notification permission request with code 200, and MyService, created from
 * the intent MainActivity sent, runs in the foreground and switches the torch on.
 */
package com.raldaren.shakeflashlightledpro;

import android.Manifest;
import android.app.Notification;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: ApplicationClass, MainActivity, the permissions, and MyService. */
public class LaunchTest extends AppRun {

    @Test
    public void launchShowsMainScreenAndStartsServiceWithTorchOn() {
        // Built directly instead of through launch, so no permission is granted beforehand.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);

        // The shadow grant comes first, so the permission reads as held when the result is
        // delivered.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(100, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
        // Before the service starts the torch is off and the power icon shows it.
        assertEquals(R.drawable.power_off, icon(activity.powerButton));

        MyService myService = startService();
        // The service must have called startForeground with id 1 and an ongoing notification whose
        // tap intent opens MainActivity.
        Notification notification = shadowOf(myService).getLastForegroundNotification();
        assertEquals(1, shadowOf(myService).getLastForegroundNotificationId());
        assertEquals(R.drawable.ic_stat_shake, notification.getSmallIcon().getResId());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // The torch is on once the service's onCreate has run and the main looper has idled.
        assertTrue(torchOn());
        assertEquals(R.drawable.power_on, icon(activity.powerButton));
    }
}
