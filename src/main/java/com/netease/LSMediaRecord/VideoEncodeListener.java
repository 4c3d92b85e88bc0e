/*
 * Told by VideoEncodeThread once when its loop begins and once when it ends.
 */
package com.netease.LSMediaRecord;

public interface VideoEncodeListener {
    void onEncodeStart();
    void onEncodeStop();
}
