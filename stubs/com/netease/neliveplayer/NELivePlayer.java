// Stand-in for the Netease live/VOD player SDK: the player type, its listeners and raw-frame hook.
package com.netease.neliveplayer;

import android.view.SurfaceHolder;

import java.io.IOException;

public interface NELivePlayer {

    enum NEVideoFormat { NELP_YUV420 }

    /** One decoded frame: I420 bytes and its size. */
    class NEVideoRawData {
        public byte[] usrData;
        public int width;
        public int height;
    }

    interface vCallback {
        void result(NEVideoRawData rawdata);
    }

    interface OnPreparedListener {
        void onPrepared(NELivePlayer player);
    }

    interface OnCompletionListener {
        void onCompletion(NELivePlayer player);
    }

    interface OnErrorListener {
        boolean onError(NELivePlayer player, int what, int extra);
    }

    interface OnInfoListener {
        boolean onInfo(NELivePlayer player, int what, int extra);
    }

    void setLogPath(int level, String path);

    void setBufferStrategy(int strategy);

    void setHardwareDecoder(boolean hardware);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    /** Frames of the playing video go to callback, in format, while it plays. */
    void registerGetVideoRawDataCB(NEVideoFormat format, vCallback callback);

    void setDataSource(String path) throws IOException;

    void setDisplay(SurfaceHolder holder);

    /** Whether playback starts by itself once prepared (it does unless turned off). */
    void setShouldAutoplay(boolean autoplay);

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void release();

    void seekTo(long ms);

    /** Plays url instead of the current source, starting as soon as it is prepared. */
    void switchContentUrl(String url) throws IOException;

    int getVideoWidth();

    int getVideoHeight();

    void setVolume(float volume);
}
