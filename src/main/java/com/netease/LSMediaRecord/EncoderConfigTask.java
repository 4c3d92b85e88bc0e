package com.netease.LSMediaRecord;

import com.netease.LSMediaFilter.video.EncoderConfig;

/**
 * Applies the controller's current encoderConfig to cameraView when run. cameraView must be
 * non-null at that time, as the config is read at run time, not at construction.
 */
final class EncoderConfigTask implements Runnable {
    final RecordController controller;

    EncoderConfigTask(RecordController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        EncoderConfig encoderConfig = this.controller.encoderConfig;
        this.controller.cameraView.setEncoderConfig(encoderConfig);
    }
}
