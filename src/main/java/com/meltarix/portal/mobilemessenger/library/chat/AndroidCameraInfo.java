/*
 * Answers camera count and platform level queries from the running device. Below Lollipop the
 * count comes from the legacy Camera API, otherwise from the length of the camera2 CameraManager's
 * ID list. The version check compares the SDK level against Jelly Bean MR2.
 */
package com.meltarix.portal.mobilemessenger.library.chat;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

/**
 * Provide camera information using the Android SDK.
 */
public final class AndroidCameraInfo implements CameraInfo {

    private final Context context;

    public AndroidCameraInfo(final Context context) {
        this.context = context;
    }

    @Override
    public final int getCameraCount() {
        final int cameraCount;
        // The camera2 service exists only from Lollipop on, so older devices must use the static
        // count of the older API.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cameraCount = Camera.getNumberOfCameras();
        } else {
            cameraCount = countCameras();
        }
        return cameraCount;
    }

    /**
     * Reports how many camera instances were reported available.
     * @return 0 if camera access fails or no camera was reported.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int countCameras() {
        final CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            return manager.getCameraIdList().length;
        } catch (CameraAccessException ignored) {
            return 0;
        }
    }

    @Override
    public final boolean isAtLeastJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
