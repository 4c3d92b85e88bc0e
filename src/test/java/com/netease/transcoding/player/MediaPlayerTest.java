/*
 * Tests the preview player against Robolectric's shadow media player and metadata retriever. clip
 * registers a 10 s clip made of one grey 64x48 frame every 40 ms, and FrameView counts each frame
 * it is given and keeps the centre luma. Each test initialises the player on that clip with the
 * view, then calls play, which advances the main looper 400 ms and runs the effect thread's queue.
 * The change in the frame count shows whether playback is live, and the luma shows the colour
 * settings at work. After each test, unInit releases the player.
 */
package com.netease.transcoding.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.os.Looper;

import com.netease.vcloud.video.render.NeteaseView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The preview player on the device Robolectric provides: a 10 s clip of grey frames. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {

    private static final String CLIP = "/sdcard/clip.mp4";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final MediaPlayerAPI player = MediaPlayerAPI.getInstance();
    private final FrameView view = new FrameView(ctx);

    /** Counts the frames drawn and keeps the luma of the last one. */
    static class FrameView extends NeteaseView {
        volatile int frames;
        volatile int luma;

        FrameView(Context context) {
            super(context);
        }

        @Override
        public void draw(byte[] yuv, int width, int height) {
            frames++;
            // Assumes the luma plane comes first: for 64x48 the index is 1536 + 32 = 1568, which
            // is row 24, column 32, the centre pixel.
            luma = yuv[width * height / 2 + width / 2] & 0xff;
            super.draw(yuv, width, height);
        }
    }

    @Before
    public void clip() {
        // A 10000 ms duration with no preparation delay, for any data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        Bitmap grey = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        grey.eraseColor(0xff606060);
        for (long ms = 0; ms < 10000; ms += 40) {
            // addFrame takes microseconds, so ms*1000; this adds 250 frames.
            ShadowMediaMetadataRetriever.addFrame(CLIP, ms * 1000, grey);
        }
    }

    @After
    public void release() {
        player.unInit();
    }

    @Test
    public void startPauseAndStopGateTheFrames() {
        // Frames must flow while started, stop while paused, and flow again on start. After stop,
        // a new start must draw nothing.
        assertTrue(player.init(ctx, new String[]{CLIP}, view));
        assertTrue(player.start());
        assertTrue(play() > 0);
        player.pause();
        assertEquals(0, play());
        player.start();
        assertTrue(play() > 0);
        player.stop();
        player.start();
        assertEquals(0, play());
    }

    @Test
    public void colourSettersApplyBeforeAndAfterTheEffectStartsAndGoBack() {
        // Set before init, yet it must still take effect once playback starts.
        player.setBrightness(0.5f);
        assertTrue(player.init(ctx, new String[]{CLIP}, view));
        player.start();
        play();
        // Studio-range luma of the 0x60 grey: 96*219/255 = 82 (integer division) + 16 = 98.
        int grey = 0x60 * 219 / 255 + 16;
        assertTrue(view.luma > grey + 80);
        player.setBrightness(0);
        play();
        assertEquals(grey, view.luma, 2);
        // The effects combined must push the luma below 78; setting them back to neutral must
        // return it to 98 ± 2.
        player.setContrast(2);
        player.setSaturation(0);
        player.setHue(90);
        player.setSharpen(2);
        play();
        assertTrue(view.luma < grey - 20);
        player.setContrast(1);
        player.setSaturation(1);
        player.setHue(0);
        player.setSharpen(0);
        play();
        assertEquals(grey, view.luma, 2);
    }

    /** Plays 400 ms, waits for the effect thread to draw, returns the frames drawn since the last call. */
    private int play() {
        int before = view.frames;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // Finds the live "EffectThread" handler thread and runs its queued work, so pending draws
        // reach the view before counting.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof HandlerThread && t.getName().equals("EffectThread") && t.isAlive()) {
                shadowOf(((HandlerThread) t).getLooper()).idle();
            }
        }
        return view.frames - before;
    }
}
