package com.netease.LSMediaRecord;

/**
 * AudioWriteThread's callbacks: its start and end, and one FLV audio write per tick.
 */
public interface RecordCallback {
    /**
     * Runs on AudioWriteThread between its 5 ms sleeps.
     */
    void writeAudioFrame();
    void onAudioWriteStart();
    void onAudioWriteStop();
}
