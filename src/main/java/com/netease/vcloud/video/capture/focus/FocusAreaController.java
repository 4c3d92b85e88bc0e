/*
 * Turns a touch point in screen pixels into a focus area and a larger metering area in the
 * camera's -1000..1000 coordinate space, applies them to the camera given to setCamera, and starts
 * an autofocus with the callback built in the constructor. focusAt does nothing until a camera is
 * set, or after release clears the references.
 */
package com.netease.vcloud.video.capture.focus;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.view.WindowManager;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.capture.CameraVideoCapturer;

import java.util.ArrayList;
import java.util.List;

/**
 * 区域聚焦控制器
 */

public class FocusAreaController {
    String TAG = "AreaFocus";

    /**
     * 传入上下文,context用来获取一些参数
     */
    private Context context;

    /**
     * 相机，聚焦是调用类容器的相机来处理的
     */
    private Camera camera;

    /**
     * 区域聚焦的回调，回复类容器聚焦状态
     */
    CameraVideoCapturer.AreaFocusCallback callback;

    /**
     * 对焦callback相关，对焦状态可做回调
     */
    private Camera.AutoFocusCallback autoFocusCallback;

    /**
     * Last touch square in screen pixels, centred on the point with side focusAreaSize; rebuilt on
     * every computeFocusRect call.
     */
    Rect focusRect;

    public FocusAreaController(Context context) {
        this.context = context;


        /**
         * autoFocus回调处理
         */
        autoFocusCallback = new FocusResultCallback(this);
    }

    /**
     * Clamps to the range [min, max]; e.g. 1100 with -1000..1000 gives 1000.
     */
    private int clampToRange(int value, int min, int max) {
        return value > max?max:(value < min?min:value);
    }

    /**
     * Maps x and y from screen pixels to -1000..1000 by display rotation and builds a square of
     * side coefficient times focusAreaSize around the result, clipped to that range; returns null
     * without a context.
     */
    private Rect computeFocusRect(float x, float y, float coefficient, int focusAreaSize) {
        if(context == null) {
            return null;
        } else {
            int areaSize = (int) (coefficient * focusAreaSize);
            int rotation = this.getDisplayRotation();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int screenWidth = wm.getDefaultDisplay().getWidth();
            int screenHeight = wm.getDefaultDisplay().getHeight();
            int centerX;
            int centerY;

            focusRect = new Rect(Math.round(x - (focusAreaSize / 2)), Math.round(y - (focusAreaSize / 2)), Math.round(x + (focusAreaSize / 2)), Math.round(y + (focusAreaSize / 2)));
            // Rotations 1 and 3 flip the mapping on both axes or on x only; e.g. rotation 0 on a
            // 1080-pixel-wide screen maps x=540 to 540/1080*2000-1000 = 0.
            switch (rotation) {
                case 0:
                case 2:
                    centerX = (int) (x / screenWidth * 2000.0F - 1000.0F);
                    centerY = (int) (y / screenHeight * 2000.0F - 1000.0F);
                    break;
                case 1:
                    centerX = (int) (-x / screenWidth * 2000.0F + 1000.0F);
                    centerY = (int) (-y / screenHeight * 2000.0F + 1000.0F);
                    break;
                case 3:
                    centerX = (int) (-x / screenWidth * 2000.0F + 1000.0F);
                    centerY = (int) (y / screenHeight * 2000.0F - 1000.0F);
                    break;
                default:
                    centerX = 0;
                    centerY = 0;
                    break;
            }

            // 左边界取自纵向坐标，上边界取自横向坐标
            int l = this.clampToRange(centerY - areaSize / 2, -1000, 1000);
            int t = this.clampToRange(centerX - areaSize / 2, -1000, 1000);
            // Right and bottom are clipped separately, so near an edge the square shrinks; e.g.
            // centerY 1000 with areaSize 200 gives left 900 and right 1100 clipped to 1000.
            float r = l + areaSize;
            r = r > 1000.0F?1000.0F:(r < -1000.0F?-1000.0F:r);
            float b = t + areaSize;
            b = b > 1000.0F?1000.0F:(b < -1000.0F?-1000.0F:b);
            RectF rectF = new RectF(l, t, r, b);
            return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
        }
    }

    private int getDisplayRotation() {
        if(context == null) {
            return 0;
        } else {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            return wm.getDefaultDisplay().getRotation();
        }
    }


    /**
     * After release focusAt returns at once, since camera and autoFocusCallback are null.
     */
    public void release() {
        context = null;
        camera = null;
        autoFocusCallback = null;
        callback = null;
    }

    public void focusAt(float x, float y, int focusAreaSize) {
        if(camera != null && autoFocusCallback != null) {
            // Any autofocus still running is cancelled before the new areas are set.
            camera.cancelAutoFocus();
            Rect focusRect = this.computeFocusRect(x, y, 1.0F, focusAreaSize);
            // Metering uses 1.5 times the focus size, so it covers a wider square around the same
            // point.
            Rect meteringRect = this.computeFocusRect(x, y, 1.5F, focusAreaSize);
            Camera.Parameters params = camera.getParameters();
            params.setFocusMode("auto");
            // Without focus-area support nothing is applied and no autofocus starts; metering is
            // set only if the device also supports metering areas.
            if(params.getMaxNumFocusAreas() > 0) {
                List<Camera.Area> focusAreas = new ArrayList();
                // Weight 1000 is the top of the 1..1000 range that Camera.Area accepts.
                focusAreas.add(new Camera.Area(focusRect, 1000));
                params.setFocusAreas(focusAreas);

                if(params.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringAreas = new ArrayList();
                    meteringAreas.add(new Camera.Area(meteringRect, 1000));
                    params.setMeteringAreas(meteringAreas);
                }

                // A rejected parameter set is only logged; autofocus is still started with
                // whatever the camera already had.
                try {
                    camera.setParameters(params);
                } catch (Exception e) {
                    AbstractLog.e(TAG, "focusArea failed", e);
                }

                camera.autoFocus(autoFocusCallback);
            }
        }
    }

    public void setCamera(Camera camera) {
        this.camera = camera;
    }

    public void setCallback(CameraVideoCapturer.AreaFocusCallback callback) {
        this.callback = callback;
    }
}
