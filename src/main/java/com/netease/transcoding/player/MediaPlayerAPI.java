/*
 * Public entry point for a single player that decodes video, applies colour adjustments to its
 * frames and shows them in a NeteaseView. Callers init with a path list and a view, then start,
 * pause or stop, and unInit when done.
 */
package com.netease.transcoding.player;

import android.content.Context;

import com.netease.vcloud.video.render.NeteaseView;

/**
 * API.
 */
public abstract class MediaPlayerAPI {

    /**
     * Holder idiom: the instance is built on the first getInstance call, guarded by class
     * initialisation.
     */
    private static final class InstanceHolder {

        private static MediaPlayerImpl INSTANCE = new MediaPlayerImpl();
    }

    public static MediaPlayerAPI getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public abstract boolean init(Context context, String[] videoPath, NeteaseView videoView);

    public abstract void unInit();

    public abstract boolean start();

    public abstract void stop();

    public abstract void pause();

    public abstract void setBrightness(float brightness);

    public abstract void setContrast(float contrast);

    public abstract void setSaturation(float saturation);

    public abstract void setHue(float hue);

    public abstract void setSharpen(float sharpen);

    public abstract void setVolume(float volume);
}
