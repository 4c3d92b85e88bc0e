package com.netease.LSMediaRecord;

/**
 * AudioEncodeThread's start (onAudioEncodeStart) and end (onAudioEncodeStop).
 */
public interface VideoCaptureListener {
    /**
     * Runs on AudioEncodeThread before its first encode.
     */
    void onAudioEncodeStart();
    void onAudioEncodeStop();
}
