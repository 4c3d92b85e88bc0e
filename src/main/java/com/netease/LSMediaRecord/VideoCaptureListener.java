package com.netease.LSMediaRecord;

/**
 * AudioEncodeThread's start (onVideoPaused) and end (onVideoResumed).
 */
public interface VideoCaptureListener {
    void onVideoPaused();
    void onVideoResumed();
}
