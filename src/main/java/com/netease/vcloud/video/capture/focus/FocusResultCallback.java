package com.netease.vcloud.video.capture.focus;

import android.hardware.Camera;

/**
 * Passes the camera's autofocus result for a tapped area on to the controller's callback.
 */
public class FocusResultCallback implements Camera.AutoFocusCallback {
    private final FocusAreaController controller;

    public FocusResultCallback(FocusAreaController controller) {
        this.controller = controller;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Read when focus completes, so a callback set or cleared in the meantime is honoured.
        if (controller.callback != null) {
            controller.callback.onFocusResult(success);
        }
    }
}
