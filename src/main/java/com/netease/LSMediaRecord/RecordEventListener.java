package com.netease.LSMediaRecord;

/**
 * VideoCameraManager's reports: preview ready or failed, each camera frame's processing, video start
 * and errors, a missing flash and a camera switch.
 */
public interface RecordEventListener {
    void onFrameProcessStart();
    void onFlashNotSupported();
    void onPreviewReady();
    void onPreviewError();
    void onVideoRecordStarted();
    void onFrameProcessed(int frameCount);
    void onVideoError(int code);
    void onCameraSwitched(int cameraId);
}
