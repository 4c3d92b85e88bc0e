package com.netease.LSMediaRecord;

/**
 * Recording lifecycle and audio encoder status callbacks.
 */
public interface RecordEventListener {
    void onPrepared();
    void onStarted();
    void onPaused();
    void onResumed();
    void onStopped();
    void onAudioEncodeError(int code);
    void onAudioEncodeWarning(int code);
    void onAudioEncodeStatus(int code);
}
