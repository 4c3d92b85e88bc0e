/*
 * Runs whole capture sessions on Robolectric shadows. It covers creation and uninit, audio
 * recording to MP4 and FLV behind the licence check, outputs that cannot be opened, background
 * music mixing, and the log file. A paced microphone from realTimeMicrophone and, for MP4, a
 * pass-through AAC encoder supply the media. The tests follow progress through CaptureMessages,
 * waiting in order for start, stop and periodic statistics messages. recordCtx and flvCtx build
 * the record parameters, and tearDown resets the shared state the tests change.
 */
package com.netease.LSMediaRecord;

import android.app.Application;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Environment;

import com.netease.verify.VerifyManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureSessionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final CaptureMessages messages = new CaptureMessages();

    @After
    public void tearDown() {
        // The licence flag, microphone source and encoders are static or shadow-wide settings that
        // outlive a test, so each is reset to keep it from reaching the next test.
        VerifyManager.Holder.instance.verifyState = false;
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
    }

    @Test
    public void createReportsVersionAndUninitEndsTheSession() throws Exception {
        lsMediaCapture capture = messages.newCapture(app, lsLogUtil.LogLevel.WARN);
        assertEquals("v1.1.0", capture.getSDKVersion());
        // After uninit, the capture refuses music and reports a maximum zoom of 0 instead of
        // failing.
        capture.uninitLsMediaCapture(true);
        assertFalse(capture.startPlayMusic("/sdcard/a.mp3", false));
        assertEquals(0, capture.getCameraMaxZoomValue());

        // it can be built on a thread without a looper; an output URL that is not
        // authenticated reaches the caller
        FutureTask<lsMediaCapture> built = new FutureTask<>(() -> messages.newCapture(app, lsLogUtil.LogLevel.WARN));
        new Thread(built).start();
        // get waits for the thread and rethrows anything the constructor threw there.
        capture = built.get();
        RecordController.postMessage(16, "URL Not Authenticated");
        assertEquals("URL Not Authenticated", messages.await(lsMessageHandler.MSG_INIT_RECORD_VERIFY_ERROR));
        capture.uninitLsMediaCapture(true);
    }

    @Test
    public void recordsAudioToMp4BehindTheLicence() throws Exception {
        CaptureMessages.realTimeMicrophone();
        // an AAC encoder taking one 1024-sample frame per input buffer
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 4096,
                (in, out) -> out.put(in)));
        lsMediaCapture capture = messages.newCapture(app, lsLogUtil.LogLevel.WARN);
        File out = new File(app.getFilesDir(), "record.mp4");

        // without the licence flag the licence host (unreachable here) refuses
        assertFalse(capture.initRecord(recordCtx(capture, 0, out), "app-key"));
        // The refusal arrives as the very first message, with code -1.
        assertEquals(-1, (int) messages.codes.get(0));
        capture.startRecord();
        // startRecord after a refused init must bring the count of verify errors to two.
        assertEquals(2, messages.count(lsMessageHandler.MSG_INIT_RECORD_VERIFY_ERROR));

        // Setting the static licence flag lets initRecord pass the check; tearDown clears it
        // again.
        VerifyManager.Holder.instance.verifyState = true;
        // video needs a started preview
        assertFalse(capture.initRecord(recordCtx(capture, 2, out), "app-key"));
        assertTrue(capture.initRecord(recordCtx(capture, 0, out), "app-key"));
        capture.startRecord();
        messages.await(lsMessageHandler.MSG_START_RECORD_FINISHED);
        // The first statistics message after start must already show audio being encoded.
        Statistics running = (Statistics) messages.await(lsMessageHandler.MSG_GET_STATICS_INFO);
        assertTrue(running.audioEncodeBitRate > 0);

        capture.pauseRecord();
        int ticks = messages.count(lsMessageHandler.MSG_GET_STATICS_INFO);
        // Waits two ticks past the pause, so the checked tick lies wholly in the paused time,
        // since the next tick may still cover time before the pause. With 5 ticks counted, this
        // reads the 7th.
        Statistics paused = (Statistics) messages.await(lsMessageHandler.MSG_GET_STATICS_INFO, ticks + 2);
        assertEquals(0, paused.audioEncodeBitRate);
        capture.resumeRecord();
        ticks = messages.count(lsMessageHandler.MSG_GET_STATICS_INFO);
        // Uses the same two-tick wait after resume before the bit rate must be above zero again.
        Statistics resumed = (Statistics) messages.await(lsMessageHandler.MSG_GET_STATICS_INFO, ticks + 2);
        assertTrue(resumed.audioEncodeBitRate > 0);

        capture.stopRecord();
        // Waits for both the audio capture and the whole record to stop before the file is read.
        messages.await(lsMessageHandler.MSG_STOP_AUDIO_CAPTURE_FINISHED);
        messages.await(lsMessageHandler.MSG_STOP_RECORD_FINISHED);
        // the muxer got every encoded frame once, in order (the codec here passes frames through)
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(out.toPath()));
        // With the pass-through codec, each frame is 2048 bytes of 1024 mono 16-bit samples, so
        // the file must hold whole frames, and more than 20 of them.
        assertTrue(file.capacity() > 20 * 2048 && file.capacity() % 2048 == 0);
        // Each frame starts with its microphone read number, and the numbers must rise strictly,
        // for example 1, 2 and 3 at offsets 0, 2048 and 4096. A repeated or swapped frame fails,
        // while skipped reads still pass.
        for (int at = 2048, last = file.getInt(0); at < file.capacity(); at += 2048) {
            assertTrue(file.getInt(at) > last);
            last = file.getInt(at);
        }
        capture.uninitLsMediaCapture(true);
    }

    @Test
    public void recordsAudioAsFlvOrFailsOnATargetThatCannotBeOpened() throws Exception {
        CaptureMessages.realTimeMicrophone();
        VerifyManager.Holder.instance.verifyState = true;
        lsMediaCapture capture = messages.newCapture(app, lsLogUtil.LogLevel.WARN);
        // each take's stop ends its own output
        for (int take = 1; take <= 2; take++) {
            File out = new File(app.getFilesDir(), "record" + take + ".flv");
            assertTrue(capture.initRecord(flvCtx(capture, out.getPath()), "app-key"));
            capture.startRecord();
            // Both takes share one handler and its history, so take n waits for the n-th start
            // message.
            messages.await(lsMessageHandler.MSG_START_RECORD_FINISHED, take);
            long start = System.currentTimeMillis();
            // first is the number of the next statistics tick to come.
            int first = messages.count(lsMessageHandler.MSG_GET_STATICS_INFO) + 1;
            // Waits for audio to be sent. A zero send bit rate is allowed on ticks first to first
            // + 3, and a fifth zero tick fails the assert.
            for (int tick = first; ((Statistics) messages.await(lsMessageHandler.MSG_GET_STATICS_INFO, tick)).audioRealSendBitRate == 0; tick++) {
                assertTrue(tick < first + 4);
            }
            // Keeps the take running for two seconds from its start by waiting on further ticks.
            while (System.currentTimeMillis() - start < 2000) {
                messages.await(lsMessageHandler.MSG_GET_STATICS_INFO, messages.count(lsMessageHandler.MSG_GET_STATICS_INFO) + 1);
            }
            capture.stopRecord();
            messages.await(lsMessageHandler.MSG_STOP_RECORD_FINISHED, take);
            // The wall-clock length up to the stop finish message, which is what the header's
            // duration is compared with.
            double recorded = (System.currentTimeMillis() - start) / 1000.0;
            // Needs ffprobe on the path. With csv=p=0 it prints just each stream's codec name, so
            // exactly aac means a single AAC stream.
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-of", "csv=p=0", "-show_entries",
                    "stream=codec_name", out.getPath()).start();
            assertEquals("aac", new String(probe.getInputStream().readAllBytes()).trim());
            // an ended FLV carries its duration in its header's metadata
            byte[] flv = Files.readAllBytes(out.toPath());
            // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset. Adding 9
            // skips the 8 letters of duration and the one type byte before the 8-byte big-endian
            // double.
            int duration = new String(flv, StandardCharsets.ISO_8859_1).indexOf("duration") + 9;
            // Allows 0.6 s between the wall-clock time and the stored duration.
            assertEquals(recorded, ByteBuffer.wrap(flv, duration, 8).getDouble(), 0.6);
        }
        capture.uninitLsMediaCapture(true);

        // a file in a missing folder can't be opened, as FLV or MP4; nothing listens at the rtmp URL
        capture = messages.newCapture(app, lsLogUtil.LogLevel.WARN);
        assertFalse(capture.initRecord(flvCtx(capture, new File(app.getFilesDir(), "none/record.flv").getPath()), "app-key"));
        messages.await(lsMessageHandler.MSG_INIT_RECORD_OUTFILE_ERROR);
        assertFalse(capture.initRecord(recordCtx(capture, 0, new File(app.getFilesDir(), "none/record.mp4")), "app-key"));
        // The MP4 failure is the second outfile error this handler has seen.
        messages.await(lsMessageHandler.MSG_INIT_RECORD_OUTFILE_ERROR, 2);
        int closed;
        // Binding port 0 gets a free port from the system, and closing the socket right away
        // leaves that port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // initRecord still succeeds for the rtmp target. The unreachable server shows only once
        // recording starts, as an audio process error, and the stop then reports a stop error.
        assertTrue(capture.initRecord(flvCtx(capture, "rtmp://127.0.0.1:" + closed + "/live/room"), "app-key"));
        capture.startRecord();
        messages.await(lsMessageHandler.MSG_AUDIO_PROCESS_ERROR);
        capture.stopRecord();
        messages.await(lsMessageHandler.MSG_STOP_RECORD_ERROR);
        capture.uninitLsMediaCapture(true);
    }

    private static lsMediaCapture.LSRecordParaCtx flvCtx(lsMediaCapture capture, String target) {
        lsMediaCapture.LSRecordParaCtx ctx = recordCtx(capture, 0, new File(target));
        ctx.eOutFormatType.outputFormatType = 0;
        ctx.eOutFormatType.outputFormatFileName = target;
        return ctx;
    }

    @Test
    public void mixesMusicWithPauseResumeAndStop() throws Exception {
        String song = new File(app.getFilesDir(), "song.mp3").getPath();
        // Registers the song as 1000 ms long with no prepare delay, so it ends after one second of
        // played time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(1000, 0));
        lsMediaCapture capture = messages.newCapture(app, lsLogUtil.LogLevel.WARN);

        assertTrue(capture.startPlayMusic(song, false));
        // A second start while the song is active is refused.
        assertFalse(capture.startPlayMusic(song, false));
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(capture.pausePlayMusic());
        // Two seconds spent paused must not finish the song.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(0, messages.count(lsMessageHandler.MSG_MIX_AUDIO_FINISHED));
        assertTrue(capture.resumePlayMusic());
        // The 500 ms before the pause plus these 600 ms make 1100 ms, past the 1000 ms length, so
        // the finish message arrives.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        messages.await(lsMessageHandler.MSG_MIX_AUDIO_FINISHED);

        assertTrue(capture.stopPlayMusic());
        // Stopping when nothing plays returns false.
        assertFalse(capture.stopPlayMusic());

        // stopped before it is prepared, looping or paused, the music is stopped and released
        assertTrue(capture.startPlayMusic(song, false));
        MediaPlayer unprepared = music(capture);
        // The count of finish messages stays at 1, so a stop is not reported as the song
        // finishing.
        assertTrue(capture.stopPlayMusic());
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertEquals(1, messages.count(lsMessageHandler.MSG_MIX_AUDIO_FINISHED));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(unprepared).getState());
        assertTrue(capture.startPlayMusic(song, true));
        MediaPlayer looping = music(capture);
        // 4.5 s covers several plays of the 1000 ms song, and looping keeps the player going until
        // the stop.
        ShadowLooper.idleMainLooper(4500, TimeUnit.MILLISECONDS);
        assertTrue(capture.stopPlayMusic());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(looping).getState());
        assertTrue(capture.startPlayMusic(song, false));
        MediaPlayer paused = music(capture);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(capture.pausePlayMusic());
        assertTrue(capture.stopPlayMusic());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());

        // a song that fails as it plays is dropped, not replaced by a new player on each error
        String bad = new File(app.getFilesDir(), "bad.mp3").getPath();
        ShadowMediaPlayer.MediaInfo badInfo = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // Makes the bad song report an error 100 ms into playback.
        badInfo.scheduleErrorAtOffset(100, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_MALFORMED);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(bad), badInfo);
        assertTrue(capture.startPlayMusic(bad, false));
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Within one second the capture holds no player at all, yet stopPlayMusic still returns
        // true.
        assertNull(music(capture));
        assertTrue(capture.stopPlayMusic());
        capture.uninitLsMediaCapture(true);
    }

    /**
     * Returns the MediaPlayer the capture currently holds, through the same private field, or null
     * once it has been dropped.
     */
    private static MediaPlayer music(lsMediaCapture capture) throws ReflectiveOperationException {
        Field controller = lsMediaCapture.class.getDeclaredField("mMediaCapturePara");
        controller.setAccessible(true);
        return ((RecordController) controller.get(capture)).musicPlayer.player;
    }

    @Test
    public void logsToTheLogFileWhenStorageIsMounted() throws Exception {
        // Storage is marked mounted before the capture is built, so the constructor's own log line
        // reaches the file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        lsMediaCapture capture = messages.newCapture(app, lsLogUtil.LogLevel.INFO);
        lsLogUtil log = lsLogUtil.instance();
        log.e("Test", "an error line");
        // At level INFO, this debug line must be left out of the file.
        log.d("Test", "a debug line");
        // Raising the level to DEBUG afterwards lets the next debug line through.
        log.changeLogLevel(lsLogUtil.LogLevel.DEBUG, false);
        log.d("Test", "a second debug line");

        // Exactly one file starting with log_android_push_ is expected in this folder under
        // external storage. It must hold a device header with the manufacturer, the constructor's
        // trace line and the error line.
        File dir = new File(Environment.getExternalStorageDirectory(), "Acme/livelog/com/norrevan/android");
        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("log_android_push_"));
        String text = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(text.contains("vendor = " + Build.MANUFACTURER));
        assertTrue(text.contains("new lsMediaCapture()"));
        assertTrue(text.contains("[error]") && text.contains("an error line"));
        assertFalse(text.contains("a debug line"));
        assertTrue(text.contains("a second debug line"));
        capture.uninitLsMediaCapture(true);
    }

    /**
     * Builds the parameter tree with outer.new, because each part is an inner class that needs its
     * enclosing instance. Format type 1 writes to the path given. The audio side is 44.1 kHz mono
     * 16-bit with 2048-byte frames, which matches realTimeMicrophone's 88200 bytes per second and
     * the 2048-byte stride checked in the MP4 test.
     */
    private static lsMediaCapture.LSRecordParaCtx recordCtx(lsMediaCapture capture, int streamType, File out) {
        lsMediaCapture.LSRecordParaCtx ctx = capture.new LSRecordParaCtx();
        ctx.eOutFormatType = ctx.new OutputFormatType();
        ctx.eOutFormatType.outputFormatType = 1;
        ctx.eOutFormatType.outputFormatFileName = out.getPath();
        ctx.eOutStreamType = ctx.new OutputStreamType();
        ctx.eOutStreamType.outputStreamType = streamType;
        ctx.sLSVideoParaCtx = ctx.new LSVideoParaCtx();
        ctx.sLSVideoParaCtx.width = 640;
        ctx.sLSVideoParaCtx.height = 480;
        ctx.sLSVideoParaCtx.bitrate = 600000;
        ctx.sLSVideoParaCtx.fps = 15;
        ctx.sLSVideoParaCtx.codec = ctx.sLSVideoParaCtx.new LSVideoCodecType();
        ctx.sLSAudioParaCtx = ctx.new LSAudioParaCtx();
        ctx.sLSAudioParaCtx.samplerate = 44100;
        ctx.sLSAudioParaCtx.channelConfig = AudioFormat.CHANNEL_IN_MONO;
        ctx.sLSAudioParaCtx.audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
        ctx.sLSAudioParaCtx.bitrate = 64000;
        ctx.sLSAudioParaCtx.frameSize = 2048;
        ctx.sLSAudioParaCtx.codec = ctx.sLSAudioParaCtx.new LSAudioCodecType();
        return ctx;
    }
}
