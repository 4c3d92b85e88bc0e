/*
 * Runs a listener on its own thread: onLoopStart, then onTick about every 5 ms while running stays
 * true, then onLoopStop. After that the listener is dropped.
 */
package com.netease.LSMediaRecord;

import android.os.SystemClock;

public final class LoopThread extends Thread {

    /**
     * Must be set true before start(), or run passes straight from onLoopStart to onLoopStop.
     */
    volatile boolean running = false;
    private LoopListener listener;

    public LoopThread(LoopListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {

        if(null != this.listener){
            this.listener.onLoopStart();
        }

        while (this.running && this.listener != null){
            this.listener.onTick();
            SystemClock.sleep(5L);
        }

        if(null != this.listener){

            this.listener.onLoopStop();
            this.listener = null;
        }

    }
}
