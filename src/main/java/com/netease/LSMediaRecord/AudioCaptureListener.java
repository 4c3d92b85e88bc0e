package com.netease.LSMediaRecord;

/**
 * AudioRecorder's reports. onVideoStarted marks that audio capture is running.
 */
public interface AudioCaptureListener {
    void onAudioStarted();
    void onVideoStarted();
    void onAudioStopping();
    void onAudioStopResult(int code);
    void onAudioStopped();
    void onAudioError(int code);
}
