package com.netease.LSMediaRecord;

/**
 * AudioRecorder's reports. onAudioRecordStarted marks that audio capture is running.
 */
public interface AudioCaptureListener {
    void onAudioStarted();
    void onAudioRecordStarted();
    void onAudioStopping();
    /**
     * Always called with 0; failures go to onAudioError instead.
     */
    void onAudioStopResult(int code);
    void onAudioStopped();
    void onAudioError(int code);
}
