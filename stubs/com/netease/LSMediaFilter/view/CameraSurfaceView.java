// Stand-in for the capture SDK's GL camera view (a GLSurfaceView renderer): it draws nothing, but opens and previews the camera through VideoCameraManager and hands recording to TextureMovieEncoder.
package com.netease.LSMediaFilter.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.WindowManager;

import com.netease.LSMediaFilter.filter.helper.MagicFilterType;
import com.netease.LSMediaFilter.video.EncoderConfig;
import com.netease.LSMediaFilter.video.TextureMovieEncoder;
import com.netease.LSMediaRecord.MediaMuxerWrapper;
import com.netease.LSMediaRecord.RecordController;
import com.netease.LSMediaRecord.VideoCameraManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class CameraSurfaceView extends GLSurfaceView implements SurfaceTexture.OnFrameAvailableListener {
    private static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEXTURE = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};
    private final float[] transform = new float[16];
    private WindowManager windowManager;
    private RecordController controller;
    private VideoCameraManager cameraManager;
    private int previewWidth;
    private int previewHeight;
    private int frameRate;
    private int encodeFrameRate;
    private int muxType;
    private String muxFilePath;
    private MediaMuxerWrapper muxer;
    private EncoderConfig encoderConfig;
    private volatile boolean sending;

    public CameraSurfaceView(Context context) {
        this(context, null);
    }

    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TextureMovieEncoder.initialize(this);
    }

    public void setWindowManager(WindowManager windowManager) {
        this.windowManager = windowManager;
    }

    public void setMediaCapturePara(RecordController controller) {
        this.controller = controller;
    }

    public void setVideoPreviewSize(int width, int height) {
        previewWidth = width;
        previewHeight = height;
    }

    public void setPreviewFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * The camera opens when the surface exists, after the caller's setup: here on the main looper.
     */
    public void setVideoCameraManager(VideoCameraManager cameraManager) {
        this.cameraManager = cameraManager;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onSurfaceCreated();
            }
        });
    }

    private void onSurfaceCreated() {
        VideoCameraManager manager = cameraManager;
        manager.previewTexture = new SurfaceTexture(0);
        manager.previewTexture.setOnFrameAvailableListener(this);
        manager.surfaceTextureReady = true;
        manager.openCamera();
        manager.setupCameraAndStartPreview(previewWidth, previewHeight,
                windowManager.getDefaultDisplay().getRotation(), frameRate);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        if (sending) {
            surfaceTexture.getTransformMatrix(transform);
            TextureMovieEncoder.getInstance().frameAvailable(0, transform, surfaceTexture.getTimestamp());
        }
    }

    /**
     * Runs r at once on the calling thread, whereas GLSurfaceView queues it to run later on its GL
     * render thread, so here its effects are done before queueEvent returns.
     */
    @Override
    public void queueEvent(Runnable r) {
        r.run();
    }

    public void setEncodeFrameRate(int frameRate) {
        encodeFrameRate = frameRate;
    }

    public void setEncodeMuxType(int type) {
        muxType = type;
    }

    public void setEncodeMuxFilePath(String path) {
        muxFilePath = path;
    }

    public void setMediaMuxerWrapper(MediaMuxerWrapper muxer) {
        this.muxer = muxer;
    }

    public void setEncoderConfig(EncoderConfig config) {
        encoderConfig = config;
    }

    public void setFilter(MagicFilterType type) {
        TextureMovieEncoder.getInstance().setFilter(type);
    }

    public TextureMovieEncoder getVideoEncoder() {
        return TextureMovieEncoder.getInstance();
    }

    public void setStartSend() {
        TextureMovieEncoder encoder = TextureMovieEncoder.getInstance();
        encoder.setMediaCapturePara(controller);
        encoder.setPreviewSize(previewWidth, previewHeight);
        encoder.setVideoEncodeFrameRate(encodeFrameRate);
        encoder.setEncodeMuxType(muxType);
        encoder.setEncodeMuxFilePath(muxFilePath);
        encoder.setMediaMuxerWrapper(muxer);
        encoder.setCubeBuffer(floats(CUBE));
        encoder.setTextureBuffer(floats(TEXTURE));
        encoderConfig.updateEglContext(EGL14.eglGetCurrentContext());
        encoder.startRecording(encoderConfig);
        sending = true;
    }

    public void setStopSend() {
        sending = false;
        TextureMovieEncoder.getInstance().stopRecording();
    }

    public void setPauseSend() {
        TextureMovieEncoder.getInstance().pauseRecording();
    }

    public void setResumeSend() {
        TextureMovieEncoder.getInstance().resumeRecording();
    }

    private static FloatBuffer floats(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
