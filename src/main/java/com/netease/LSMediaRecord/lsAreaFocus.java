package com.netease.LSMediaRecord;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.SurfaceView;

import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.capture.focus.FocusAreaController;

/**
 * Tap to focus on the preview: focuses and meters the camera around the touched screen point.
 */
public class lsAreaFocus {
    /** Edge of the focus area around the touch point, in screen pixels. */
    private static final int FOCUS_AREA_SIZE = 200;
    private final FocusAreaController controller;

    public interface AreaFocusCallback extends CameraVideoCapturer.AreaFocusCallback {
    }

    public lsAreaFocus(SurfaceView view) {
        controller = new FocusAreaController(view.getContext());
    }

    public void setCamera(Camera camera) {
        controller.setCamera(camera);
    }

    public void setFocusCallback(AreaFocusCallback callback) {
        controller.setCallback(callback);
    }

    public void focusArea(MotionEvent event) {
        // Raw coordinates are relative to the screen, not the view, matching FOCUS_AREA_SIZE in
        // screen pixels.
        controller.focusAt(event.getRawX(), event.getRawY(), FOCUS_AREA_SIZE);
    }

    /**
     * Releases the controller; call once focusing is no longer needed.
     */
    public void destory() {
        controller.release();
    }
}
