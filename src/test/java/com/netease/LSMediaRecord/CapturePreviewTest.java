/*
 * Drives the capture's camera path on shadowed hardware: preview start, camera switch, flash,
 * zoom, exposure, filter and touch focus, plus the shake detector on a registered accelerometer.
 * Each step waits on CaptureMessages for the SDK's completion message. It then reaches the Camera
 * held inside the capture by reflection, so the test can check its state and play the hardware's
 * part, for example by answering an autofocus request.
 */
package com.netease.LSMediaRecord;

import android.app.Application;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.netease.LSMediaFilter.filter.helper.MagicFilterType;
import com.netease.LSMediaFilter.view.CameraSurfaceView;
import com.netease.vcloud.video.capture.focus.ShakeDetector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CapturePreviewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CaptureMessages messages = new CaptureMessages();

    /**
     * Before each test, registers a back camera as id 0 and a front camera as id 1, so the preview
     * can open 0 and the switch can move to 1.
     */
    @Before
    public void twoCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    @Test
    public void previewsAndDrivesTheCamera() throws Exception {
        lsMediaCapture capture = messages.newCapture(app, lsLogUtil.LogLevel.WARN);
        capture.startVideoPreview(new CameraSurfaceView(app), 0);
        // The preview starts asynchronously, so the camera is read only after the finish message,
        // when it is open and previewing.
        messages.await(lsMessageHandler.MSG_START_PREVIEW_FINISHED);
        Camera camera = camera(capture);
        assertTrue(shadowOf(camera).isPreviewing());
        // The preview size is the 640x480 given in newCapture.
        assertEquals(640, camera.getParameters().getPreviewSize().width);

        capture.switchCamera();
        // The switch reports the new camera id as its arg, releases the old Camera and opens
        // another, which is why the reference is fetched again.
        assertEquals(1, messages.await(lsMessageHandler.MSG_SWITCH_CAMERA_FINISHED));
        assertTrue(shadowOf(camera).isReleased());
        camera = camera(capture);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera).isPreviewing());

        // the camera offers flash modes auto, on and off, but no torch
        capture.setCameraFlashPara(true);
        messages.await(lsMessageHandler.MSG_CAMERA_NOT_SUPPORT_FLASH);

        assertEquals(0, capture.getCameraMaxZoomValue());
        capture.setCameraZoomValue(3);
        assertEquals(3, capture.getCameraZoomValue());

        // The camera reports an exposure range of -6 to 6. The request for 10 must come out as 6,
        // both in what the capture reports and in the camera's own parameters.
        assertEquals(6, capture.getCameraMaxExposureCompensation());
        assertEquals(-6, capture.getCameraMinExposureCompensation());
        capture.setCameraExposureCompensation(10);
        assertEquals(6, capture.getCameraExposureCompensation());
        assertEquals(6, camera.getParameters().getExposureCompensation());

        capture.setFilterType(MagicFilterType.NONE);

        List<Boolean> focused = new ArrayList<>();
        capture.setAreaFocusCallback(focused::add);
        // A touch at (100, 100) must set one focus area and request autofocus. The test then
        // answers as the camera with success, which must reach the area focus callback as true.
        capture.setCameraFocus(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        assertEquals(1, camera.getParameters().getFocusAreas().size());
        assertTrue(shadowOf(camera).hasRequestedAutoFocus());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertEquals(List.of(true), focused);

        // Stopping the preview releases the camera; destroy and uninit then tear down the rest of
        // the capture.
        capture.stopVideoPreview();
        assertTrue(shadowOf(camera).isReleased());
        capture.destroyVideoPreview();
        capture.uninitLsMediaCapture(true);
    }

    @Test
    public void shakeDetectorReportsOnceTheDeviceSettles() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The accelerometer must be registered with the shadow SensorManager before start, which
        // registers the detector itself as the listener.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ShakeDetector detector = new ShakeDetector(app);
        AtomicInteger shakes = new AtomicInteger();
        detector.setListener(shakes::incrementAndGet);
        detector.start();

        // These three readings, sent back to back, must not report a shake yet.
        float[][] samples = {{0, 0, 9}, {4, 4, 9}, {4, 4, 9}};
        for (float[] values : samples) {
            shadowOf(sensors).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
        }
        assertEquals(0, shakes.get());
        // After a 600 ms gap, one more reading must produce exactly one report.
        Thread.sleep(600);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[]{4, 4, 9}).build());
        assertEquals(1, shakes.get());
        detector.stop();
        // stop must unregister the detector from the sensor manager.
        assertFalse(shadowOf(sensors).hasListener(detector));
    }

    /** The device camera the SDK holds, to play the camera hardware's part. */
    private static Camera camera(lsMediaCapture capture) throws Exception {
        // Reads the private field mMediaCapturePara, which holds a RecordController, and returns
        // the Camera of its video encoder.
        Field controller = lsMediaCapture.class.getDeclaredField("mMediaCapturePara");
        controller.setAccessible(true);
        return ((RecordController) controller.get(capture)).videoEncoder.camera;
    }
}
