// Stand-in for the Netease player SDK's player (a device): plays through android.media.MediaPlayer.
package com.netease.neliveplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Playback, listeners and volume are the platform player's. Raw frames are taken at 25 fps from
 * the platform's MediaMetadataRetriever at the playing position. The native log, buffer strategy
 * and decoder choice belong to the platform player here and are left to it.
 */
public class NEMediaPlayer implements NELivePlayer {

    private static final int FRAME_MS = 40;

    private final MediaPlayer player = new MediaPlayer();
    private final MediaMetadataRetriever frames = new MediaMetadataRetriever();
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private vCallback rawCallback;
    private boolean autoplay = true;
    private boolean switching;

    private final Runnable framePump = new Runnable() {
        @Override
        public void run() {
            if (!player.isPlaying()) {
                return;
            }
            Bitmap bitmap = rawCallback == null ? null : frames.getFrameAtTime(
                    player.getCurrentPosition() / FRAME_MS * FRAME_MS * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            if (bitmap != null) {
                rawCallback.result(toI420(bitmap));
            }
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public NEMediaPlayer(Context context) {
        player.setOnPreparedListener(mp -> {
            if (onPrepared != null) {
                onPrepared.onPrepared(this);
            }
            if (autoplay || switching) {
                switching = false;
                start();
            }
        });
        player.setOnCompletionListener(mp -> {
            if (onCompletion != null) {
                onCompletion.onCompletion(this);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> onError != null && onError.onError(this, what, extra));
        player.setOnInfoListener((mp, what, extra) -> onInfo != null && onInfo.onInfo(this, what, extra));
    }

    @Override
    public void setLogPath(int level, String path) {
    }

    @Override
    public void setBufferStrategy(int strategy) {
    }

    @Override
    public void setHardwareDecoder(boolean hardware) {
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        onPrepared = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletion = listener;
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        onError = listener;
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        onInfo = listener;
    }

    @Override
    public void registerGetVideoRawDataCB(NEVideoFormat format, vCallback callback) {
        rawCallback = callback;
    }

    @Override
    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
        try {
            frames.setDataSource(path);
        } catch (RuntimeException e) {
            // no frames from a source the retriever can't open; playback goes on
        }
    }

    @Override
    public void setDisplay(SurfaceHolder holder) {
        player.setDisplay(holder);
    }

    @Override
    public void setShouldAutoplay(boolean autoplay) {
        this.autoplay = autoplay;
    }

    @Override
    public void prepareAsync() {
        player.prepareAsync();
    }

    @Override
    public void start() {
        player.start();
        handler.removeCallbacks(framePump);
        handler.post(framePump);
    }

    @Override
    public void pause() {
        player.pause();
    }

    @Override
    public void stop() {
        player.stop();
    }

    @Override
    public void release() {
        handler.removeCallbacks(framePump);
        player.release();
        try {
            frames.release();
        } catch (IOException e) {
            // nothing left to free
        }
    }

    @Override
    public void seekTo(long ms) {
        player.seekTo((int) ms);
    }

    @Override
    public void switchContentUrl(String url) throws IOException {
        player.reset();
        setDataSource(url);
        switching = true;
        player.prepareAsync();
    }

    @Override
    public int getVideoWidth() {
        return player.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return player.getVideoHeight();
    }

    @Override
    public void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    /** ARGB pixels to I420 (BT.601 video range). */
    private static NEVideoRawData toI420(Bitmap bitmap) {
        int w = bitmap.getWidth() & ~1, h = bitmap.getHeight() & ~1;
        int[] argb = new int[w * h];
        bitmap.getPixels(argb, 0, w, 0, 0, w, h);
        NEVideoRawData raw = new NEVideoRawData();
        raw.width = w;
        raw.height = h;
        raw.usrData = new byte[w * h * 3 / 2];
        for (int i = 0; i < w * h; i++) {
            int r = argb[i] >> 16 & 0xff, g = argb[i] >> 8 & 0xff, b = argb[i] & 0xff;
            raw.usrData[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            if (i / w % 2 == 0 && i % 2 == 0) {
                int q = w * h + i / w / 2 * (w / 2) + i % w / 2;
                raw.usrData[q] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                raw.usrData[q + w * h / 4] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
        return raw;
    }
}
