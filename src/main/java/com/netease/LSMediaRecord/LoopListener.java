/*
 * Callbacks driven by LoopThread: once at start, per tick, once at stop.
 */
package com.netease.LSMediaRecord;

public interface LoopListener {
    void onTick();
    void onLoopStart();
    void onLoopStop();
}
