package com.netease.LSMediaRecord;

/**
 * Handed to AudioRecorder for encoded audio; no method is called on it.
 */
public interface AudioEncodeCallback {
}
