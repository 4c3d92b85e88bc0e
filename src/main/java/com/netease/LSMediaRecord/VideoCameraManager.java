/*
 * Manages one legacy Android camera for a live video recorder, from opening it to encoding its
 * frames. openCamera opens the camera on its own looper thread, and setupCameraAndStartPreview
 * then sets the preview size, NV21 format, frame rate, focus and flash. It starts the preview
 * either with this object as the preview callback or onto previewTexture. In the callback path,
 * onPreviewFrame drops frames to reach targetFrameRate and initialises the native encoder when
 * frameCount is zero. It then hands each kept frame to processFrame, which converts or captures it
 * natively according to screen orientation and camera. The static cameraId, screenOrientation,
 * frameCount and eventListener are shared by every instance.
 */
package com.netease.LSMediaRecord;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Acts as its own Camera.PreviewCallback, registered by startCameraPreview(false); its zoom-change
 * callback does nothing.
 */
public final class VideoCameraManager implements Camera.OnZoomChangeListener, Camera.PreviewCallback {

    /**
     * Read once in the constructor from Camera.getNumberOfCameras; it bounds the scan in hasCamera
     * and is the modulus reopenCamera uses to step cameraId to the next camera.
     */
    private int cameraCount;
    int bitrate;

    private int frameRate;

    /**
     * Rate that onPreviewFrame throttles kept frames to, also passed to InitVideo; at zero, every
     * incoming frame is dropped.
     */
    int targetFrameRate;

    /**
     * Cached by getMaxZoom and returned unchanged when the camera is absent or reports no zoom
     * support.
     */
    int maxZoom;

    private boolean videoMirror;

    private int previewWidth;

    private int previewHeight;

    private int displayOrientation;

    /**
     * These five values are set by resetInitParams (false and four times -1) and passed unchanged
     * to lsMediaNative.InitVideo on the first kept frame.
     */
    private boolean pendingReset;
    private int initParam1;
    private int initParam2;
    private int initParam3;
    private int initParam4;

    /**
     * Opened on cameraThread by openCamera; set back to null by releaseCamera, reopenCamera or a
     * failed startCameraPreview, each of which also sets needsReopen.
     */
    Camera camera;

    private Camera.ErrorCallback errorCallback;

    private boolean logFirstFrame;

    /**
     * Allocated by processFrame on the first hardware-encode frame, encodeWidth*encodeHeight*3/2
     * bytes (460800 for 640x480); it receives the MediaCodec output that goes to VideoDataPacket.
     */
    private byte[] encodedBuffer;

    /**
     * Scratch copy of the interleaved chroma plane, encodeWidth*encodeHeight/2 bytes (153600 for
     * 640x480), read back while splitting it into planar U and V.
     */
    private byte[] chromaBuffer;

    private lsVideoMediaCodec mediaCodecEncoder;

    /**
     * Only cleared here, by releaseCamera.
     */
    static byte[] sharedBuffer;

    /**
     * Static, so every instance reports to the listener given to the most recently run
     * constructor; all callers null-check it before use.
     */
    static RecordEventListener eventListener;

    /**
     * Static, shared by every instance: openCamera opens this id, reopenCamera advances it, and
     * processFrame picks its branch by it being 0 or 1.
     */
    public static int cameraId;

    static int encodeWidth;

    static int encodeHeight;

    /**
     * Static count of frames passed to processFrame; while it is 0, onPreviewFrame initialises the
     * native encoder before processing the frame. processFrame increments it and passes it to
     * VideoCapture.
     */
    static int frameCount;

    /**
     * Display rotation (0 to 3) captured by the constructor; it chooses the processFrame branch
     * and whether InitVideo gets landscape or swapped portrait dimensions.
     */
    private static int screenOrientation;

    /**
     * Surface that startCameraPreview(true) attaches the camera preview to.
     */
    public SurfaceTexture previewTexture;

    /**
     * Together with hardwareEncode, decides whether the preview runs through the preview callback
     * or the texture, and whether stopCameraPreview stops the camera.
     */
    boolean useFilter;

    /**
     * Guard set by startCameraPreview and cleared by stopCameraPreview, so the preview is only
     * started once between stops.
     */
    boolean previewStarted;

    private boolean autoFocusSupported;

    private boolean previewSizeMatched;

    SurfaceView focusView;

    private Camera.AutoFocusCallback focusCallback;

    /**
     * Selects the MediaCodec path in processFrame and allows setupCameraAndStartPreview to run
     * without cameraView; the constructor sets it true.
     */
    boolean hardwareEncode;

    /**
     * Holds the latest frame delivered while sending is enabled; it is assigned before the drop
     * decision, so it may be a frame that was then dropped.
     */
    public byte[] lastFrame;

    int frameCounter;

    /**
     * frameCountWindow, lastFpsTimeMs and currentFps measure the incoming camera rate over windows
     * of at least one second.
     */
    int frameCountWindow;

    long lastFpsTimeMs;

    int currentFps;

    /**
     * Drop state: frameDropCarry carries leftover surplus between decisions, dropStreak counts
     * consecutive drops in burst mode, dropCounter counts kept frames since the last drop in
     * spread mode.
     */
    int frameDropCarry;

    int dropStreak;

    int dropCounter;

    /**
     * lastSecondTimeMs and actualFps measure, the same way, the rate of frames that survive
     * dropping.
     */
    long lastSecondTimeMs;

    int actualFps;

    private SensorHelper sensorListener;

    /**
     * When set, unlockCamera calls reconnect before the camera is released or reopened; it is
     * cleared on each of those paths.
     */
    protected boolean lockPending;

    /**
     * Starts true and is cleared only once Camera.open succeeds; setupCameraAndStartPreview opens
     * the camera only while this is set and no camera is held.
     */
    public boolean needsReopen;

    Context context;

    SurfaceView cameraView;

    boolean useSensor;

    /**
     * In hardware-encode-with-filter mode, setupCameraAndStartPreview starts the texture preview
     * only when this is true.
     */
    public boolean surfaceTextureReady;

    protected Thread cameraThread;

    BackgroundEncodeThread backgroundEncodeThread;

    /**
     * Looper of cameraThread; quitting it ends that thread's Looper.loop, so it must be quit
     * whenever the camera is released.
     */
    protected Looper cameraLooper;

    /**
     * onPreviewFrame returns at once while this is false; volatile so a change made on another
     * thread is seen by the callback thread.
     */
    volatile boolean sendingEnabled;

    /**
     * 100-byte zero-filled array from resetInitParams, passed to InitVideo.
     */
    public byte[] extraData;

    /**
     * frameTimestamp and lastFrameTime bound each interval between kept frames after the first;
     * totalFrameTimeMs sums those intervals and frameTimeSamples counts them, so their quotient is
     * the mean interval.
     */
    private long frameTimestamp;

    private long lastFrameTime;

    private int totalFrameTimeMs;

    private int frameTimeSamples;


    private VideoEncodeCallback videoCallback;

    /**
     * Created lazily by getAreaFocus, and only when focusView is set.
     */
    lsAreaFocus areaFocus;

    boolean autoFocus;

    int zoomValue;
    int maxExposureCompensation;
    int minExposureCompensation;
    int exposureCompensation;

    static {
        VideoCameraManager.frameCount = 0;
    }

    /**
     * Resets the counters and flags, records the display rotation and creates the error, sensor
     * and focus callbacks. It also stores the listener and camera id statically. It does not open
     * the camera; openCamera does that.
     */
    public VideoCameraManager(final int cameraId, final RecordEventListener eventListener, final Context context) {
        this.previewStarted = false;
        this.autoFocusSupported = false;
        this.previewSizeMatched = false;
        this.videoMirror = false;
        this.hardwareEncode = false;
        this.useFilter = false;
        this.frameCounter = 0;
        this.frameCountWindow = 0;
        this.lastFpsTimeMs = 0L;
        this.currentFps = 0;
        this.frameDropCarry = 0;
        this.dropStreak = 0;
        this.dropCounter = 0;
        this.lastSecondTimeMs = 0L;
        this.actualFps = 0;
        this.lockPending = false;
        this.needsReopen = true;
        this.useSensor = false;
        this.surfaceTextureReady = false;
        this.sendingEnabled = false;
        this.frameTimestamp = 0L;
        this.lastFrameTime = 0L;
        this.totalFrameTimeMs = 0;
        this.frameTimeSamples = 0;
        this.zoomValue = 0;
        this.maxZoom = 0;
        this.maxExposureCompensation = 0;
        this.minExposureCompensation = 0;
        this.exposureCompensation = 0;
        this.videoMirror = false;
        // Both flags end up true, so a new manager takes the texture preview path and the
        // MediaCodec encode path unless they are changed later.
        this.useFilter = hardwareEncode = true;
        // Rotation values 0 to 3 are copied directly into screenOrientation; any other value
        // leaves the previous static value in place.
        switch (((WindowManager)context.getSystemService("window")).getDefaultDisplay().getRotation()) {
            case 0: {
                VideoCameraManager.screenOrientation = 0;
                lsLogUtil.instance().i("lsVideoCameraManager", "VideoCameraManager init screenPosition: CameraOrientationPortrait");
                break;
            }
            case 1: {
                VideoCameraManager.screenOrientation = 1;
                lsLogUtil.instance().i("lsVideoCameraManager", "VideoCameraManager init screenPosition: CameraOrientationLandscape");
                break;
            }
            case 2: {
                VideoCameraManager.screenOrientation = 2;
                lsLogUtil.instance().i("lsVideoCameraManager", "VideoCameraManager init screenPosition: CameraOrientationPortraitUpSideDown");
                break;
            }
            case 3: {
                VideoCameraManager.screenOrientation = 3;
                lsLogUtil.instance().i("lsVideoCameraManager", "VideoCameraManager init screenPosition: CameraOrientationLandscapeLeftSideRight");
                break;
            }
        }
        // Registered on the camera after it opens and removed before it is released or its preview
        // stopped; it only notifies the listener and logs.
        this.errorCallback = new Camera.ErrorCallback() {
            public final void onError(final int error, final Camera camera) {
                if (VideoCameraManager.eventListener != null) {
                    VideoCameraManager.eventListener.onPreviewError();
                }
                lsLogUtil.instance().e("lsVideoCameraManager", "open camera failed: " + error);
            }
        };
        this.encodedBuffer = null;
        this.chromaBuffer = null;
        this.logFirstFrame = true;
        this.context = context;
        // When the sensor helper fires, a new autofocus pass is requested; if the camera is null
        // or refuses, the exception is caught and logged.
        this.sensorListener = new SensorHelper(context);
        this.sensorListener.callback = new SensorHelper.Callback() {
            // Runs an autofocus pass with focusCallback each time the sensor helper signals.
            @Override
            public final void onTrigger() {
                try {
                    VideoCameraManager.this.camera.autoFocus(VideoCameraManager.this.focusCallback);
                }
                catch (Exception ex) {
                    lsLogUtil.instance().e("lsVideoCameraManager", "Set Camera Focus fail", ex);
                    ex.printStackTrace();
                }
            }
        };
        // Overwrites the static listener for every instance, not just this one.
        VideoCameraManager.eventListener = eventListener;
        this.cameraCount = Camera.getNumberOfCameras();
        VideoCameraManager.cameraId = cameraId;
        // Only logs failed focus attempts; success is ignored.
        this.focusCallback = new Camera.AutoFocusCallback() {
            public final void onAutoFocus(final boolean success, final Camera camera) {
                if (!success) {
                    lsLogUtil.instance().w("lsVideoCameraManager", "Camera mAutoFocusCallBack success:" + success);
                }
            }
        };
    }

    /**
     * Returns the degrees applied to camera, computed from the camera's mounting orientation and
     * the display rotation; returns -1 if setDisplayOrientation throws. When camera is null, the
     * value is only computed, never applied.
     */
    private int configureDisplayOrientation(int id, final Camera camera, final int rotation) {
        int degrees = 0;
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // An id outside the camera range is reported, and only id 1 is replaced by 0 with error
        // -11; other bad ids go on to getCameraInfo unchanged.
        if (!hasCamera(cameraInfo, id)) {
            lsLogUtil.instance().e("lsVideoCameraManager", "check camera failed, cameraId is " + id);
            if (id == 1) {
                lsLogUtil.instance().e("lsVideoCameraManager", "check camera failed, change cameraId to 0");
                if (eventListener != null) {
                    eventListener.onVideoError(-11);
                }
                id = 0;
            }
        }
        Camera.getCameraInfo(id, cameraInfo);
        // Rotation 0 or any unlisted value leaves degrees at 0; 1, 2 and 3 map to 90, 180 and 270.
        switch (rotation) {
            case 1: {
                degrees = 90;
                break;
            }
            case 2: {
                degrees = 180;
                break;
            }
            case 3: {
                degrees = 270;
                break;
            }
        }
        // Front cameras are mirrored, so their rotation is compensated the other way round
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Example: front camera mounted at 270 with rotation 0 gives (360 - 270) % 360 = 90;
            // at rotation 1 it gives (360 - 0) % 360 = 0.
            degrees = (360 - (degrees + cameraInfo.orientation) % 360) % 360;
        }
        else {
            // Example: back camera mounted at 90 with rotation 0 gives 90; with rotation 1 (90
            // degrees) it gives (90 - 90 + 360) % 360 = 0.
            degrees = (cameraInfo.orientation - degrees + 360) % 360;
        }
        if (camera != null) {
            try {
                camera.setDisplayOrientation(degrees);
                return degrees;
            }
            catch (Exception ex) {
                lsLogUtil.instance().e("lsVideoCameraManager", "an error occured while setDisplayOrientation, e is ", ex);
                // The -1 makes setupCameraAndStartPreview skip configuration and report a preview
                // error.
                return -1;
            }
        }
        return degrees;
    }

    /**
     * Synchronized so frames are handled one at a time. The branch is chosen by screenOrientation
     * and cameraId; some branches may convert NV21 to planar I420 and encode it with MediaCodec,
     * the rest pass the frame to native VideoCapture with a mode code. n holds VideoCapture's
     * result and is reported as an error when nonzero.
     */
    private synchronized void processFrame(final byte[] array) {
        int n = 0;
        // The buffers are sized from encodeWidth and encodeHeight at first use and never resized,
        // so those dimensions must be fixed before the first hardware frame.
        if (this.hardwareEncode && this.encodedBuffer == null) {
            this.encodedBuffer = new byte[VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2];
            this.chromaBuffer = new byte[VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 2];
        }
        if (VideoCameraManager.eventListener != null) {
            VideoCameraManager.eventListener.onFrameProcessStart();
        }
        lsLogUtil.instance().i("lsVideoCameraManager", "in java onResumeVideoEncodeKeyProcess 1 ", true);
        int videoCapture;
        // Landscape back camera; a single device model named by Build.MODEL gets a different mode
        // code.
        if (VideoCameraManager.screenOrientation == 1 && VideoCameraManager.cameraId == 0) {
            videoCapture = 0;
            if ("Nexus 5X".equals(Build.MODEL)) {
                videoCapture = 4;
            }
            if (this.logFirstFrame) {
                lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoCapture CameraOrientationLandscape backCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: " + videoCapture + " videoMirror: " + this.videoMirror);
            }
            if (this.hardwareEncode) {
                // De-interleave the VU plane into planar U followed by planar V
                System.arraycopy(array, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight, this.chromaBuffer, 0, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 2);
                // For 640x480, Y fills 307200 bytes; NV21 chroma holds V,U pairs, so U (odd bytes)
                // goes to offset 307200 and V (even bytes) to 307200+76800, 76800 bytes each.
                for (int i = 0; i < VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 4; ++i) {
                    array[i + VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight] = this.chromaBuffer[i * 2 + 1];
                    array[i + VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight + VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 4] = this.chromaBuffer[i * 2];
                }
                // The frame array must be at least encodeWidth*encodeHeight*3/2 bytes, because
                // MediaCodec reads it at that size; n stays 0 on this path, so no error is
                // reported.
                lsMediaNative.VideoDataPacket(this.encodedBuffer, this.mediaCodecEncoder.EncodeMediaCODECVideoEncoder(VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2, array, this.encodedBuffer));
            } else {
                // previewWidth is passed both as stride and as width, so rows are assumed
                // unpadded.
                n = lsMediaNative.VideoCapture(array, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, videoCapture, VideoCameraManager.frameCount, this.videoMirror);
            }
        } else if (VideoCameraManager.screenOrientation == 1 && VideoCameraManager.cameraId == 1) {
            videoCapture = 1;
            // Front camera in landscape; models whose name contains the given string get a
            // different mode code.
            if (Build.MODEL.contains("Nexus 6")) {
                videoCapture = 5;
            }
            if (this.logFirstFrame) {
                lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoCapture CameraOrientationLandscape frontCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: " + videoCapture + " videoMirror: " + this.videoMirror);
            }
            if (this.hardwareEncode) {
                System.arraycopy(array, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight, this.chromaBuffer, 0, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 2);
                for (int j = 0; j < VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 4; ++j) {
                    array[j + VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight] = this.chromaBuffer[j * 2 + 1];
                    array[j + VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight + VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 4] = this.chromaBuffer[j * 2];
                }
                lsMediaNative.VideoDataPacket(this.encodedBuffer, this.mediaCodecEncoder.EncodeMediaCODECVideoEncoder(VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2, array, this.encodedBuffer));
            } else {
                n = lsMediaNative.VideoCapture(array, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, videoCapture, VideoCameraManager.frameCount, this.videoMirror);
            }
        }
        else {
            // Rotation 3 with the back camera uses mode code 4 unless hardware encoding is on.
            if (VideoCameraManager.screenOrientation == 3 && VideoCameraManager.cameraId == 0) {
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoCapture CameraOrientationLandscapeLeftSideRight backCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: 4 videoMirror: " + this.videoMirror);
                }
                if (this.hardwareEncode) {
                    System.arraycopy(array, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight, this.chromaBuffer, 0, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 2);
                    for (int k = 0; k < VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 4; ++k) {
                        array[k + VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight] = this.chromaBuffer[k * 2 + 1];
                        array[k + VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight + VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight / 4] = this.chromaBuffer[k * 2];
                    }
                    lsMediaNative.VideoDataPacket(this.encodedBuffer, this.mediaCodecEncoder.EncodeMediaCODECVideoEncoder(VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2, VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight * 3 / 2, array, this.encodedBuffer));
                }
                else {
                    n = lsMediaNative.VideoCapture(array, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, 4, VideoCameraManager.frameCount, this.videoMirror);
                }
            }
            else if (VideoCameraManager.screenOrientation == 3 && VideoCameraManager.cameraId == 1) {
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationLandscapeLeftSideRight frontCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: 5 videoMirror: " + this.videoMirror);
                }
                n = lsMediaNative.VideoCapture(array, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, 5, VideoCameraManager.frameCount, this.videoMirror);
            }
            else if (VideoCameraManager.screenOrientation == 0 && VideoCameraManager.cameraId == 0) {
                videoCapture = 2;
                if ("Nexus 5X".equals(Build.MODEL)) {
                    videoCapture = 6;
                }
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationPortrait backCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: " + videoCapture + " videoMirror: " + this.videoMirror);
                }
                n = lsMediaNative.VideoCapture(array, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, videoCapture, VideoCameraManager.frameCount, this.videoMirror);
            }
            else if (VideoCameraManager.screenOrientation == 0 && VideoCameraManager.cameraId == 1) {
                videoCapture = 3;
                if (Build.MODEL.contains("Nexus 6")) {
                    videoCapture = 7;
                }
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationPortrait frontCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: " + videoCapture + " videoMirror: " + this.videoMirror);
                }
                n = lsMediaNative.VideoCapture(array, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, videoCapture, VideoCameraManager.frameCount, this.videoMirror);
            }
            else if (VideoCameraManager.screenOrientation == 2 && VideoCameraManager.cameraId == 0) {
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationPortraitUpSideDown backCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: 6 videoMirror: " + this.videoMirror);
                }
                n = lsMediaNative.VideoCapture(array, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, 6, VideoCameraManager.frameCount, this.videoMirror);
            }
            else if (VideoCameraManager.screenOrientation == 2 && VideoCameraManager.cameraId == 1) {
                if (this.logFirstFrame) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess CameraOrientationPortraitUpSideDown frontCamera stride: " + this.previewWidth + " previewWidth: " + this.previewWidth + " previewHeight: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " cameraId: 7 videoMirror: " + this.videoMirror);
                }
                n = lsMediaNative.VideoCapture(array, this.previewWidth, this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, -1, -1, 7, VideoCameraManager.frameCount, this.videoMirror);
            }
        }
        // Incremented even when no branch matched, such as a cameraId other than 0 or 1, so
        // InitVideo is not repeated for later frames.
        ++VideoCameraManager.frameCount;
        if (VideoCameraManager.eventListener != null) {
            VideoCameraManager.eventListener.onFrameProcessed(VideoCameraManager.frameCount);
        }
        // Only the first processed frame logs the capture parameters and native result; after that
        // logFirstFrame stays false.
        if (this.logFirstFrame) {
            lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.VideoProcess ret: " + n);
            this.logFirstFrame = false;
        }
        if (n != 0 && VideoCameraManager.eventListener != null) {
            VideoCameraManager.eventListener.onVideoError(n);
        }
    }

    /**
     * Returns true only when id is in [0, cameraCount). On a match, cameraInfo holds that camera's
     * info; otherwise it holds the last camera's info or is left untouched when there are no
     * cameras.
     */
    private boolean hasCamera(final Camera.CameraInfo cameraInfo, final int id) {
        boolean found = false;
        for (int i = 0; i < this.cameraCount; ++i) {
            Camera.getCameraInfo(i, cameraInfo);
            if (i == id) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Returns false only on IOException; other exceptions reach the caller, which in
     * setupCameraAndStartPreview is its outer catch.
     */
    private boolean setPreviewDisplay(final SurfaceHolder surfaceHolder) {
        boolean success = true;
        try {
            lsLogUtil.instance().i("lsVideoCameraManager", "camera setPreviewDisplay");
            this.camera.setPreviewDisplay(surfaceHolder);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            success = false;
        }
        return success;
    }

    public static int getCameraId() {
        return VideoCameraManager.cameraId;
    }

    public static void initVideoPreprocess() {
        lsMediaNative.InitVideoPreprocess();
    }

    /**
     * Despite the name, this reconnects to the camera when lockPending is set, then clears the
     * flag whether or not reconnect succeeded.
     */
    private void unlockCamera() {
        if (this.lockPending) {
            try {
                this.camera.reconnect();
                lsLogUtil.instance().i("lsVideoCameraManager", "lock camera success");
            }
            catch (Exception ex) {
                lsLogUtil.instance().e("lsVideoCameraManager", "lock camera failed", ex);
            }
            this.lockPending = false;
        }
    }

    /**
     * Stops the preview, releases the camera and quits its looper, then steps cameraId to the next
     * camera and opens it. Returns the new id. Preview setup is left to the caller.
     */
    private int reopenCamera() {
        lsLogUtil.instance().i("lsVideoCameraManager", "reOpenCamera");
        this.unlockCamera();
        if (this.previewStarted) {
            this.stopCameraPreview();
        }
        try {
            if (this.camera != null) {
                this.camera.release();
                this.camera = null;
                // Quitting the looper ends the old camera thread before openCamera starts a new
                // one.
                this.cameraLooper.quit();
                this.needsReopen = true;
            }
        }
        catch (Exception ex) {
            lsLogUtil.instance().e("lsVideoCameraManager", "switch camera fail:", ex);
            ex.printStackTrace();
        }
        this.lockPending = false;
        // With two cameras, id 1 becomes (1 + 1) % 2 = 0 and id 0 becomes 1.
        VideoCameraManager.cameraId = (VideoCameraManager.cameraId + 1) % this.cameraCount;
        this.openCamera();
        return VideoCameraManager.cameraId;
    }

    /**
     * Returns null until focusView is set; once created, the same instance is kept and rebound to
     * each newly opened camera.
     */
    final lsAreaFocus getAreaFocus() {
        if (this.areaFocus == null && this.focusView != null) {
            this.areaFocus = new lsAreaFocus(this.focusView);
        }
        return this.areaFocus;
    }

    /**
     * Needs an open camera. If none is held and needsReopen is set, it only opens one and returns,
     * so it must be called again to configure and start the preview. Bad display orientation
     * becomes a preview error; other exceptions are caught and logged.
     */
    public final void setupCameraAndStartPreview(final int previewWidth, int previewHeight, int displayRotation, final int frameRate) {
        lsLogUtil.instance().i("lsVideoCameraManager", "setupCameraAndStartPreview width: " + previewWidth + " height: " + previewHeight + " displayRotation: " + displayRotation + " framerate: " + frameRate);
        // The software path draws into cameraView's holder, so it needs that view; the hardware
        // path does not.
        if (!this.hardwareEncode && this.cameraView == null) {
            lsLogUtil.instance().e("lsVideoCameraManager", "setupCameraAndStartPreview error : mCameraView == null");
            return;
        }
        SurfaceHolder holder = null;
        if (!this.hardwareEncode) {
            holder = this.cameraView.getHolder();
        }
        // In non-filter mode a running preview is stopped first so the new parameters apply to a
        // fresh start.
        if (!this.useFilter && this.previewStarted) {
            this.stopCameraPreview();
        }
        this.displayOrientation = this.configureDisplayOrientation(VideoCameraManager.cameraId, this.camera, displayRotation);
        try {
            if (this.camera != null && this.displayOrientation != -1) {
                final Camera.Parameters parameters = this.camera.getParameters();
                this.frameRate = frameRate;
                final List<Camera.Size> supportedPreviewSizes = parameters.getSupportedPreviewSizes();
                int width;
                int height;
                // Scans every supported size; the match leaves width and height at the requested
                // values. If the list is empty or null, previewSizeMatched stays false and the
                // size falls back to 640x480.
                if (supportedPreviewSizes != null && supportedPreviewSizes.size() != 0) {
                    final Iterator<Camera.Size> iterator = supportedPreviewSizes.iterator();
                    width = previewWidth;
                    height = previewHeight;
                    while (iterator.hasNext()) {
                        final Camera.Size size = iterator.next();
                        if (previewWidth == size.width && previewHeight == size.height) {
                            this.previewWidth = size.width;
                            width = size.width;
                            this.previewHeight = size.height;
                            height = size.height;
                            this.previewSizeMatched = true;
                        }
                    }
                }
                else {
                    width = previewWidth;
                    height = previewHeight;
                }
                // Example: asking for 1280x720 on a camera without that size reports error -10 and
                // uses 640x480.
                if (!this.previewSizeMatched) {
                    lsLogUtil.instance().e("lsVideoCameraManager", "Not Support Set Camera Preview Size so use default: 640*480");
                    if (VideoCameraManager.eventListener != null) {
                        VideoCameraManager.eventListener.onVideoError(-10);
                    }
                    width = (this.previewWidth = 640);
                    height = (this.previewHeight = 480);
                }
                // Cleared after use so each call checks its own requested size again.
                this.previewSizeMatched = false;
                parameters.setPreviewSize(width, height);
                parameters.setPreviewFormat(ImageFormat.NV21);
                parameters.setPreviewFormat(ImageFormat.NV21);
                parameters.getPreferredPreviewSizeForVideo();
                final List<String> supportedFocusModes = parameters.getSupportedFocusModes();
                this.autoFocusSupported = false;
                if (supportedFocusModes != null) {
                    if (supportedFocusModes.contains("auto")) {
                        parameters.setFocusMode("auto");
                        this.autoFocusSupported = true;
                        lsLogUtil.instance().i("lsVideoCameraManager", "supported autofocus");
                    }
                    else {
                        lsLogUtil.instance().w("lsVideoCameraManager", "not supported autofocus");
                    }
                }
                // If the camera returns no frame-rate list, a null list here throws into the outer
                // catch when frameRate is one of the handled values.
                final List<Integer> supportedPreviewFrameRates = this.camera.getParameters().getSupportedPreviewFrameRates();
                // Each requested rate tries fallbacks in its own order; for 30 that is 30, 25, 20,
                // 15. If none is listed, the camera's default rate stays. Rates other than 30, 25,
                // 20, 15 and 10 are never set.
                if (frameRate == 30) {
                    if (supportedPreviewFrameRates.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    }
                    else if (supportedPreviewFrameRates.contains(25)) {
                        parameters.setPreviewFrameRate(25);
                    }
                    else if (supportedPreviewFrameRates.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    }
                    else if (supportedPreviewFrameRates.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    }
                }
                // Example: requested 25 with supported rates [15, 30] sets 30, because 30 is tried
                // before 20 and 15.
                if (frameRate == 25) {
                    if (supportedPreviewFrameRates.contains(25)) {
                        parameters.setPreviewFrameRate(25);
                    }
                    else if (supportedPreviewFrameRates.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    }
                    else if (supportedPreviewFrameRates.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    }
                    else if (supportedPreviewFrameRates.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    }
                }
                // Requested 20 prefers 30 over 25, then 15.
                if (frameRate == 20) {
                    if (supportedPreviewFrameRates.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    }
                    else if (supportedPreviewFrameRates.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    }
                    else if (supportedPreviewFrameRates.contains(25)) {
                        parameters.setPreviewFrameRate(25);
                    }
                    else if (supportedPreviewFrameRates.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    }
                }
                else if (frameRate == 15) {
                    if (supportedPreviewFrameRates.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    }
                    else if (supportedPreviewFrameRates.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    }
                    else if (supportedPreviewFrameRates.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    }
                }
                else if (frameRate == 10) {
                    // Requested 10 climbs 10, 15, 20, 30, skipping 25; requested 15 tries only 15,
                    // 20, 30.
                    if (supportedPreviewFrameRates.contains(10)) {
                        parameters.setPreviewFrameRate(10);
                    }
                    else if (supportedPreviewFrameRates.contains(15)) {
                        parameters.setPreviewFrameRate(15);
                    }
                    else if (supportedPreviewFrameRates.contains(20)) {
                        parameters.setPreviewFrameRate(20);
                    }
                    else if (supportedPreviewFrameRates.contains(30)) {
                        parameters.setPreviewFrameRate(30);
                    }
                }
                final List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                if (supportedFlashModes != null) {
                    if (supportedFlashModes.contains("torch")) {
                        // Flash is forced off only when torch mode exists, so the preview starts
                        // unlit.
                        parameters.setFlashMode("off");
                        lsLogUtil.instance().i("lsVideoCameraManager", "supported torchflash");
                    }
                    else {
                        lsLogUtil.instance().w("lsVideoCameraManager", "not supported torchflash");
                    }
                }
                try {
                    // Parameters are applied in one call; on failure the preview is still started
                    // with the camera's previous parameters.
                    parameters.setRecordingHint(true);
                    this.camera.setParameters(parameters);
                }
                catch (Exception ex) {
                    lsLogUtil.instance().e("lsVideoCameraManager", "Camera setParameters Fail:", ex);
                    ex.printStackTrace();
                }
                lsLogUtil.instance().i("lsVideoCameraManager", "setupCameraAndStartPreview  mHardWareEncEnable: " + this.hardwareEncode + " mUseFilter: " + this.useFilter);
                // Without hardware encode or filter, frames reach onPreviewFrame through the
                // preview callback. With both, frames go to the preview texture, once surfaceTextureReady
                // marks it ready.
                if (!this.hardwareEncode && !this.useFilter) {
                    if (this.setPreviewDisplay(holder)) {
                        this.startCameraPreview(false);
                    }
                }
                else if (this.hardwareEncode && this.useFilter) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "setupCameraAndStartPreview  mSurfaceTexInit: " + this.surfaceTextureReady);
                    if (this.surfaceTextureReady) {
                        this.startCameraPreview(true);
                    }
                }
                // Autofocus runs only once a preview really started, since the camera accepts
                // autoFocus only while previewing.
                if (this.previewStarted && this.autoFocusSupported) {
                    try {
                        this.camera.autoFocus(this.focusCallback);
                    }
                    catch (Exception ex2) {
                        lsLogUtil.instance().e("lsVideoCameraManager", "Camera Focus Fail:", ex2);
                        ex2.printStackTrace();
                    }
                }
            }
            else if (this.displayOrientation != -1) {
                if (this.needsReopen) {
                    this.openCamera();
                }
            }
            else if (VideoCameraManager.eventListener != null) {
                VideoCameraManager.eventListener.onPreviewError();
            }
        }
        catch (Exception ex3) {
            lsLogUtil.instance().e("lsVideoCameraManager", "Setup Camera And Start Preview Fail:", ex3);
            ex3.printStackTrace();
        }
    }

    public final void setVideoCallback(final VideoEncodeCallback videoCallback) {
        lsLogUtil.instance().i("lsVideoCameraManager", "setVideoCallback ");
        this.videoCallback = videoCallback;
    }

    /**
     * When toTexture is true, the preview goes to previewTexture; otherwise this object gets
     * frames through onPreviewFrame. Does nothing when already started or when no camera is held.
     * Any failure while starting releases the camera and reports error -6.
     */
    public final void startCameraPreview(final boolean toTexture) {
        lsLogUtil.instance().i("lsVideoCameraManager", "startCameraPreview mediaCODECon: " + toTexture + " isPreviewStarted: " + this.previewStarted + "mCamera: " + this.camera);
        if (!this.previewStarted) {
            try {
                if (this.camera != null) {
                    try {
                        if (toTexture) {
                            this.camera.setPreviewTexture(this.previewTexture);
                            lsLogUtil.instance().i("lsVideoCameraManager", "mCamera.setPreviewTexture");
                        }
                        else {
                            this.camera.setPreviewCallback(this);
                        }
                        this.camera.startPreview();
                        lsLogUtil.instance().i("lsVideoCameraManager", "mCamera.startPreview()");
                        this.previewStarted = true;
                        // The sensor listener is registered only after the preview is running, so
                        // its autofocus triggers hit a previewing camera.
                        if (this.sensorListener != null && this.useSensor) {
                            this.sensorListener.start();
                            this.sensorListener.active = true;
                            this.sensorListener.sensorManager.registerListener(this.sensorListener, this.sensorListener.sensor, SensorManager.SENSOR_DELAY_NORMAL);
                        }
                    }
                    catch (Exception ex) {
                        // After this failure, camera is null and needsReopen is true, so the next
                        // setupCameraAndStartPreview reopens it.
                        ex.printStackTrace();
                        this.camera.release();
                        this.camera = null;
                        this.cameraLooper.quit();
                        this.needsReopen = true;
                        if (VideoCameraManager.eventListener != null) {
                            VideoCameraManager.eventListener.onVideoError(-6);
                        }
                    }
                }
            }
            catch (Exception ex2) {
                lsLogUtil.instance().e("lsVideoCameraManager", "Start Camera Preview Fail:", ex2);
                ex2.printStackTrace();
            }
        }
    }

    /**
     * Blocks the caller until Camera.open on the new thread has succeeded or failed; the semaphore
     * is released in finally, so both outcomes unblock it. On failure camera stays null and the
     * listener gets onPreviewError.
     */
    public final void openCamera() {
        final Semaphore semaphore = new Semaphore(0);
        final RuntimeException[] failure = { null };
        // The camera is opened on its own looper thread so its callbacks are not bound to the caller's thread
        this.cameraThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                Looper.prepare();
                VideoCameraManager.this.cameraLooper = Looper.myLooper();
                try {
                    // Camera.open runs on this thread after Looper.prepare, so the camera's
                    // callbacks use this thread's looper.
                    VideoCameraManager.this.camera = Camera.open(VideoCameraManager.cameraId);
                    VideoCameraManager.this.getAreaFocus();
                    if (VideoCameraManager.this.areaFocus != null) {
                        VideoCameraManager.this.areaFocus.setCamera(VideoCameraManager.this.camera);
                    }
                    // Cleared only after a successful open, so a failed open leaves setup free to
                    // try again.
                    VideoCameraManager.this.needsReopen = false;
                    if (VideoCameraManager.eventListener != null) {
                        VideoCameraManager.eventListener.onPreviewReady();
                    }
                    // The error callback is set only after the listener has been told the preview
                    // is ready.
                    VideoCameraManager.this.camera.setErrorCallback(VideoCameraManager.this.errorCallback);
                }
                catch (RuntimeException ex) {
                    if (VideoCameraManager.eventListener != null) {
                        VideoCameraManager.eventListener.onPreviewError();
                    }
                    lsLogUtil.instance().e("lsVideoCameraManager", "open camera failed: ", ex);
                    failure[0] = ex;
                    // No camera to serve: the loop below returns at once and the thread ends.
                    VideoCameraManager.this.cameraLooper.quit();
                }
                finally {
                    semaphore.release();
                    // In finally so the thread's looper runs once the camera is open, until
                    // releaseCamera or reopenCamera quit it.
                    Looper.loop();
                }
            }
        });
        this.cameraThread.start();
        // Uninterruptible so an interrupt on the caller cannot return before camera is assigned.
        semaphore.acquireUninterruptibly();
    }

    /**
     * Frees the camera and ends its looper thread; exceptions are logged. The order matters:
     * callbacks are removed before stopPreview and release so none arrive for a released camera.
     * Afterwards needsReopen is set, so setup reopens the camera.
     */
    public final void releaseCamera() {
        try {
            lsLogUtil.instance().i("lsVideoCameraManager", "releaseCamera" + VideoCameraManager.cameraId);
            if (VideoCameraManager.sharedBuffer != null) {
                VideoCameraManager.sharedBuffer = null;
            }
            if (this.camera != null) {
                // reconnect is attempted before release, while the camera object is still valid.
                this.unlockCamera();
                this.camera.setErrorCallback(null);
                this.camera.setPreviewCallback(null);
                this.camera.stopPreview();
                this.camera.release();
                this.camera = null;
                this.lockPending = false;
                // Quitting the looper ends Looper.loop in cameraThread; the interrupt follows as
                // an extra signal.
                this.cameraLooper.quit();
                this.needsReopen = true;
                if (!this.cameraThread.isInterrupted()) {
                    try {
                        this.cameraThread.interrupt();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                lsLogUtil.instance().i("lsVideoCameraManager", "release camera success");
            }
        }
        catch (Exception ex2) {
            lsLogUtil.instance().e("lsVideoCameraManager", "release camera fail", ex2);
            ex2.printStackTrace();
        }
    }

    /**
     * Also builds a new zero-filled 100-byte extraData, which onPreviewFrame requests only when
     * extraData is null.
     */
    final void resetInitParams() {
        this.extraData = ByteBuffer.allocate(100).array();
        this.initParam3 = -1;
        this.initParam4 = -1;
        this.pendingReset = false;
        this.initParam1 = -1;
        this.initParam2 = -1;
    }

    /**
     * Both branches read getMaxZoom; the result is cached in maxZoom and returned. With no camera,
     * no zoom support or an exception, the previous cached value (initially 0) is returned.
     */
    public final int getMaxZoom() {
        try {
            if (this.camera != null) {
                final Camera.Parameters parameters = this.camera.getParameters();
                if (parameters.isZoomSupported() && parameters.isSmoothZoomSupported()) {
                    this.maxZoom = parameters.getMaxZoom();
                }
                else if (parameters.isZoomSupported()) {
                    this.maxZoom = parameters.getMaxZoom();
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return this.maxZoom;
    }

    /**
     * Does nothing with one camera or none. Otherwise it reopens the next camera; only the
     * software path restarts the preview here, at the stored size and rate and the current display
     * rotation. Listeners get the new id in both cases.
     */
    public final void switchCamera() {
        if (this.cameraCount > 1) {
            this.reopenCamera();
            if (!this.hardwareEncode) {
                final int rotation = ((WindowManager)this.context.getSystemService("window")).getDefaultDisplay().getRotation();
                this.setupCameraAndStartPreview(this.previewWidth, this.previewHeight, rotation, this.frameRate);
            }
            if (VideoCameraManager.eventListener != null) {
                VideoCameraManager.eventListener.onCameraSwitched(VideoCameraManager.cameraId);
            }
        }
    }

    /**
     * Also drops videoCallback. The camera is only touched when a preview was started and a camera
     * is held.
     */
    public final void stopCameraPreview() {
        try {
            if (this.videoCallback != null) {
                lsLogUtil.instance().i("lsVideoCameraManager", "release mVideoCallback");
                this.videoCallback = null;
            }
            lsLogUtil.instance().i("lsVideoCameraManager", "stopCameraPreview");
            if (this.previewStarted && this.camera != null) {
                this.previewStarted = false;
                this.stopSensor();
                this.camera.setErrorCallback(null);
                // In filter mode without hardware encode, the preview is left running and only the
                // flags, sensor and error callback are reset.
                if (!this.useFilter || this.hardwareEncode) {
                    this.camera.setPreviewCallback(null);
                    this.camera.stopPreview();
                }
            }
        }
        catch (Exception ex) {
            lsLogUtil.instance().e("lsVideoCameraManager", "Stop Camera Preview Fail:", ex);
            ex.printStackTrace();
        }
    }

    /**
     * Unregisters only when useSensor is set, matching the registration in startCameraPreview.
     */
    public final void stopSensor() {
        if (this.sensorListener != null && this.useSensor) {
            this.sensorListener.sensorManager.unregisterListener(this.sensorListener, this.sensorListener.sensor);
            this.sensorListener.active = false;
        }
    }

    /**
     * Runs for each camera frame when registered as the preview callback. Returns at once unless
     * sendingEnabled. It measures the incoming rate, decides whether to drop the frame, and for
     * kept frames either initialises the native encoder (frameCount 0) or records the frame
     * interval, then calls processFrame.
     */
    @Override
    public final void onPreviewFrame(final byte[] data, final Camera camera) {
        lsLogUtil.instance().i("lsVideoCameraManager", "in dealYUVData, mStartSend is " + this.sendingEnabled, true);
        if (!this.sendingEnabled) {
            return;
        }
        this.lastFrame = data;
        final long currentTimeMillis = System.currentTimeMillis();
        ++this.frameCountWindow;
        // Example: 31 frames over 1033 ms gives 31*1000/1033 = 30. On the first call lastFpsTimeMs
        // is 0, so the rate comes out near 0 and frames pass undropped until a real one-second
        // window has elapsed.
        if (currentTimeMillis - this.lastFpsTimeMs >= 1000L) {
            this.currentFps = (int)(this.frameCountWindow * 1000 / (currentTimeMillis - this.lastFpsTimeMs));
            this.lastFpsTimeMs = currentTimeMillis;
            this.frameCountWindow = 0;
        }
        // Decide whether this frame is dropped to bring the camera rate down to the target rate
        Boolean dropFrame;
        if (this.targetFrameRate == 0) {
            dropFrame = true;
        }
        else if ((int)(0.5 + this.currentFps) <= this.targetFrameRate) {
            dropFrame = false;
        }
        else {
            final int incomingFps = (int)(0.5 + this.currentFps);
            // surplus is how many frames per second must be dropped, plus any carry; a negative
            // carry that makes it negative is reset to zero.
            int surplus = incomingFps - this.targetFrameRate + this.frameDropCarry;
            if (surplus < 0) {
                this.frameDropCarry = 0;
                surplus = 0;
            }
            // Burst mode for large surpluses: drop surplus/target frames, then keep one. Example:
            // 30 in, target 15, surplus 15 gives 15/15 = 1, so drop one and keep one, 15 kept per
            // second.
            if (surplus == 0 || surplus * 2 >= incomingFps) {
                this.dropCounter = 0;
                if (this.dropStreak < surplus / this.targetFrameRate) {
                    ++this.dropStreak;
                    dropFrame = true;
                }
                else {
                    dropFrame = false;
                    // The leftover of the burst division carries into the next decision; 30 in and
                    // target 15 leaves 15 % 15 = 0.
                    this.frameDropCarry = surplus % this.targetFrameRate;
                    this.dropStreak = 0;
                }
            }
            else {
                // Leaving burst mode with a streak open drops one more frame and closes the
                // streak.
                if (this.dropStreak != 0) {
                    dropFrame = true;
                    this.dropStreak = 0;
                }
                else if (this.dropCounter >= incomingFps / surplus) {
                    dropFrame = true;
                    // Carry becomes a negative fraction of the remainder, lowering the next
                    // surplus; 30 % 5 = 0 gives no carry.
                    this.frameDropCarry = -(incomingFps % surplus) / 3;
                    this.dropCounter = 1;
                }
                else {
                    ++this.dropCounter;
                    dropFrame = false;
                }
            }
        }
        // Kept frames are counted separately to get the actual output rate in actualFps.
        if (!dropFrame) {
            final long currentTimeMillis2 = System.currentTimeMillis();
            ++this.frameCounter;
            if (currentTimeMillis2 - this.lastSecondTimeMs >= 1000L) {
                this.actualFps = (int)(this.frameCounter * 1000 / (currentTimeMillis2 - this.lastSecondTimeMs));
                this.lastSecondTimeMs = currentTimeMillis2;
                this.frameCounter = 0;
            }
            // frameCount is 0 only before processFrame's first increment, so the encoder is
            // initialised once with the first kept frame.
            if (VideoCameraManager.frameCount == 0) {
                if (this.extraData == null) {
                    this.resetInitParams();
                }
                this.lastFrameTime = System.currentTimeMillis();
                int initVideo = 0;
                // Landscape passes encodeWidth and encodeHeight as given; onVideoRecordStarted is
                // sent before the result is checked, so it also fires when InitVideo fails.
                if (VideoCameraManager.screenOrientation == 1 || VideoCameraManager.screenOrientation == 3) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.InitVideo  width: " + this.previewWidth + " height: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeWidth + " encodeHeight: " + VideoCameraManager.encodeHeight + " bitrate: " + this.bitrate + " framerate: " + this.targetFrameRate + " videoPosition: OrientationLandscape");
                    initVideo = lsMediaNative.InitVideo(this.previewWidth, this.previewHeight, VideoCameraManager.encodeWidth, VideoCameraManager.encodeHeight, this.bitrate, this.targetFrameRate, 1, this.videoMirror, this.pendingReset, this.extraData, this.initParam1, this.initParam2, this.initParam3, this.initParam4, false, this.hardwareEncode);
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.InitVideo  ret: " + initVideo);
                    if (VideoCameraManager.eventListener != null) {
                        VideoCameraManager.eventListener.onVideoRecordStarted();
                    }
                }
                else if (VideoCameraManager.screenOrientation == 0 || VideoCameraManager.screenOrientation == 2) {
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.InitVideo  width: " + this.previewWidth + " height: " + this.previewHeight + " encodeWidth: " + VideoCameraManager.encodeHeight + " encodeHeight: " + VideoCameraManager.encodeWidth + " bitrate: " + this.bitrate + " framerate: " + this.targetFrameRate + " videoPosition: OrientationPortrait");
                    // Portrait swaps the encode dimensions, so a 640x360 landscape setting is
                    // encoded as 360x640.
                    initVideo = lsMediaNative.InitVideo(this.previewWidth, this.previewHeight, VideoCameraManager.encodeHeight, VideoCameraManager.encodeWidth, this.bitrate, this.targetFrameRate, 0, this.videoMirror, this.pendingReset, this.extraData, this.initParam1, this.initParam2, this.initParam3, this.initParam4, false, this.hardwareEncode);
                    lsLogUtil.instance().i("lsVideoCameraManager", "lsMediaNative.InitVideo  ret: " + initVideo);
                    if (VideoCameraManager.eventListener != null) {
                        VideoCameraManager.eventListener.onVideoRecordStarted();
                    }
                }
                // Native results -2, -3 and -4 become errors -7, -8 and -9; any other nonzero
                // result becomes -5. The frame is still passed to processFrame after a failure.
                if (initVideo == -2) {
                    if (VideoCameraManager.eventListener != null) {
                        VideoCameraManager.eventListener.onVideoError(-7);
                    }
                }
                else if (initVideo == -3) {
                    if (VideoCameraManager.eventListener != null) {
                        VideoCameraManager.eventListener.onVideoError(-8);
                    }
                }
                else if (initVideo == -4) {
                    if (VideoCameraManager.eventListener != null) {
                        VideoCameraManager.eventListener.onVideoError(-9);
                    }
                }
                else if (initVideo != 0 && VideoCameraManager.eventListener != null) {
                    VideoCameraManager.eventListener.onVideoError(-5);
                }
            }
            else {
                // Only frames after the initialising one add their interval since the previous
                // kept frame.
                this.frameTimestamp = System.currentTimeMillis();
                this.totalFrameTimeMs += (int)(this.frameTimestamp - this.lastFrameTime);
                ++this.frameTimeSamples;
                this.lastFrameTime = this.frameTimestamp;
            }
            this.processFrame(data);
        }
    }

    /**
     * Required by Camera.OnZoomChangeListener; zoom changes are ignored.
     */
    @Override
    public final void onZoomChange(final int zoom, final boolean stopped, final Camera camera) {
    }

}
