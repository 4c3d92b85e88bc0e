package com.netease.vcloud.video.capture;

/**
 * Camera capture callbacks.
 */
public interface CameraVideoCapturer {
    /**
     * Told whether the camera focused on the tapped area.
     */
    interface AreaFocusCallback {
        /**
         * success is the camera's own autofocus result.
         */
        void onFocusResult(boolean success);
    }
}
