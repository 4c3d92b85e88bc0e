/*
 * Calls the native video encoder about every 10 ms while running is true, between the listener's
 * start and stop callbacks. Logging is throttled: only a switch between success and failure is
 * logged, and at most 10 messages per thread.
 */
package com.netease.LSMediaRecord;

import android.os.SystemClock;

public final class VideoEncodeThread extends Thread {
    private final String tag = "lsVideoEncodeThread";

    private VideoEncodeListener listener;

    /**
     * 0 before any log, 1 after logging a success, 2 after logging a failure.
     */
    private int state = 0;

    private int logCount = 0;

    volatile boolean running = false;


    public VideoEncodeThread(VideoEncodeListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public final void run() {
        if(this.listener != null) {
            this.listener.onEncodeStart();
        }

        while(this.running) {
            int result = lsMediaNative.VideoEncode();
            if(result == 0) {
                // Example: success, success, failure, success logs three lines; once logCount
                // reaches 10, nothing more is logged.
                if(this.state != 1 && this.logCount < 10) {
                    lsLogUtil.instance().i(this.tag, "lsMediaNative.VideoEncode  success");
                    this.state = 1;
                    ++this.logCount;
                }
            } else if(this.state != 2 && this.logCount < 10) {
                lsLogUtil.instance().e(this.tag, "lsMediaNative.VideoEncode  failed code: " + result);
                this.state = 2;
                ++this.logCount;
            }

            SystemClock.sleep(10L);
        }

        if(this.listener != null) {
            this.listener.onEncodeStop();
        }

    }
}
