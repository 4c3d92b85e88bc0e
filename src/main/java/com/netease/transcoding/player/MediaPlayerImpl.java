/*
 * Plays a list of video URLs through NEMediaPlayer and sends each decoded YUV420 frame, received
 * in result, to a private HandlerThread where FrameRenderTask filters and draws it. init sets up
 * that thread, queues effect creation on it, configures the player and starts preparation without
 * autoplay. start either plays at once or leaves startPending for onPrepared. supportRes, cleared
 * by an error or a video above 1280x720, blocks start and the playlist advance. unInit releases
 * player and view, then blocks until the effect thread has released the effect before quitting its
 * looper.
 */
package com.netease.transcoding.player;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import com.netease.neliveplayer.NELivePlayer;
import com.netease.neliveplayer.NEMediaPlayer;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;
import com.netease.vcloud.video.render.NeteaseView;

/**
 * Implementation.
 */
final class MediaPlayerImpl extends MediaPlayerAPI implements NELivePlayer.vCallback {

    private final String TAG = "MediaPlayerImpl";
    private Context context;
    private NELivePlayer player = null;

    private int videoWidth;
    private int videoHeight;

    private boolean prepared = false;
    /**
     * Once false, start returns false and completion no longer loops or advances the playlist.
     */
    private boolean supportRes = true;

    NeteaseView view;

    /**
     * Kept here so the effect, created later on its own thread, starts from whatever the setters
     * received before it existed.
     */
    private float brightness = 0;
    private float contrast = 1;
    private float saturation = 1.0f;
    private float hue = 0;
    private float sharpen = 0;

    /* For effect handling. */
    VideoEffect effect;
    /**
     * Handler on the HandlerThread made by init; null before init and after unInit, when nothing
     * can be posted.
     */
    private Handler effectHandler;
    final Object effectLock = new Object();

    /**
     * Frames still to draw unfiltered; set to 2 when the effect is created and decremented by
     * FrameRenderTask on the effect thread.
     */
    int skipFrames;

    /**
     * Volatile so a write from start is seen by onPrepared on whichever thread the player calls
     * it.
     */
    private volatile boolean startPending = false;

    private String[] urls;
    private int urlIndex;

    MediaPlayerImpl() {
    }

    /**
     * Clears startPending even without a player, so one start request starts playback at most
     * once.
     */
    private void startPlayer() {
        if (player != null) {
            Log.d(TAG, "start");
            player.start();
        }

        startPending = false;
    }

    /** Post task to effect thread. */
    private boolean postToEffectThread(Runnable runnable) {
        // Posts at the current uptime with this instance as token, so the task runs after any
        // already queued; returns false when the handler is null or the looper refuses the post.
        return effectHandler != null && effectHandler.postAtTime(runnable, this, SystemClock.uptimeMillis());
    }

    @Override
    public final boolean init(Context context, String[] videoPath, NeteaseView videoView) {
        boolean ret = false;
        Log.d(TAG, "init ");
        // Any null argument returns false with no state changed; otherwise each call starts a
        // fresh HandlerThread.
        if (context != null && videoPath != null && videoView != null) {
            startPending = false;
            prepared = false;
            supportRes = true;
            this.context = context;

            /* Start effect thread. */
            HandlerThread t = new HandlerThread("EffectThread");
            t.start();
            // The effect task posted next is queued before any frame task, since frames only
            // arrive after prepareAsync, so this single thread creates the effect before filtering
            // the first frame.
            effectHandler = new Handler(t.getLooper());

            /* Init effect. */
            postToEffectThread(new Runnable() {

                @Override
                public void run() {
                    // The effect is created on the effect thread so its init and later filtering
                    // share one thread; it starts with the colour values set so far. skipFrames
                    // of 2 makes the first two frames draw unfiltered.
                    if (effect == null) {
                        effect = VideoEffectFactory.getVCloudEffect();
                        effect.init(MediaPlayerImpl.this.context, true, false);
                        effect.setBrightness(brightness);
                        effect.setContrast(contrast);
                        effect.setSaturation(saturation);
                        effect.setHue(hue);
                        effect.setSharpen(sharpen);
                        skipFrames = 2;
                    }
                }
            });

            /* Init other. */
            view = videoView;
            player = new NEMediaPlayer(this.context);
            player.setLogPath(1, "/sdcard/log/");
            player.setBufferStrategy(3);
            player.setHardwareDecoder(false);
            player.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
                public void onCompletion(NELivePlayer nelivePlayer) {
                    try {
                        if (supportRes) {
                            Log.d(TAG, "setOnCompletionListener  switchContentUrl");
                            // One URL loops by seeking to 0 and restarting; with several, urlIndex
                            // advances and wraps, e.g. with 3 URLs index 2 becomes 3 and then 0.
                            if (urls.length == 1) {
                                nelivePlayer.seekTo(0);
                                nelivePlayer.start();
                            } else {
                                ++urlIndex;
                                if (urlIndex >= urls.length) {
                                    urlIndex = 0;
                                }
                                nelivePlayer.switchContentUrl(urls[urlIndex]);
                                nelivePlayer.registerGetVideoRawDataCB(NELivePlayer.NEVideoFormat.NELP_YUV420, MediaPlayerImpl.this);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            player.setOnErrorListener(new NELivePlayer.OnErrorListener() {
                public boolean onError(final NELivePlayer nelivePlayer, int what, int extra) {
                    // An error only clears supportRes, which stops start and the completion
                    // handling from acting.
                    supportRes = false;
                    return false;
                }
            });
            player.setOnPreparedListener(new NELivePlayer.OnPreparedListener() {
                @Override
                public void onPrepared(NELivePlayer player) {
                    // Pixel count against 1280x720 = 921600; e.g. 1920x1080 gives 2073600 and
                    // clears supportRes, while prepared is still set below.
                    if (player.getVideoWidth() * player.getVideoHeight() > 1280 * 720) {
                        supportRes = false;
                    }

                    prepared = true;
                    Log.d(TAG, "onPrepared: " + player.getVideoWidth() + ", " + player.getVideoHeight());

                    if (startPending) {
                        startPlayer();
                    }
                }
            });
            player.setOnInfoListener(new NELivePlayer.OnInfoListener() {
                public boolean onInfo(NELivePlayer neLivePlayer, int what, int extra) {
                    Log.d(TAG, "onInfo: " + what + ", " + extra);
                    // Tests the player field, not the argument, so nothing is logged once unInit
                    // has nulled it.
                    if (player != null) {
                        if (what == 701) {
                            Log.d(TAG, "onInfo: NELP_BUFFERING_START");
                        } else if (what == 702) {
                            Log.d(TAG, "onInfo: NELP_BUFFERING_END");
                        } else if (what == 3) {
                            Log.d(TAG, "onInfo: NELP_FIRST_VIDEO_RENDERED");
                        } else if (what == 10002) {
                            Log.d(TAG, "onInfo: NELP_FIRST_AUDIO_RENDERED");
                        }
                    }
                    return true;
                }
            });

            player.registerGetVideoRawDataCB(NELivePlayer.NEVideoFormat.NELP_YUV420, MediaPlayerImpl.this);

            this.urls = videoPath;
            this.urlIndex = 0;

            // ret becomes true only if setting the source and starting preparation did not throw;
            // preparation finishes later in onPrepared.
            try {
                String stream = videoPath[urlIndex];
                Log.d(TAG, "prepare : " + stream);
                player.setDataSource(stream);
                player.setShouldAutoplay(false);
                player.prepareAsync();

                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return ret;
    }

    @Override
    public final void pause() {
        if (player != null && prepared) {
            Log.d(TAG, "pause");
            player.pause();
        }
    }

    @Override
    public final void result(NELivePlayer.NEVideoRawData rawdata) {
        // Frames over 1280x720 pixels are dropped before any drawing, the same limit onPrepared
        // applies.
        if (rawdata.width * rawdata.height <= 1280 * 720) {
            byte[] data = rawdata.usrData;
            int width = rawdata.width;
            int height = rawdata.height;

            if (view == null) {
                Log.e(TAG, "drawFilterVideo error view == null");
                return;
            }

            try {
                // The view is re-initialised whenever the frame size changes; unInit resets the
                // sizes to 0, so the first frame of a new session, e.g. 640x360 against 0x0,
                // triggers it.
                if (width != videoWidth || height != videoHeight) {
                    videoWidth = width;
                    videoHeight = height;

                    view.init(videoWidth, videoHeight);
                }
            } catch (Exception ee) {
            }

            // The frame's array reference goes to the effect thread, where filtering and drawing
            // happen after this callback returns.
            postToEffectThread(new FrameRenderTask(this, data, width, height));
        }
    }

    @Override
    public final void setBrightness(float brightness) {
        // Forwards only when the effect exists and the value changed; the value is stored either
        // way so an effect created later starts with it. The other colour setters follow the same
        // pattern.
        if (effect != null && brightness != this.brightness) {
            effect.setBrightness(brightness);
        }
        this.brightness = brightness;
    }

    @Override
    public final void setContrast(float contrast) {
        if (effect != null && contrast != this.contrast) {
            effect.setContrast(contrast);
        }
        this.contrast = contrast;
    }

    @Override
    public final void setHue(float hue) {
        if (effect != null && hue != this.hue) {
            effect.setHue(hue);
        }
        this.hue = hue;
    }

    @Override
    public final void setSaturation(float saturation) {
        if (effect != null && saturation != this.saturation) {
            effect.setSaturation(saturation);
        }
        this.saturation = saturation;
    }

    @Override
    public final void setSharpen(float sharpen) {
        if (effect != null && sharpen != this.sharpen) {
            effect.setSharpen(sharpen);
        }
        this.sharpen = sharpen;
    }

    @Override
    public final void setVolume(float volume) {
        if (player != null) {
            Log.d(TAG, "setVolume: " + volume);
            player.setVolume(volume);
        }
    }

    @Override
    public final boolean start() {
        boolean ret = true;
        // Returns false only when supportRes is cleared; a deferred start still returns true.
        if (!supportRes) {
            Log.d(TAG, "start but not  mSupportRes return");
            ret = false;
        } else {
            Log.d(TAG, "api call start");

            if (prepared) {
                startPlayer();
            } else {
                startPending = true;
            }
        }

        return ret;
    }

    @Override
    public final void stop() {
        // prepared is cleared and only onPrepared sets it again, so a start after stop just
        // records startPending.
        if (player != null && prepared) {
            Log.d(TAG, "stop");
            player.stop();
            prepared = false;
        }
    }

    @Override
    public final void unInit() {
        Log.d(TAG, "unInit");

        prepared = false;

        // Player and view are released on the calling thread; a frame task still queued then finds
        // the view null and returns.
        if (player != null) {
            player.release();
            player = null;
        }

        if (view != null) {
            view.unInit();
            view = null;
        }

        // Reset so the first frame after the next init re-initialises the view.
        videoWidth = 0;
        videoHeight = 0;

        // The lock is held from before posting until wait releases it, so the release task's
        // notify cannot come before this thread is waiting.
        synchronized (effectLock) {
            /* Release effect; only wait when the release task was actually posted. */
            if (postToEffectThread(new EffectReleaseTask(this))) {
                try {
                    Log.d(TAG, "effect release wait");
                    effectLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Reached after the release task has notified, the post failed, or the wait was
            // interrupted.
            if (effectHandler != null) {
                effectHandler.getLooper().quit();
                effectHandler = null;
            }
        }

        context = null;
    }
}
