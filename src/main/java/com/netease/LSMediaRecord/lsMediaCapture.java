/*
 * Exposes a recording API for camera preview, audio and video capture to a file or stream,
 * background music and camera controls, all backed by one shared RecordController. The constructor
 * builds the controller and initialises the native layer. startVideoPreview binds a
 * CameraSurfaceView and a new camera manager to the controller. initRecord checks the licence,
 * copies an LSRecordParaCtx into the controller and opens the output through lsMediaNative.
 * startRecord then starts the audio and/or video paths and a statistics timer, and pauseRecord,
 * resumeRecord and stopRecord toggle or tear them down. Video stream types need the preview
 * started before initRecord, and startRecord needs a successful initRecord.
 */
package com.netease.LSMediaRecord;

import android.content.Context;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.netease.LSMediaFilter.filter.helper.MagicFilterType;
import com.netease.LSMediaFilter.utils.MagicParams;
import com.netease.LSMediaFilter.video.EncoderConfig;
import com.netease.LSMediaFilter.view.CameraSurfaceView;
import com.netease.LSMediaRecord.preview.CameraPreviewView;
import com.netease.LSMediaRecord.util.sys.AndroidDeviceUtil;
import com.netease.verify.VerifyManager;

import java.util.List;
import java.util.Timer;

/**
 * Holds one RecordController for its lifetime. The controller is created only in the constructor
 * and set to null by uninitLsMediaCapture, so a released instance cannot record again.
 */
public class lsMediaCapture
{
    private final String TAG = "lsMediaCapture";
    public static final String SDK_VERSION = "v1.1.0";

    private final int HAVE_AUDIO = 0;
    private final int HAVE_VIDEO = 1;
    private final int HAVE_AV = 2;

    /**
     * Shared state for preview, encoding, output and music. Nearly every public method reads or
     * writes it, and most of them do nothing when it is null.
     */
    private RecordController mMediaCapturePara = null;

    private int mVideoPreviewWidth;
    private int mVideoPreviewHeight;
    private int mVideoPreviewFrameRate;

    /**
     * Both flags are forced to true in the constructor and passed into the RecordController.
     * mHardWareEncEnable also gates the background and resume video encode methods.
     */
    private boolean mUseFilter = true;
    private boolean mHardWareEncEnable = true;

    private AndroidDeviceUtil mDeviceUtil = null;
    private WindowManager mWindowManager = null;
    /**
     * Set by startVideoPreview when a controller exists. initRecord refuses video-bearing stream
     * types 1 and 2 until this is true.
     */
    private boolean mVideoPreviewStarted = false;
    /**
     * Holds the result of the last initRecord attempt that reached the native open. startRecord
     * does nothing unless it is true.
     */
    private boolean mInitRecordStarted = false;
    private lsMessageHandler mLsMessageHandler = null;
    /**
     * The view passed to startVideoPreview, which setFilterType applies filters to. Filter calls
     * made before startVideoPreview have no effect.
     */
    private CameraSurfaceView mCameraSurfaceView = null;

    /**
     * Constructor arguments. Context supplies the window service, device info, log file and the
     * static MagicParams context. The preview size and frame rate are stored here and applied
     * later by startVideoPreview.
     */
    public static class LsMediaCapturePara {
        public Context          Context;
        public int              videoPreviewWidth;
        public int              videoPreviewHeight;
        public int              videoPreviewFrameRate;
        public lsMessageHandler lsMessageHandler;
        /**
         * Defaults to WARN when the caller leaves it unset.
         */
        public lsLogUtil.LogLevel logLevel = lsLogUtil.LogLevel.WARN;
    }

    /**
     * The order matters. MagicParams.context is set first so that initRecord's licence check can
     * use it later. The controller is then built with both the filter and hardware-encode flags
     * true. Only after that are the log file opened and the native layer initialised through
     * InitAll.
     */
    public lsMediaCapture(LsMediaCapturePara mCapturePara) {
        mVideoPreviewWidth = mCapturePara.videoPreviewWidth;
        mVideoPreviewHeight = mCapturePara.videoPreviewHeight;
        mVideoPreviewFrameRate = mCapturePara.videoPreviewFrameRate;

        Context context = mCapturePara.Context;
        MagicParams.context = context;
        mUseFilter = true;
        mHardWareEncEnable = true;
        mDeviceUtil = new AndroidDeviceUtil(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mLsMessageHandler = mCapturePara.lsMessageHandler;
        mMediaCapturePara = new RecordController(mLsMessageHandler, mWindowManager,
                context, mUseFilter, mHardWareEncEnable);

        lsLogUtil.instance().initLogFile(context, mCapturePara.logLevel);
        lsLogUtil.instance().i(TAG, "new lsMediaCapture()", true);
        lsMediaNative.InitAll();
    }

    /**
     * Record settings passed to initRecord. It and all its nested classes are inner, non-static
     * classes, so a caller builds them as capture.new LSRecordParaCtx(), ctx.new
     * OutputFormatType() and so on. initRecord dereferences the stream type, the format type and
     * both parameter contexts, so each must be filled in, even for audio-only recording.
     */
    public class LSRecordParaCtx
    {
        public OutputFormatType eOutFormatType;
        public OutputStreamType eOutStreamType;
        public LSVideoParaCtx sLSVideoParaCtx;
        public LSAudioParaCtx sLSAudioParaCtx;

        public class OutputFormatType
        {
            /**
             * A value of 1 selects file output: in live mode initRecord then creates a
             * MediaMuxerWrapper on outputFormatFileName. Both the value and the name are also
             * passed to lsMediaNative.InitOutMedia.
             */
            public int outputFormatType;
            public String outputFormatFileName;
        }

        public class OutputStreamType
        {
            /**
             * Selects which tracks are recorded. Types 1 and 2 require startVideoPreview to have
             * run before initRecord.
             */
            public int outputStreamType;
        }

        public class LSVideoParaCtx
        {
            /**
             * initRecord copies width, height, bitrate and fps into the controller and into a new
             * EncoderConfig.
             */
            public int width;
            public int height;
            public int bitrate;
            public int fps;

            public LSVideoCodecType codec;
            public CameraOrientation interfaceOrientation;
            public CameraPosition cameraPosition;


            public class LSVideoCodecType
            {
                public int videoCODECType;
            }

            public class CameraOrientation
            {
                public int interfaceOrientation;
            }

            public class CameraPosition
            {
                public int cameraPosition;
            }
        }
        public class LSAudioParaCtx
        {
            /**
             * initRecord copies samplerate, channelConfig, bitrate and frameSize. frameSize
             * becomes the controller's audio buffer size.
             */
            public int samplerate;
            public int channelConfig;
            public int audioEncoding;
            public int bitrate;
            public LSAudioCodecType codec;

            public int frameSize;


            public class LSAudioCodecType
            {
                public int audioCODECType;
            }
        }

    }

    /**
     * Returns true only when the licence verifies, the stream-type and preview preconditions hold,
     * and the native output opens with code 0. A failed licence reports -1 through the message
     * handler. Both a failed licence and a failed precondition leave mInitRecordStarted unchanged;
     * only an attempt that reaches InitOutMedia updates it.
     */
    public boolean initRecord(LSRecordParaCtx sLSRecordParaCtx, final String licence) {
        boolean ret = false;

        // The licence check uses the context stored by the constructor. startRecord separately
        // checks VerifyManager's verifyState before doing anything.
        VerifyManager.Holder.instance.init(MagicParams.context);
        if (!VerifyManager.Holder.instance.verify(licence)) {
            mLsMessageHandler.handleMessage(-1, null);
            return false;
        }

        // Accepts stream type 0 at any time, and types 1 and 2 only after startVideoPreview. For
        // example, type 2 before any preview falls to the else branch and returns false, and any
        // other type value is rejected too.
        if (mMediaCapturePara != null
                && ((((sLSRecordParaCtx.eOutStreamType.outputStreamType == 2)
                        || (sLSRecordParaCtx.eOutStreamType.outputStreamType == 1))
                        && mVideoPreviewStarted)
                        || (sLSRecordParaCtx.eOutStreamType.outputStreamType == 0))) {
            {
                // An audio-only request (type 0) clears the controller's useFilter flag.
                if (mMediaCapturePara.useFilter &&
                        (sLSRecordParaCtx.eOutStreamType.outputStreamType == 0)) {
                    mMediaCapturePara.useFilter = false;
                }

                // Each new session starts unpaused with both stop codes cleared. The stop codes
                // are static fields of RecordController rather than per-instance state.
                mMediaCapturePara.cameraPaused = false;
                RecordController.videoStopCode = 0;
                RecordController.audioStopCode = 0;

                mMediaCapturePara.outputType = sLSRecordParaCtx.eOutFormatType.outputFormatType;
                mMediaCapturePara.outputUrl = sLSRecordParaCtx.eOutFormatType.outputFormatFileName;

                mMediaCapturePara.recordType = sLSRecordParaCtx.eOutStreamType.outputStreamType;
                mMediaCapturePara.videoWidth = sLSRecordParaCtx.sLSVideoParaCtx.width;
                mMediaCapturePara.videoHeight = sLSRecordParaCtx.sLSVideoParaCtx.height;
                mMediaCapturePara.videoBitRate = sLSRecordParaCtx.sLSVideoParaCtx.bitrate;
                mMediaCapturePara.videoFrameRate = sLSRecordParaCtx.sLSVideoParaCtx.fps;

                mMediaCapturePara.audioSampleRate = sLSRecordParaCtx.sLSAudioParaCtx.samplerate;
                mMediaCapturePara.audioChannels = sLSRecordParaCtx.sLSAudioParaCtx.channelConfig;
                mMediaCapturePara.audioBitRate = sLSRecordParaCtx.sLSAudioParaCtx.bitrate;
                mMediaCapturePara.audioFormat = AudioFormat.ENCODING_PCM_16BIT;
                mMediaCapturePara.audioBufferSize = sLSRecordParaCtx.sLSAudioParaCtx.frameSize;

                // These per-session flags are reset on every initRecord that passes the
                // preconditions.
                mMediaCapturePara.firstStats = true;
                mMediaCapturePara.totalReleased = false;
                // EncoderConfig receives the height as its first argument and the width as its
                // second, and it is rebuilt on every call. Swapping the two arguments changes what
                // the encoder receives.
                mMediaCapturePara.encoderConfig = new EncoderConfig
                        (
                                mMediaCapturePara.videoHeight,
                                mMediaCapturePara.videoWidth,
                                mMediaCapturePara.videoBitRate,
                                mMediaCapturePara.videoFrameRate
                        );

                // For video-bearing types in live mode, the config is handed to the camera view by
                // queuing an EncoderConfigTask that holds the controller. cameraView was assigned
                // by startVideoPreview, which the precondition above requires for these types.
                if (mMediaCapturePara.liveMode && (mMediaCapturePara.recordType == 2 || mMediaCapturePara.recordType == 1)) {

                    mMediaCapturePara.cameraView.queueEvent(new EncoderConfigTask(mMediaCapturePara));
                }


                // Runs for every mode and stream type, including audio-only.
                mMediaCapturePara.setVideoParams(mMediaCapturePara.videoWidth, mMediaCapturePara.videoHeight,
                        mMediaCapturePara.videoBitRate, mMediaCapturePara.videoFrameRate, mMediaCapturePara.liveMode);


                // The encoder frame rate, mux type and file path are pushed to the camera view
                // only when live mode, useFilter and a video-bearing stream type all hold.
                if (mMediaCapturePara.liveMode && mMediaCapturePara.useFilter &&
                        (mMediaCapturePara.recordType == 2 || mMediaCapturePara.recordType == 1)) {
                    mMediaCapturePara.cameraView.setEncodeFrameRate(mMediaCapturePara.videoFrameRate);
                    mMediaCapturePara.cameraView.setEncodeMuxType(mMediaCapturePara.outputType);
                    mMediaCapturePara.cameraView.setEncodeMuxFilePath(mMediaCapturePara.outputUrl);
                }

                // File output (type 1) in live mode gets a new MediaMuxerWrapper. Its second
                // argument is 2 for audio plus video and 1 otherwise, so recordType 0 or 1 both
                // pass 1.
                if (mMediaCapturePara.liveMode && mMediaCapturePara.outputType == 1) {     //file
                    mMediaCapturePara.muxerWrapper = new MediaMuxerWrapper(mMediaCapturePara.outputUrl
                            , mMediaCapturePara.recordType == 2 ? 2 : 1);
                }

                // The muxer is handed to the camera view only when output is a file and the same
                // live, filtered, video-bearing conditions used above all hold.
                if (mMediaCapturePara.liveMode && mMediaCapturePara.useFilter && mMediaCapturePara.outputType == 1
                    && (mMediaCapturePara.recordType == 2 || mMediaCapturePara.recordType == 1)) {
                    mMediaCapturePara.cameraView.setMediaMuxerWrapper(mMediaCapturePara.muxerWrapper);
                }

                // sessionStarted is set before the native open, so it stays true even if
                // InitOutMedia fails below.
                mMediaCapturePara.sessionStarted = true;

                // Opens the output through the native layer, always passing 0 as the last
                // argument. The return codes map as follows: -2 posts message 16, -1 posts message
                // 4, 0 marks the output open, and any other value posts message 5.
                int flag = lsMediaNative.InitOutMedia(mMediaCapturePara.outputType,
                        mMediaCapturePara.outputUrl,
                        mMediaCapturePara.recordType, 0);
                if (flag == -2) {
                    RecordController.postMessage(16, "URL Not Authenticated");
                    ret = false;
                } else if (flag == -1) {
                    RecordController.postMessage(4, "InitRecord Outfile Error");
                    ret = false;
                } else {
                    // Only 0 marks the output open. For example, a return of 3 posts message 5,
                    // returns false and leaves outputOpened untouched.
                    if (flag == 0) {
                        mMediaCapturePara.outputOpened = true;
                    }
                    if (flag != 0) {
                        RecordController.postMessage(5, "InitRecord Video Error");
                    }
                    ret = flag == 0 ? true : false;
                }
            }
            // startRecord requires this to be true.
            mInitRecordStarted = ret;
            lsLogUtil.instance().i(TAG, "initRecord return : " + ret, true);
        }
        else {
            ret = false;
            lsLogUtil.instance().i(TAG, "initRecord return : " + ret, true);
        }

        return ret;
    }


    /**
     * Creates and starts a player only when none is held. A second call while one exists returns
     * false without replacing it. The completion listener is attached before start() so it is in
     * place from the first playback.
     */
    public boolean startPlayMusic(String strMusicName, boolean bLoop) {
        lsLogUtil.instance().i(TAG, "startPlayMusic : " + strMusicName + " loop: " + bLoop, true);
        boolean bRet = false;
        if (mMediaCapturePara != null
                && mMediaCapturePara.musicPlayer == null) {
            mMediaCapturePara.musicPlayer = new AudioPlayer(strMusicName, bLoop);
            mMediaCapturePara.musicPlayer.completionListener = new MixAudioCompletionListener(mMediaCapturePara);
            bRet = mMediaCapturePara.musicPlayer.start();
        }
        return bRet;
    }

    /**
     * Returns true whenever a player object is held, even if its inner player is null or already
     * paused. The inner player is paused only while it is playing.
     */
    public boolean pausePlayMusic(){
        lsLogUtil.instance().i(TAG, "pausePlayMusic", true);
        boolean bRet = false;
        if(mMediaCapturePara != null
                && mMediaCapturePara.musicPlayer != null) {
            AudioPlayer player = mMediaCapturePara.musicPlayer;
            if (player.player != null && player.player.isPlaying()) {
                player.player.pause();
            }
            bRet = true;
        }
        return bRet;
    }
    /**
     * Mirrors pausePlayMusic. It restarts the inner player only when that player is not playing,
     * and returns true whenever a player object is held.
     */
    public boolean resumePlayMusic() {
        lsLogUtil.instance().i(TAG, "resumePlayMusic", true);
        boolean bRet = false;
        if(mMediaCapturePara != null
                && mMediaCapturePara.musicPlayer != null) {
            AudioPlayer player = mMediaCapturePara.musicPlayer;
            if (player.player != null && !player.player.isPlaying()) {
                player.player.start();
            }
            bRet = true;
        }
        return bRet;
    }
    /**
     * The controller's stopMusic decides the result. Returns false once uninitLsMediaCapture has
     * dropped the controller.
     */
    public boolean stopPlayMusic() {

        lsLogUtil.instance().i(TAG, "stopPlayMusic", true);
        boolean bRet = false;
        if (mMediaCapturePara != null){
            bRet = mMediaCapturePara.stopMusic();
        }
        return bRet;
    }

    /**
     * Binds the given view to the controller and creates a new VideoCameraManager for cameraId on
     * every call. It applies the preview size and frame rate taken from the constructor, and sets
     * mVideoPreviewStarted, which initRecord needs for video stream types.
     */
    public void startVideoPreview(CameraSurfaceView View, int cameraId) {
        lsLogUtil.instance().i(TAG, "startVideoPreview cameraPosition : " + cameraId, true);
        mCameraSurfaceView = View;
        if (mCameraSurfaceView != null) {
            mCameraSurfaceView.setWindowManager(mWindowManager);
        }
        if (mMediaCapturePara != null) {
            mMediaCapturePara.cameraId = cameraId;
            // A fresh manager replaces any earlier one. Zoom, exposure and focus values cached on
            // the previous manager stay with that old object and are not carried over.
            mMediaCapturePara.videoEncoder = new VideoCameraManager
                    (cameraId, mMediaCapturePara, mMediaCapturePara.context);
            mMediaCapturePara.previewWidth = mVideoPreviewWidth;
            mMediaCapturePara.previewHeight = mVideoPreviewHeight;
            mMediaCapturePara.previewFrameRate = mVideoPreviewFrameRate;
            mMediaCapturePara.cameraView = View;
            mMediaCapturePara.cameraView.setMediaCapturePara(mMediaCapturePara);
            mMediaCapturePara.cameraView.setWindowManager(mMediaCapturePara.windowManager);
            mMediaCapturePara.cameraView.setVideoPreviewSize(mMediaCapturePara.previewWidth,
                    mMediaCapturePara.previewHeight);
            mMediaCapturePara.cameraView.setPreviewFrameRate(mMediaCapturePara.previewFrameRate);
            mMediaCapturePara.cameraView.setVideoCameraManager(mMediaCapturePara.videoEncoder);
            // The manager keeps this view as its focus view until destroyVideoPreview clears it.
            mMediaCapturePara.videoEncoder.focusView = View;
            mVideoPreviewStarted = true;
        }
        else {
            mVideoPreviewStarted = false;
        }

    }

    /**
     * Outside live mode only the manager's switchCamera runs. In live mode the preview is also
     * restarted, using the stored preview size and frame rate and the display's current rotation.
     */
    public void switchCamera() {
        lsLogUtil.instance().i(TAG, "switchCamera", true);
        if (mMediaCapturePara != null) {
            if (!mMediaCapturePara.liveMode && mMediaCapturePara.videoEncoder != null) {
                mMediaCapturePara.videoEncoder.switchCamera();
            } else if (mMediaCapturePara.liveMode && mMediaCapturePara.videoEncoder != null) {
                mMediaCapturePara.videoEncoder.switchCamera();
                mMediaCapturePara.videoEncoder.setupCameraAndStartPreview(mMediaCapturePara.previewWidth
                        , mMediaCapturePara.previewHeight
                        , mMediaCapturePara.windowManager.getDefaultDisplay().getRotation()
                        , mMediaCapturePara.previewFrameRate);
            }
        }
    }

    /**
     * Uses torch mode only: true sets torch and false sets off. When the camera lacks torch, the
     * static VideoCameraManager.eventListener is told through onFlashNotSupported, if it is set.
     * Nothing happens when no camera is open, and parameter errors are logged, not thrown.
     */
    public void setCameraFlashPara(boolean flash) {
        lsLogUtil.instance().i(TAG, "setCameraFlashPara: " + flash, true);
        if (mMediaCapturePara != null && mMediaCapturePara.videoEncoder != null) {
            VideoCameraManager cameraManager = mMediaCapturePara.videoEncoder;
            try {
                if (cameraManager.camera != null) {
                    Camera.Parameters parameters = cameraManager.camera.getParameters();
                    List<String> supportedFlashModes = parameters.getSupportedFlashModes();
                    if (supportedFlashModes != null && supportedFlashModes.contains("torch")) {
                        parameters.setFlashMode(flash ? "torch" : "off");
                        try {
                            cameraManager.camera.setParameters(parameters);
                        } catch (Exception e) {
                            lsLogUtil.instance().e("lsVideoCameraManager", "Camera setParameters failed", e);
                            e.printStackTrace();
                        }
                    } else {
                        lsLogUtil.instance().i("lsVideoCameraManager", "not supported torchflash");
                        if (VideoCameraManager.eventListener != null) {
                            VideoCameraManager.eventListener.onFlashNotSupported();
                        }
                    }
                }
            } catch (Exception e) {
                lsLogUtil.instance().e("lsVideoCameraManager", "set camera flash para Fail", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns 0 when there is no controller or camera manager; otherwise it returns whatever the
     * manager's getMaxZoom reports.
     */
    public int getCameraMaxZoomValue() {
        int zoom = 0;
        if (mMediaCapturePara != null && mMediaCapturePara.videoEncoder != null) {
            zoom = mMediaCapturePara.videoEncoder.getMaxZoom();
        }
        lsLogUtil.instance().i(TAG, "getCameraMaxZoomValue: " + zoom, true);
        return zoom;
    }

    /**
     * The request is stored before any checks. When no camera is open or zoom is unsupported, that
     * raw, unclamped value is what getCameraZoomValue later returns.
     */
    public void setCameraZoomValue(int zoom) {
        lsLogUtil.instance().i(TAG, "setCameraZoomValue: " + zoom, true);
        if (mMediaCapturePara != null && mMediaCapturePara.videoEncoder != null) {
            VideoCameraManager cameraManager = mMediaCapturePara.videoEncoder;
            cameraManager.zoomValue = zoom;
            try {
                if (cameraManager.camera != null) {
                    Camera.Parameters parameters = cameraManager.camera.getParameters();
                    if (parameters.isZoomSupported()) {
                        // maxZoom is refreshed from the camera on every call. For example, with
                        // maxZoom 30 a request of 45 becomes 30, -5 becomes 0, and 12 stays 12.
                        cameraManager.maxZoom = parameters.getMaxZoom();
                        // clamp the requested zoom into [0, maxZoom]
                        if (cameraManager.zoomValue > cameraManager.maxZoom) {
                            cameraManager.zoomValue = cameraManager.maxZoom;
                        } else if (cameraManager.zoomValue < 0) {
                            cameraManager.zoomValue = 0;
                        }
                        parameters.setZoom(cameraManager.zoomValue);
                        // onZoomChange receives the clamped value before setParameters runs, so it
                        // still fires even if setParameters throws.
                        cameraManager.onZoomChange(cameraManager.zoomValue, true, cameraManager.camera);
                        try {
                            cameraManager.camera.setParameters(parameters);
                        } catch (Exception e) {
                            lsLogUtil.instance().e("lsVideoCameraManager", "Camera setParameters Fail", e);
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                lsLogUtil.instance().e("lsVideoCameraManager", "et camera zoom para fail", e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads only the cached value and never queries the camera. Returns 0 when there is no
     * manager.
     */
    public int getCameraZoomValue() {
        lsLogUtil.instance().i(TAG, "getCameraZoomValue", true);
        int zoom = 0;
        if (mMediaCapturePara != null && mMediaCapturePara.videoEncoder != null) {
            zoom = mMediaCapturePara.videoEncoder.zoomValue;
        }
        return zoom;
    }

    /**
     * Only stores the flag on the camera manager; no camera parameters are changed here.
     */
    public void setCameraAutoFocus(boolean autofocus) {
        lsLogUtil.instance().i(TAG, "setCameraAutoFocus: " + autofocus, true);
        if (mMediaCapturePara != null && mMediaCapturePara.videoEncoder != null) {
            mMediaCapturePara.videoEncoder.autoFocus = autofocus;
        }
    }

    /**
     * Refreshes the cached maximum from the camera when one is open; otherwise returns the last
     * cached value. Returns 0 when there is no manager.
     */
    public int getCameraMaxExposureCompensation()
    {
        int exposure = 0;
        if (mMediaCapturePara != null && mMediaCapturePara.videoEncoder != null) {
            VideoCameraManager cameraManager = mMediaCapturePara.videoEncoder;
            if (cameraManager.camera != null) {
                cameraManager.maxExposureCompensation = cameraManager.camera.getParameters().getMaxExposureCompensation();
            }
            exposure = cameraManager.maxExposureCompensation;
        }
        lsLogUtil.instance().i(TAG, "getCameraMaxExposureCompensation: " + exposure, true);
        return exposure;
    }
    /**
     * Works like the maximum getter, but for the minimum.
     */
    public int getCameraMinExposureCompensation()
    {
        int exposure = 0;
        if (mMediaCapturePara != null && mMediaCapturePara.videoEncoder != null) {
            VideoCameraManager cameraManager = mMediaCapturePara.videoEncoder;
            if (cameraManager.camera != null) {
                cameraManager.minExposureCompensation = cameraManager.camera.getParameters().getMinExposureCompensation();
            }
            exposure = cameraManager.minExposureCompensation;
        }
        lsLogUtil.instance().i(TAG, "getCameraMinExposureCompensation: " + exposure, true);
        return exposure;
    }
    /**
     * Returns the value last cached by setCameraExposureCompensation, not a fresh reading from the
     * camera.
     */
    public int getCameraExposureCompensation()
    {
        int exposure = 0;
        if (mMediaCapturePara != null && mMediaCapturePara.videoEncoder != null) {
            exposure = mMediaCapturePara.videoEncoder.exposureCompensation;
        }
        return exposure;
    }
    /**
     * Clamps the request into the camera's current range before applying it. For example, with a
     * range of -12 to 12, 20 becomes 12 and -20 becomes -12. Unlike zoom, nothing is cached when
     * no camera is open. If setParameters fails, the error is logged and the cache still holds the
     * clamped value.
     */
    public void setCameraExposureCompensation(int exposure)
    {
        if (mMediaCapturePara != null && mMediaCapturePara.videoEncoder != null) {
            VideoCameraManager cameraManager = mMediaCapturePara.videoEncoder;
            if (cameraManager.camera != null) {
                Camera.Parameters parameters = cameraManager.camera.getParameters();
                cameraManager.maxExposureCompensation = parameters.getMaxExposureCompensation();
                cameraManager.minExposureCompensation = parameters.getMinExposureCompensation();
                if (exposure > cameraManager.maxExposureCompensation) {
                    cameraManager.exposureCompensation = cameraManager.maxExposureCompensation;
                } else if (exposure < cameraManager.minExposureCompensation) {
                    cameraManager.exposureCompensation = cameraManager.minExposureCompensation;
                } else {
                    cameraManager.exposureCompensation = exposure;
                }
                parameters.setExposureCompensation(cameraManager.exposureCompensation);
                try {
                    cameraManager.camera.setParameters(parameters);
                } catch (Exception e) {
                    lsLogUtil.instance().e("lsVideoCameraManager", "Camera setParameters Fail", e);
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * getAreaFocus runs before areaFocus is read, and the touch event is passed on only when
     * areaFocus is then non-null. Any Throwable, errors included, is swallowed without logging.
     */
    public void setCameraFocus(MotionEvent event) {
        if (mMediaCapturePara != null && mMediaCapturePara.videoEncoder != null) {
            VideoCameraManager cameraManager = mMediaCapturePara.videoEncoder;
            try {
                cameraManager.getAreaFocus();
                if (cameraManager.areaFocus != null) {
                    cameraManager.areaFocus.focusArea(event);
                }
            } catch (Throwable e) {
                // focus failures are ignored
            }
        }
    }

    /**
     * Depends only on the view held from startVideoPreview, not on the controller, so it still
     * reaches that view after uninitLsMediaCapture.
     */
    public void setFilterType(MagicFilterType filterType) {
        lsLogUtil.instance().i(TAG, "grafika mode, setFilterType: " + filterType, true);
        if (mCameraSurfaceView != null) {
            mCameraSurfaceView.setFilter(filterType);
        }
    }

    /**
     * Delegates the release to the controller. Camera-manager view references are cleared
     * separately by destroyVideoPreview.
     */
    public void stopVideoPreview() {
        lsLogUtil.instance().i(TAG, "stopVideoPreview", true);
        if (mMediaCapturePara != null) {
            mMediaCapturePara.releaseVideoEncoder();
        }
        lsLogUtil.instance().i(TAG, "stopVideoPreview", true);
    }

    /**
     * The licence state is checked first, so an unverified call reports -1 even after
     * uninitLsMediaCapture. After a successful initRecord, it registers the battery receiver,
     * starts the streams the record type allows, and starts the statistics timer. Repeated calls
     * skip the receiver and timer setup because of their flags.
     */
    public void startRecord() {
        lsLogUtil.instance().i(TAG, "startRecord", true);
        if (VerifyManager.Holder.instance.verifyState == false) {
            lsLogUtil.instance().e(TAG, "startVideoPreview but not verify : ");
            mLsMessageHandler.handleMessage(-1, null);
            return;
        }

        if (mMediaCapturePara != null && mInitRecordStarted) {
            // Created on every call, but stored on the controller only when the statistics timer
            // starts below.
            Statistics statistics = new Statistics();
            // The receiver is registered once until stopRecord, and the flag lets stopRecord
            // unregister it exactly once.
            if (!mMediaCapturePara.batteryReceiverRegistered) {
                mMediaCapturePara.batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
                mMediaCapturePara.batteryReceiver = mMediaCapturePara.new BatteryReceiver();
                mMediaCapturePara.context.registerReceiver(mMediaCapturePara.batteryReceiver,
                        mMediaCapturePara.batteryFilter);
                mMediaCapturePara.batteryReceiverRegistered = true;
            }

            // recordType: 0 audio only, 1 video only, 2 audio and video
            if (mMediaCapturePara.recordType == 1 && mMediaCapturePara.outputOpened && mMediaCapturePara.videoPreviewing) {
                // Video types also need the controller's videoPreviewing flag, not just
                // mVideoPreviewStarted. Without that flag nothing starts, and the timer below
                // stays off as well.
                mMediaCapturePara.startVideo();
            } else if (mMediaCapturePara.recordType == 0 && mMediaCapturePara.outputOpened) {
                mMediaCapturePara.startAudio();
            } else if (mMediaCapturePara.recordType == 2 && mMediaCapturePara.outputOpened
                    && mMediaCapturePara.videoPreviewing) {
                // For type 2, video starts before audio; stopRecord stops them in the opposite
                // order.
                mMediaCapturePara.startVideo();
                mMediaCapturePara.startAudio();
            }

            // The statistics timer starts only under the same conditions as a stream start above,
            // and once until stopRecord: first run after 1 s, then every statisticsInterval seconds.
            if (!mMediaCapturePara.statsTaskRunning && mMediaCapturePara.outputOpened
                    && ((mMediaCapturePara.recordType == 2 || mMediaCapturePara.recordType == 1)
                            && mMediaCapturePara.videoPreviewing
                            || mMediaCapturePara.recordType == 0)) {
                // A fresh 23-slot statistics buffer is allocated each time the timer starts.
                mMediaCapturePara.statsBuffer = new int[23];
                mMediaCapturePara.staticsData = statistics;
                Timer timer = new Timer();
                // The task receives its own Timer. For example, with statsIntervalSeconds 5 it
                // runs at 1 s, 6 s, 11 s and so on. stopRecord cancels the controller's statsTimer
                // field rather than this local variable.
                timer.schedule(mMediaCapturePara.new StatisticsTask(timer), 1000L,
                        mMediaCapturePara.statsIntervalSeconds * 1000);
                mMediaCapturePara.statsTaskRunning = true;
                lsLogUtil.instance().i("lsMediaCapturePara", "start statics task");
            }
        }
    }

    /**
     * In live mode the camera view stops sending. cameraPaused is set in every mode, and the audio
     * recorder is paused only while audio is recording.
     */
    public void pauseRecord() {
        lsLogUtil.instance().i(TAG, "pauseRecord", true);
        if (mMediaCapturePara != null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "pauseVideoLiveStream");
            if (mMediaCapturePara.liveMode && mMediaCapturePara.cameraView != null) {
                mMediaCapturePara.cameraView.setPauseSend();
            }
            mMediaCapturePara.cameraPaused = true;
            lsLogUtil.instance().i("lsMediaCapturePara", "pauseAudioLiveStream");
            if (mMediaCapturePara.audioRecorder != null && mMediaCapturePara.audioRecording) {
                lsLogUtil.instance().i("lsMediaCapturePara", "pause AudioRecorder");
                mMediaCapturePara.audioRecorder.paused = true;
            }
        }
    }

    /**
     * Undoes the same three steps as pauseRecord. initRecord also clears cameraPaused for each new
     * session.
     */
    public void resumeRecord() {
        lsLogUtil.instance().i(TAG, "resumeRecord", true);
        if (mMediaCapturePara != null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "resumeVideoLiveStream");
            if (mMediaCapturePara.liveMode && mMediaCapturePara.cameraView != null) {
                mMediaCapturePara.cameraView.setResumeSend();
            }
            mMediaCapturePara.cameraPaused = false;
            lsLogUtil.instance().i("lsMediaCapturePara", "resumeAudioLiveStream");
            if (mMediaCapturePara.audioRecorder != null && mMediaCapturePara.audioRecording) {
                lsLogUtil.instance().i("lsMediaCapturePara", "resume AudioRecorder");
                mMediaCapturePara.audioRecorder.paused = false;
            }
        }
    }

    /**
     * Sets stopRequested first, then cancels the statistics timer and unregisters the battery
     * receiver if their flags are set. Because those flags are then cleared, a second call skips
     * both steps.
     */
    public void stopRecord() {
        lsLogUtil.instance().i(TAG, "stopRecord", true);
        if (mMediaCapturePara != null) {
            mMediaCapturePara.stopRequested = true;
            lsLogUtil.instance().i("lsMediaCapturePara", "stop send heartbeat task");
            if (mMediaCapturePara.statsTaskRunning) {
                mMediaCapturePara.statsTimer.cancel();
                mMediaCapturePara.statsTaskRunning = false;
            }
            lsLogUtil.instance().i("lsMediaCapturePara", "stop send statics task");
            if (mMediaCapturePara.batteryReceiverRegistered) {
                mMediaCapturePara.context.unregisterReceiver(mMediaCapturePara.batteryReceiver);
                mMediaCapturePara.batteryReceiverRegistered = false;
            }
            // StopWaitTask runs immediately on its own timer thread, alongside the stop calls
            // below, and by then the running flags are already cleared.
            Timer timer = new Timer();
            timer.schedule(mMediaCapturePara.new StopWaitTask(timer), 0L);
            mMediaCapturePara.videoRunning = false;
            mMediaCapturePara.audioRunning = false;
            // Only the tracks of the current record type are stopped; for type 2, audio stops
            // before video.
            if (mMediaCapturePara.recordType == 1) {
                mMediaCapturePara.stopVideo();
            } else if (mMediaCapturePara.recordType == 0) {
                mMediaCapturePara.stopAudio();
            } else if (mMediaCapturePara.recordType == 2) {
                mMediaCapturePara.stopAudio();
                mMediaCapturePara.stopVideo();
            }
        }
    }

    /**
     * Always releases the camera and drops the controller, after which every controller-guarded
     * method does nothing. Only when flag is true does it also tear down shared state: the static
     * handler, the callback thread, the native layer through UnInitAll, and the log file.
     */
    public void uninitLsMediaCapture(boolean flag) {
        lsLogUtil.instance().i(TAG, "uninitLsMediaCapture  uninitNow : " + flag, true);
        if (mMediaCapturePara != null) {
            if (mMediaCapturePara.videoEncoder != null) {
                mMediaCapturePara.videoEncoder.releaseCamera();
            }
            mMediaCapturePara.initialized = true;
            mMediaCapturePara.started = flag;
            if (mMediaCapturePara.started) {
                if (RecordController.handler != null) {
                    // The handler is a static field of RecordController, so clearing it here is
                    // not limited to this instance.
                    RecordController.handler.removeCallbacksAndMessages(null);
                    RecordController.handler = null;
                }
                // quit followed by join waits at most 3 s for the callback thread. Any failure is
                // printed and the teardown continues.
                if (!mMediaCapturePara.callbackThread.isInterrupted()) {
                    try {
                        mMediaCapturePara.callbackThread.quit();
                        mMediaCapturePara.callbackThread.join(3000L);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                lsLogUtil.instance().i("lsMediaCapturePara", "call lsMediaNative.UnInitAll()");
                // Pairs with the InitAll call made in the constructor.
                lsMediaNative.UnInitAll();
                lsLogUtil.instance().unInit();
                mMediaCapturePara.messageListener = null;
                mMediaCapturePara.context = null;
            }
            mMediaCapturePara = null;
        }
    }

    /**
     * Uses the same lookup as setCameraFocus: getAreaFocus runs first, and the callback is set
     * only when areaFocus exists. Unlike setCameraFocus, exceptions propagate to the caller.
     */
    public void setAreaFocusCallback(lsAreaFocus.AreaFocusCallback callback){
        if (mMediaCapturePara != null && mMediaCapturePara.videoEncoder != null){
            VideoCameraManager cameraManager = mMediaCapturePara.videoEncoder;
            cameraManager.getAreaFocus();
            if (cameraManager.areaFocus != null) {
                cameraManager.areaFocus.setFocusCallback(callback);
            }
        }
    }

    /**
     * Pauses audio capture unless backgroundAudioDisabled is set or audio is not recording.
     * resumeAudioEncode reverses this.
     */
    public void backgroundAudioEncode() {
        lsLogUtil.instance().i(TAG, "backgroundAudioEncode", true);
        if (mMediaCapturePara != null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "backgroundAudioEncode");
            if (mMediaCapturePara.audioRecording && !mMediaCapturePara.backgroundAudioDisabled
                    && mMediaCapturePara.audioRecorder != null) {
                mMediaCapturePara.audioRecorder.paused = true;
            }
        }
    }

    /**
     * Acts only when mHardWareEncEnable is false and video live streaming has started. It then
     * hides the camera view and starts at most one BackgroundEncodeThread, which resumeVideoEncode
     * later stops.
     */
    public void backgroundVideoEncode() {
        lsLogUtil.instance().i(TAG, "backgroundVideoEncode", true);
        if (mHardWareEncEnable == false) {
            if (mMediaCapturePara != null) {
                lsLogUtil.instance().i("lsMediaCapturePara", "backgroundVideoEncode  hide View: true");
                if (!mMediaCapturePara.videoLiveStarted) {
                    lsLogUtil.instance().w("lsMediaCapturePara",
                            "backgroundVideoEncode but not called startVideoLiveStream so cancel");
                } else if (mMediaCapturePara.videoEncoder != null) {
                    VideoCameraManager cameraManager = mMediaCapturePara.videoEncoder;
                    if (cameraManager.cameraView != null) {
                        cameraManager.cameraView.setVisibility(View.INVISIBLE);
                    }
                    if (cameraManager.backgroundEncodeThread == null) {
                        cameraManager.backgroundEncodeThread = new BackgroundEncodeThread();
                        cameraManager.backgroundEncodeThread.cameraManager = cameraManager;
                        cameraManager.backgroundEncodeThread.running = true;
                        cameraManager.backgroundEncodeThread.start();
                    }
                }
            }
        }
    }
    /**
     * Unpauses the audio recorder whenever one exists, whether backgroundAudioEncode or
     * pauseRecord paused it.
     */
    public void resumeAudioEncode() {
        lsLogUtil.instance().i(TAG, "resumeAudioEncode", true);
        if (mMediaCapturePara != null) {
            lsLogUtil.instance().i("lsMediaCapturePara", "resumeAudioEncode");
            if (mMediaCapturePara.audioRecorder != null) {
                mMediaCapturePara.audioRecorder.paused = false;
            }
        }
    }

    /**
     * Uses the same flag as backgroundVideoEncode. It shows the view again and stops the
     * background thread by clearing running and joining with no timeout. The field is then nulled
     * so a later background call can start a new thread.
     */
    public void resumeVideoEncode() {
        lsLogUtil.instance().i(TAG, "resumeVideoEncode", true);
        if (mHardWareEncEnable == false) {
            if (mMediaCapturePara != null) {
                lsLogUtil.instance().i("lsMediaCapturePara", "resumeVideoEncode  hide View: true");
                if (mMediaCapturePara.videoEncoder != null) {
                    VideoCameraManager cameraManager = mMediaCapturePara.videoEncoder;
                    if (cameraManager.cameraView != null) {
                        cameraManager.cameraView.setVisibility(View.VISIBLE);
                    }
                    if (cameraManager.backgroundEncodeThread != null) {
                        cameraManager.backgroundEncodeThread.running = false;
                        try {
                            cameraManager.backgroundEncodeThread.join();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        cameraManager.backgroundEncodeThread = null;
                    }
                }
            }
        }
    }

    /**
     * Detaches the view and focus helpers from the camera manager without releasing the camera.
     * The stored cameraView must be a CameraPreviewView, because of the cast below.
     */
    public void destroyVideoPreview() {
        lsLogUtil.instance().i(TAG, "destroyVideoPreview", true);
        if (mMediaCapturePara != null && mMediaCapturePara.videoEncoder != null) {
            VideoCameraManager cameraManager = mMediaCapturePara.videoEncoder;
            if (cameraManager.areaFocus != null) {
                cameraManager.areaFocus.destory();
            }
            lsLogUtil.instance().i("lsVideoCameraManager", "destoryCameraView");
            if (cameraManager.cameraView != null) {
                ((CameraPreviewView) cameraManager.cameraView).callback = null;
                cameraManager.cameraView = null;
            }
            cameraManager.focusView = null;
            cameraManager.previewTexture = null;
        }
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }


}
