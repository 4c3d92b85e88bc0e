/*
 * Runnable that, when run, hands the controller's current encoderConfig to its camera view.
 */
package com.netease.LSMediaRecord;

final class EncoderConfigTask implements Runnable {
    final RecordController controller;

    EncoderConfigTask(RecordController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        this.controller.cameraView.setEncoderConfig(this.controller.encoderConfig);
    }
}
