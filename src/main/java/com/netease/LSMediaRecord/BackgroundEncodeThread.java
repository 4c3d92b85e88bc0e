package com.netease.LSMediaRecord;

/**
 * Idles every 50 ms while running is true, then drops the camera manager reference.
 */
public final class BackgroundEncodeThread extends Thread {
    public final String tag = "AcmeLiveStream";

    volatile boolean running = false;

    VideoCameraManager cameraManager;

    public BackgroundEncodeThread() {
    }

    @Override
    public final void run() {
        while(running) {
            try {
                sleep(50L);
            } catch (InterruptedException e) {
                // An interrupt does not end the loop; only clearing running does.
                e.printStackTrace();
            }
        }

        // The reference is dropped only after running has been cleared.
        cameraManager = null;
    }
}
