/*
 * When the mixed-audio player completes, posts code 44 to the shared callback handler, which then
 * forwards MSG_MIX_AUDIO_FINISHED to the listener.
 */
package com.netease.LSMediaRecord;

final class MixAudioCompletionListener implements AudioPlayer.CompletionListener {
    final RecordController controller;

    MixAudioCompletionListener(RecordController controller) {
        this.controller = controller;
    }

    @Override
    public final void onCompleted() {
        RecordController.postMessage(44, "Mix Audio Finished");
    }
}
