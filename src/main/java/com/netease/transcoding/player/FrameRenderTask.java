/*
 * Filters one decoded YUV420 frame on the effect thread and draws it into the owner's view. The
 * frame goes through the effect into RGBA and back to YUV420 and is drawn that way, except while
 * the owner's skipFrames count is positive, when the raw frame is drawn instead.
 */
package com.netease.transcoding.player;

import com.netease.vcloud.video.effect.VideoEffect;

/** Render task. */
final class FrameRenderTask implements Runnable {

    final MediaPlayerImpl owner;
    final byte[] data;
    final int width, height;

    FrameRenderTask(final MediaPlayerImpl owner, final byte[] data, final int width, final int height) {
        this.owner = owner;
        this.data = data;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        // unInit clears the view and the release task clears the effect, so a frame still queued
        // after teardown is dropped here.
        if (owner.effect == null || owner.view == null) {
            return;
        }

        try {
            byte[] filter = owner.effect.filterBufferToRGBA(VideoEffect.DataFormat.YUV420, data, width, height);
            VideoEffect.YUVData[] yuvData = owner.effect.TOYUV420(
                    filter, VideoEffect.DataFormat.RGBA, width, height, 0, 0, width, height, false, false);
            if (owner.skipFrames > 0) {
                owner.skipFrames--;
                owner.view.draw(data, width, height);
            } else {
                owner.view.draw(yuvData[0].data, yuvData[0].width, yuvData[0].height);
            }
        } catch (Exception ignored) {
        }
    }
}
