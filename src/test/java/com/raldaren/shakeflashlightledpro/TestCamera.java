/*
 * Shadows CameraManager for every test: each new manager gets camera "0" with a flash and a
 * maximum strength level of 10. The static disabled flag makes the camera calls the app uses
 * throw, and AppRun clears it after each test.
 */
package com.raldaren.shakeflashlightledpro;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's camera: camera "0" with a flash and a torch strength level, present before the
 * application starts, and the API 33 torch-strength call that Robolectric lacks. A test may
 * disable the camera to see how the app reports it.
 */
@Implements(CameraManager.class)
public class TestCamera extends ShadowCameraManager {
    /**
     * Static so a test can set it before the app builds its CameraManager; every instance reads
     * the same flag.
     */
    static boolean disabled;

    @Implementation
    protected void __constructor__(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL, 10);
        addCamera("0", characteristics);
    }

    @Override
    @Implementation
    protected String[] getCameraIdList() throws CameraAccessException {
        // When disabled, listing cameras fails with CAMERA_DISABLED, which the app reports with
        // its camera_unavailable toast.
        if (disabled) throw new CameraAccessException(CameraAccessException.CAMERA_DISABLED);
        return super.getCameraIdList();
    }

    @Override
    @Implementation
    protected void setTorchMode(String cameraId, boolean enabled) {
        // When disabled, switching fails with IllegalArgumentException, which the app reports with
        // its flash_torch_on toast.
        if (disabled) throw new IllegalArgumentException("camera disabled");
        super.setTorchMode(cameraId, enabled);
    }

    @Implementation(minSdk = 33)
    protected void turnOnTorchWithStrengthLevel(String cameraId, int level) {
        // The level is ignored; the call goes through setTorchMode, so disabled applies and torch
        // mode reads on just as after a plain switch.
        setTorchMode(cameraId, true);
    }
}
