/*
 * Runs the transcoding API's VODProcess and snapShot jobs end to end on small clips that ffmpeg
 * makes once for the class, then reads the results back with ffprobe and ffmpeg. The @Before step
 * turns the licence flag on and sets the main input clip and a bitrate. Each test then changes
 * only the parameter objects it needs and calls process, which points the output at the temporary
 * folder and passes all ten objects to VODProcess. The helpers probe, level and pixel turn an
 * output file into a size-and-duration string, an audio RMS and a pixel colour, and assertColour
 * allows a small difference per channel.
 */
package com.netease.transcoding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.netease.transcoding.TranscodingAPI.ChartletPara;
import com.netease.transcoding.TranscodingAPI.ColourAdjustPara;
import com.netease.transcoding.TranscodingAPI.CropPara;
import com.netease.transcoding.TranscodingAPI.FileCutPara;
import com.netease.transcoding.TranscodingAPI.InputFilePara;
import com.netease.transcoding.TranscodingAPI.MixAudioPara;
import com.netease.transcoding.TranscodingAPI.OutputFilePara;
import com.netease.transcoding.TranscodingAPI.ScalePara;
import com.netease.transcoding.TranscodingAPI.SnapshotPara;
import com.netease.transcoding.TranscodingAPI.TranscodePara;
import com.netease.transcoding.TranscodingAPI.WaterMarkPara;
import com.netease.verify.VerifyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each VODProcess feature on small files made with ffmpeg, checked with ffprobe. */
@RunWith(RobolectricTestRunner.class)
public class TranscodingTest {

    /**
     * A class rule, so the clips made in the static makeMedia stay in place for every test, and
     * all outputs land in the same folder.
     */
    @ClassRule
    public static final TemporaryFolder tmp = new TemporaryFolder();
    private static String main, wide, mark, green, blue, music, shortMusic, tune;

    private final TranscodingImpl api = TranscodingAPI.getInstance();
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * One object per VODProcess stage. JUnit builds a new test instance for each test, so settings
     * made in one test never reach the next.
     */
    private final InputFilePara input = new InputFilePara();
    private final WaterMarkPara waterMark = new WaterMarkPara();
    private final ChartletPara sticker = new ChartletPara();
    private final CropPara crop = new CropPara();
    private final ScalePara scale = new ScalePara();
    private final FileCutPara cut = new FileCutPara();
    private final MixAudioPara mix = new MixAudioPara();
    private final ColourAdjustPara colour = new ColourAdjustPara();
    private final TranscodePara transcode = new TranscodePara();
    private final OutputFilePara output = new OutputFilePara();

    @BeforeClass
    public static void makeMedia() throws Exception {
        // A 4 s, 320x240, 25 fps clip of plain 0x606060 grey with a 440 Hz tone; the fade and
        // brightness checks measure against this grey.
        main = make("main.mp4", "-f", "lavfi", "-i", "color=c=0x606060:s=320x240:r=25:d=4",
                "-f", "lavfi", "-i", "sine=f=440:d=4", "-pix_fmt", "yuv420p", "-c:a", "aac");
        // A 2 s white clip with a different aspect ratio, used to see how a merge fits it into the
        // first clip's frame.
        wide = make("wide.mp4", "-f", "lavfi", "-i", "color=c=white:s=638x300:r=25:d=2",
                "-f", "lavfi", "-i", "sine=f=660:d=2", "-pix_fmt", "yuv420p", "-c:a", "aac");
        // A single red 32x24 frame used as the watermark; its size fixes where the pixel check
        // samples it.
        mark = make("mark.png", "-f", "lavfi", "-i", "color=c=red:s=32x24", "-frames:v", "1");
        // Two 16x16 sticker frames in distinct colours, so a pixel sample shows which one is on
        // screen.
        green = make("green.png", "-f", "lavfi", "-i", "color=c=lime:s=16x16", "-frames:v", "1");
        blue = make("blue.png", "-f", "lavfi", "-i", "color=c=blue:s=16x16", "-frames:v", "1");
        // Music of 2 s, 0.5 s and 1.5 s, all shorter than the 4 s main clip.
        music = make("music.m4a", "-f", "lavfi", "-i", "sine=f=880:d=2", "-c:a", "aac");
        shortMusic = make("short.m4a", "-f", "lavfi", "-i", "sine=f=880:d=0.5", "-c:a", "aac");
        tune = make("tune.m4a", "-f", "lavfi", "-i", "sine=f=880:d=1.5", "-c:a", "aac");
    }

    @Before
    public void licensed() {
        // Sets the licence flag directly on the verification singleton; while it is false, jobs
        // return -1, as the first test shows.
        VerifyManager.Holder.instance.verifyState = true;
        input.setInputMainFileArray(new String[]{main});
        transcode.setOutBitrate(400000);
    }

    @After
    public void unlicensed() {
        // Clears the flag again so a licensed state does not carry over to the next test.
        VerifyManager.Holder.instance.verifyState = false;
    }

    @Test
    public void initRefusesAndEveryJobWaitsForTheLicence() {
        // Overrides the @Before step. init, VODProcess and snapShot must all refuse, and no output
        // file may appear.
        VerifyManager.Holder.instance.verifyState = false;
        assertFalse(api.init(ctx, "app-key"));
        assertEquals(-1, process("refused.mp4"));
        SnapshotPara shot = new SnapshotPara();
        shot.setInputFile(main);
        shot.setOutputFile(out("refused.jpg"));
        assertEquals(-1, api.snapShot(shot));
        assertFalse(new File(out("refused.mp4")).exists());
    }

    @Test
    public void transcodeIntoNewFoldersReportingProgress() throws Exception {
        // Collects the first callback argument. The last value must be 4, the clip's length in
        // seconds.
        final List<Integer> progress = new ArrayList<>();
        transcode.setCallBack((v, a) -> progress.add(v));
        // Neither parent folder exists yet, so VODProcess must create both before writing.
        String file = tmp.getRoot() + "/new/folder/t.mp4";
        output.setOutputFile(file);
        assertEquals(0, api.VODProcess(input, waterMark, sticker, crop, scale, cut, mix, colour, transcode, output, ctx));
        assertEquals("video 320x240, audio, 4s", probe(file));
        assertEquals(4, (int) progress.get(progress.size() - 1));
        // an empty folder name ("//") stays inside the path
        output.setOutputFile(file = tmp.getRoot() + "/new/other//t.mp4");
        assertEquals(0, api.VODProcess(input, waterMark, sticker, crop, scale, cut, mix, colour, transcode, output, ctx));
        assertTrue(new File(file).exists());
    }

    @Test
    public void aThrowingProgressCallbackLeavesLaterJobsFree() throws Exception {
        // The callback throws on its first call. The exception must come out of VODProcess and
        // snapShot, and the next job with no callback must still return 0.
        TranscodingNative.NativeCallBack throwing = (v, a) -> {
            throw new IllegalStateException("the screen showing progress is gone");
        };
        transcode.setCallBack(throwing);
        assertThrows(IllegalStateException.class, () -> process("thrown.mp4"));
        transcode.setCallBack(null);
        assertEquals(0, process("after.mp4"));
        SnapshotPara shot = new SnapshotPara();
        shot.setInputFile(main);
        shot.setOutputFile(out("thrown.jpg"));
        shot.setPicWidth(160);
        shot.setPicHeight(120);
        shot.setCallBack(throwing);
        assertThrows(IllegalStateException.class, () -> api.snapShot(shot));
        shot.setCallBack(null);
        assertEquals(0, api.snapShot(shot));
    }

    @Test
    public void cutThenCropThenScale() throws Exception {
        // Cuts 2 s starting at 1 s. The crop takes the centre 160x120 window, since 80 =
        // (320-160)/2 and 60 = (240-120)/2, and the scale brings it back to 320x240.
        cut.setOffset(1);
        cut.setDuration(2);
        crop.setCropTargetWidth(160);
        crop.setCropTargetHeight(120);
        crop.setxPos(80);
        crop.setyPos(60);
        scale.setScaleTargetWidth(320);
        scale.setScaleTargetHeight(240);
        assertEquals(0, process("ccs.mp4"));
        assertEquals("video 320x240, audio, 2s", probe(out("ccs.mp4")));
        // a scale to the cropped size does nothing and is dropped; the crop then ends the chain
        scale.setScaleTargetWidth(160);
        scale.setScaleTargetHeight(120);
        assertEquals(0, process("cc.mp4"));
        assertEquals("video 160x120, audio, 2s", probe(out("cc.mp4")));
    }

    @Test
    public void watermarkAndStickerArePlacedOnTheCroppedFrame() throws Exception {
        // The crop gives no position, so the watermark and sticker checks below also show where
        // the crop leaves the frame's corners.
        crop.setCropTargetWidth(160);
        crop.setCropTargetHeight(120);
        waterMark.setWaterMarkFile(mark);
        // The check below expects mode 2 to measure xPos and yPos from the right and bottom edges
        // of the cropped frame.
        waterMark.setWaterMarkMode(2);
        waterMark.setxPos(10);
        waterMark.setyPos(10);
        waterMark.setWaterMarkOffset(0);
        waterMark.setWaterMarkDuration(4);
        // Two sticker frames, green then blue. The checks expect green at 0.2 s and blue at 0.7 s
        // and at 2.8 s, sampled at (8,8) near the top-left corner.
        sticker.setChartletFileArray(new String[]{green, blue});
        sticker.setChartletFreq(2);
        sticker.setChartletLoop(1);
        sticker.setChartletOffset(0);
        sticker.setChartletDuration(4);
        assertEquals(0, process("marked.mp4"));
        String file = out("marked.mp4");
        assertEquals("video 160x120, audio, 4s", probe(file));
        // The centre of a 32x24 mark placed 10 px from the right and bottom of a 160x120 frame: x
        // = 160-10-16 = 134, y = 120-10-12 = 98.
        assertColour(0xff0000, pixel(file, 1.0, 160 - 10 - 16, 120 - 10 - 12));
        assertColour(0x00ff00, pixel(file, 0.2, 8, 8));
        assertColour(0x0000ff, pixel(file, 0.7, 8, 8));
        assertColour(0x0000ff, pixel(file, 2.8, 8, 8));
    }

    @Test
    public void videoFadeAndVolume() throws Exception {
        // A 1 s video fade: the first frame must be black, and the frame at 2 s must be back to
        // the source grey.
        input.setVideoFadeDuration(1);
        mix.setVolumeLevel(0.5f);
        assertEquals(0, process("fade.mp4"));
        String file = out("fade.mp4");
        assertEquals("video 320x240, audio, 4s", probe(file));
        assertColour(0x000000, pixel(file, 0, 100, 100));
        assertColour(0x606060, pixel(file, 2, 100, 100));
    }

    @Test
    public void backgroundMusicLoopsAndShortMusicDoesNotJamLaterJobs() throws Exception {
        // 2 s of music under a 4 s clip with a 1 s fade; the output must still last the full 4 s.
        mix.setInputSecondaryFile(music);
        mix.setVolumeLevel(1);
        mix.setMixAudioVolumeLevel(0.5f);
        mix.setAudioFadeDuration(1);
        assertEquals(0, process("music.mp4"));
        assertEquals("video 320x240, audio, 4s", probe(out("music.mp4")));
        // The 0.5 s music with no fade must also produce a full 4 s output.
        mix.setInputSecondaryFile(shortMusic);
        mix.setAudioFadeDuration(0);
        assertEquals(0, process("short.mp4"));
        assertEquals("video 320x240, audio, 4s", probe(out("short.mp4")));
    }

    @Test
    public void musicFadesOnlyWhenAskedFromItsExactEnd() throws Exception {
        mix.setInputSecondaryFile(tune);
        // With the main audio muted, level measures the tune alone.
        mix.setVolumeLevel(0);
        mix.setMixAudioVolumeLevel(1);
        mix.setAudioFadeDuration(0);
        assertEquals(0, process("unfaded.mp4"));
        // The RMS at 1.0 s, inside the tune's first copy, is the full-level reference for the
        // ratios below.
        double steady = level(out("unfaded.mp4"), 1.0);
        // the tune's second copy starts at full level
        assertEquals(1, level(out("unfaded.mp4"), 1.6) / steady, 0.2);
        mix.setAudioFadeDuration(1);
        assertEquals(0, process("faded.mp4"));
        // at 0.9 s the 1.5 s tune fades in (0.9) and has faded out since 0.5 s (0.6)
        assertEquals(0.54, level(out("faded.mp4"), 0.9) / steady, 0.15);
    }

    @Test
    public void refusedParametersGiveTheirCodes() {
        // With no main input, the job fails with the null-input code before anything else is
        // checked.
        input.setInputMainFileArray(null);
        assertEquals(TranscodingAPI.LSMediaTrascodingErrCode_InputFileIsNULL, process("none.mp4"));
        input.setInputMainFileArray(new String[]{main});
        mix.setInputSecondaryFile(main);
        mix.setVolumeLevel(1);
        // A negative music fade, with music set, gives the fade-time error.
        mix.setAudioFadeDuration(-1);
        assertEquals(TranscodingAPI.LSMediaTrascodingErrCode_MixAudioFadeTimeParamError, process("fade.mp4"));
        // Music is cleared so only the scale error remains: 320x120 is 8:3, while the source is
        // 4:3.
        mix.setInputSecondaryFile(null);
        scale.setScaleTargetWidth(320);
        scale.setScaleTargetHeight(120);
        assertEquals(TranscodingAPI.LSMediaTrascodingErrCode_ScaleSizeIsNotProportionalParamError, process("s.mp4"));
    }

    @Test
    public void colourAdjustOnTheScaledFrame() throws Exception {
        // Brightness 0.5 applied to the 160x120 scaled frame; the centre pixel (80,60) must rise
        // from 0x606060 to about 0xdfdfdf.
        colour.setBrightness(0.5f);
        scale.setScaleTargetWidth(160);
        scale.setScaleTargetHeight(120);
        assertEquals(0, process("bright.mp4"));
        String file = out("bright.mp4");
        assertEquals("video 160x120, audio, 4s", probe(file));
        assertColour(0xdfdfdf, pixel(file, 1, 80, 60));
    }

    @Test
    public void mergeFitsEveryClipIntoTheFirstClipsSize() throws Exception {
        // The 4 s clip followed by the 2 s clip gives 6 s at the first clip's 320x240.
        input.setInputMainFileArray(new String[]{main, wide});
        assertEquals(0, process("merged.mp4"));
        String file = out("merged.mp4");
        assertEquals("video 320x240, audio, 6s", probe(file));
        // the 638x300 clip is scaled to 320x150 and padded with 45 black rows above and below
        assertColour(0x000000, pixel(file, 5, 160, 30));
        assertColour(0xffffff, pixel(file, 5, 160, 120));
    }

    @Test
    public void stopVODProcessEndsTheRunningJobAndRemovesItsOutput() throws Exception {
        // A 60 s clip upscaled to 1280x960 keeps the job busy long enough to stop it while it is
        // still running.
        String longer = make("long.mp4", "-f", "lavfi", "-i", "color=c=gray:s=320x240:r=25:d=60",
                "-preset", "ultrafast", "-pix_fmt", "yuv420p");
        input.setInputMainFileArray(new String[]{longer});
        scale.setScaleTargetWidth(1280);
        scale.setScaleTargetHeight(960);
        // Opened by the first progress callback, so stopVODProcess is called only after the job is
        // under way.
        final CountDownLatch running = new CountDownLatch(1);
        transcode.setCallBack((v, a) -> running.countDown());
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // The job runs on a worker thread because VODProcess blocks until it finishes.
        Future<Integer> job = worker.submit(() -> process("stopped.mp4"));
        assertTrue(running.await(30, TimeUnit.SECONDS));
        api.stopVODProcess();
        // A stopped job returns the transcoding error code, and its partial output must be gone.
        assertEquals(TranscodingAPI.LSMediaTrascodingErrCode_TranscodingError, (int) job.get(30, TimeUnit.SECONDS));
        worker.shutdown();
        assertFalse(new File(out("stopped.mp4")).exists());
    }

    @Test
    public void snapShotOneFrameOrOneEveryInterval() throws Exception {
        // One frame at 1.5 s, scaled to 160x120. probe omits the duration for a still image, so
        // only the stream is printed.
        SnapshotPara shot = new SnapshotPara();
        shot.setInputFile(main);
        shot.setOutputFile(out("one.jpg"));
        shot.setOffset(1.5f);
        shot.setPicWidth(160);
        shot.setPicHeight(120);
        assertEquals(0, api.snapShot(shot));
        assertEquals("video 160x120", probe(out("one.jpg")));
        // A %02d name pattern with one shot per second over 3 s: the file numbered 03 must exist,
        // and none may reach 05.
        shot.setOutputFile(out("every%02d.jpg"));
        shot.setOffset(0);
        shot.setInterval(1);
        shot.setDuration(3);
        assertEquals(0, api.snapShot(shot));
        assertTrue(new File(out("every03.jpg")).exists());
        assertFalse(new File(out("every05.jpg")).exists());
        // A width of 640, twice the 320-pixel source, is refused with the size-too-large code.
        shot.setPicWidth(640);
        assertEquals(TranscodingAPI.LSMediaTrascodingErrCode_SnapshotPicSizeTooLargeError, api.snapShot(shot));
    }

    /**
     * Sends every stage object to VODProcess, writing to the named file in the shared temporary
     * folder.
     */
    private int process(String name) {
        output.setOutputFile(out(name));
        return api.VODProcess(input, waterMark, sticker, crop, scale, cut, mix, colour, transcode, output, ctx);
    }

    private static String out(String name) {
        return new File(tmp.getRoot(), name).getPath();
    }

    /**
     * -y overwrites any file of the same name, the output path goes last where ffmpeg expects it,
     * and a non-zero exit fails the test.
     */
    private static String make(String name, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out(name));
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return out(name);
    }

    private static byte[] run(String... cmd) throws Exception {
        // stderr goes to the test's own output, and stdout is captured as the result.
        Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads stdout to the end before waitFor. Otherwise a full pipe could block ffmpeg, and
        // waitFor would never return.
        try (InputStream in = p.getInputStream()) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
            }
        }
        assertEquals(0, p.waitFor());
        return out.toByteArray();
    }

    /** e.g. "video 320x240, audio, 4s" (duration rounded to whole seconds). */
    private static String probe(String file) throws Exception {
        // Asks only for each stream's type and size and the container's duration, as JSON.
        JSONObject json = new JSONObject(new String(run("ffprobe", "-v", "error", "-of", "json",
                "-show_entries", "stream=codec_type,width,height:format=duration", file)));
        StringBuilder s = new StringBuilder();
        JSONArray streams = json.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            JSONObject stream = streams.getJSONObject(i);
            s.append(i > 0 ? ", " : "").append(stream.getString("codec_type"));
            // Only video streams carry width, so audio appears as its type alone.
            if (stream.has("width")) {
                s.append(' ').append(stream.getInt("width")).append('x').append(stream.getInt("height"));
            }
        }
        double duration = json.getJSONObject("format").optDouble("duration", 0);
        // For example, 3.97 s prints as "4s". A duration that is missing or at most 0.1 s, as with
        // a still image, is left out.
        return duration > 0.1 ? s + ", " + Math.round(duration) + "s" : s.toString();
    }

    /** RMS of the audio in the tenth of a second from second t. */
    private static double level(String file, double t) throws Exception {
        // -ss before -i seeks the input, then 0.1 s is decoded to mono signed 16-bit little-endian
        // samples; the buffer order matches that format.
        ByteBuffer pcm = ByteBuffer.wrap(run("ffmpeg", "-v", "error", "-ss", String.valueOf(t), "-i", file, "-t", "0.1",
                "-ac", "1", "-f", "s16le", "pipe:1")).order(ByteOrder.LITTLE_ENDIAN);
        double sum = 0;
        // Two bytes per sample. If no audio comes back, n is 0 and the result is NaN, which fails
        // any comparison made with it.
        int n = pcm.remaining() / 2;
        for (int i = 0; i < n; i++) {
            double sample = pcm.getShort();
            sum += sample * sample;
        }
        return Math.sqrt(sum / n);
    }

    /** RGB of one pixel of the frame shown at second t. */
    private static int pixel(String file, double t, int x, int y) throws Exception {
        // "video 320x240, audio, 4s" splits on spaces, x and commas into
        // ["video","320","240",...], so element 1 is the width.
        String[] size = probe(file).split("[ x,]");
        int width = Integer.parseInt(size[1]);
        byte[] rgb = run("ffmpeg", "-v", "error", "-ss", String.valueOf(t), "-i", file, "-frames:v", "1",
                "-f", "rawvideo", "-pix_fmt", "rgb24", "pipe:1");
        // rgb24 is 3 bytes per pixel, row after row. For example, (8,8) in a 160-wide frame starts
        // at (8*160+8)*3 = 3864.
        int p = (y * width + x) * 3;
        // Masks each signed byte to 0–255 and packs the three into 0xRRGGBB.
        return (rgb[p] & 0xff) << 16 | (rgb[p + 1] & 0xff) << 8 | rgb[p + 2] & 0xff;
    }

    private static void assertColour(int expected, int actual) {
        // Checks blue, green and red in turn, each within 24; 0x6a5f60 against 0x606060 passes
        // (largest gap 10).
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = expected >> shift & 0xff, a = actual >> shift & 0xff;
            assertTrue(String.format("expected #%06x, got #%06x", expected, actual), Math.abs(e - a) <= 24);
        }
    }
}
