// Stand-in for libtranscode.so (native ffmpeg): a Robolectric shadow running Debian's ffmpeg/ffprobe.
package com.netease.transcoding;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Takes the ffmpeg arguments TranscodingImpl builds and runs them through the ffmpeg command.
 * Debian's ffmpeg has no libopenh264, so H.264 is encoded with libx264. Progress comes from
 * ffmpeg's -progress output; an interrupt kills the running ffmpeg.
 */
@Implements(TranscodingNative.class)
public class ShadowTranscodingNative {

    private static final String TAG = "TranscodingNative";
    private static volatile TranscodingNative.NativeCallBack callBack;
    private static Process running;
    private static boolean interrupted;

    /**
     * Robolectric runs this empty body in place of TranscodingNative's own static initializer, so
     * none of that initializer's code runs under this shadow, unlike on a device, where it runs
     * when the class is loaded.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static synchronized void FfmpegTranscodingInit(TranscodingNative.NativeCallBack cb) {
        callBack = cb;
        interrupted = false;
    }

    @Implementation
    protected static void FfmpegUninitTranscoding() {
        callBack = null;
    }

    @Implementation
    protected static synchronized void FfmpegTranscodingInterrupt() {
        interrupted = true;
        if (running != null) {
            running.destroy();
        }
    }

    /** Probes the file with ffprobe; 0 when it has at least one stream. */
    @Implementation
    protected static int FfmpegTranscodingGetInputInfo(String path, TranscodingImpl.SInputFileInfo info) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-of", "json", "-show_entries",
                    "format=duration,bit_rate:stream=codec_type,width,height,bit_rate", path)
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(out);
            JSONArray streams = json.optJSONArray("streams");
            if (p.waitFor() != 0 || streams == null || streams.length() == 0) {
                return 1;
            }
            JSONObject format = json.optJSONObject("format");
            info.iDurationMS = format == null ? 0 : (long) (format.optDouble("duration", 0) * 1000);
            info.iBitrateKb = format == null ? 0 : format.optInt("bit_rate") / 1000;
            for (int i = 0; i < streams.length(); i++) {
                JSONObject s = streams.getJSONObject(i);
                if ("video".equals(s.optString("codec_type")) && info.iHaveVideo == 0) {
                    info.iHaveVideo = 1;
                    info.iVideoWidth = s.optInt("width");
                    info.iVideoHeight = s.optInt("height");
                    info.iVideoBitrateKb = s.optInt("bit_rate") / 1000;
                } else if ("audio".equals(s.optString("codec_type")) && info.iHaveAudio == 0) {
                    info.iHaveAudio = 1;
                    info.iAudioBitrateKb = s.optInt("bit_rate") / 1000;
                }
            }
            return 0;
        } catch (Exception e) {
            Log.w(TAG, "probe failed: " + path, e);
            return 1;
        }
    }

    /** JPEG frame(s) of input: one at offset, or 1/interval per second for duration. */
    @Implementation
    protected static int FfmpegSnapshot(String input, String output, boolean byInterval, String inputArg,
                                        String formatArg, String overwriteArg, String filterArg, String scale,
                                        String fps, String seekArg, String rateArg, String offset,
                                        String durationArg, String duration, String framesArg, String codec,
                                        String format, float durationSeconds) {
        List<String> cmd = command(overwriteArg);
        cmd.addAll(Arrays.asList(seekArg, offset, inputArg, input, filterArg, scale, "-c:v", codec));
        cmd.addAll(byInterval ? Arrays.asList(rateArg, fps, durationArg, duration) : Arrays.asList(framesArg, "1"));
        cmd.addAll(Arrays.asList(formatArg, format, output));
        return run(cmd, null, null);
    }

    /**
     * The 40 arguments are what TranscodingImpl.runTranscode passes, in order. Inputs go in the
     * order the filter graph numbers them: main input(s), watermark, sticker images, then the
     * music file once per loop. The cut is applied to the output, so filter times stay those of
     * the source.
     */
    @Implementation
    protected static int FfmpegShortVideoProcess(boolean singleInput, String inputFile, boolean multiInput,
            String[] inputFiles, int inputCount, boolean hasWaterMark, String waterMarkFile, boolean hasChartlet,
            String[] chartletFiles, int chartletCount, boolean hasVolume, boolean hasMixAudio,
            String musicFile, int musicLoops, String outputFile, String inputArg, String formatArg,
            String overwriteArg, String filterArg, String graph, String mapArg, String videoLabel,
            String audioLabel, String codecArg, String encoder, String pixFmtArg, String pixFmt,
            String bitrateArg, String bitrate, boolean hasCut, String seekArg, String cutStart,
            String durationArg, String cutDuration, int durationSeconds, boolean hasVideoOutput,
            boolean hardwareEncoder, boolean hasColourAdjust, boolean hasAudio, lsVideoMediaCodec codec) {
        List<String> cmd = command(overwriteArg);
        for (String in : singleInput ? new String[]{inputFile} : inputFiles) {
            cmd.addAll(Arrays.asList(inputArg, in));
        }
        if (hasWaterMark) {
            cmd.addAll(Arrays.asList(inputArg, waterMarkFile));
        }
        for (int i = 0; hasChartlet && i < chartletFiles.length; i++) {
            cmd.addAll(Arrays.asList(inputArg, chartletFiles[i]));
        }
        for (int i = 0; hasMixAudio && i < musicLoops; i++) {
            cmd.addAll(Arrays.asList(inputArg, musicFile));
        }
        // With no video stage the audio graph starts with its ';' separator.
        String filters = graph.startsWith(";") ? graph.substring(1) : graph;
        if (!filters.isEmpty()) {
            cmd.addAll(Arrays.asList(filterArg, filters));
        }
        List<String> cut = hasCut ? Arrays.asList(seekArg, cutStart, durationArg, cutDuration) : new ArrayList<>();
        List<String> video = hasVideoOutput ? Arrays.asList(mapArg, videoLabel) : Arrays.asList(mapArg, "0:v?", codecArg, "copy");
        List<String> encode = Arrays.asList(codecArg, "libopenh264".equals(encoder) ? "libx264" : encoder,
                pixFmtArg, pixFmt, bitrateArg, bitrate);
        List<String> audio = hasAudio ? Arrays.asList(mapArg, audioLabel) : new ArrayList<>();
        if (!(hasColourAdjust && hasVideoOutput && codec != null)) {
            cmd.addAll(video);
            if (hasVideoOutput) {
                cmd.addAll(encode);
            }
            cmd.addAll(audio);
            cmd.addAll(cut);
            cmd.add(outputFile);
            return run(cmd, null, null);
        }
        // Colour adjust: decode the graph's video to raw frames, filter each frame through
        // codec.YUVProcess (as the native code does), then encode it with the audio.
        File dir = null;
        try {
            dir = Files.createTempDirectory("transcode").toFile();
            File frames = new File(dir, "v.y4m"), sound = new File(dir, "a.wav");
            cmd.addAll(video);
            cmd.addAll(Arrays.asList(pixFmtArg, pixFmt));
            cmd.addAll(cut);
            cmd.add(frames.getPath());
            if (hasAudio) {
                cmd.addAll(audio);
                cmd.addAll(cut);
                cmd.add(sound.getPath());
            }
            int ret = run(cmd, null, null);
            if (ret != 0) {
                return ret;
            }
            List<String> second = command(overwriteArg);
            second.addAll(Arrays.asList("-f", "yuv4mpegpipe", inputArg, "pipe:0"));
            second.addAll(hasAudio ? Arrays.asList(inputArg, sound.getPath(), mapArg, "0:v", mapArg, "1:a")
                    : Arrays.asList(mapArg, "0:v"));
            second.addAll(encode);
            second.add(outputFile);
            return run(second, frames, codec);
        } catch (IOException e) {
            Log.w(TAG, "colour adjust failed", e);
            return -1;
        } finally {
            for (File f : dir == null ? new File[0] : dir.listFiles()) {
                f.delete();
            }
            if (dir != null) {
                dir.delete();
            }
        }
    }

    private static List<String> command(String overwriteArg) {
        return new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-hide_banner", "-loglevel", "error",
                "-progress", "pipe:1", overwriteArg));
    }

    /**
     * Runs ffmpeg, passing its progress to the callback; with y4m it is fed those frames after
     * the colour filter. Returns ffmpeg's exit code, or -1 when interrupted or not started.
     */
    private static int run(List<String> cmd, final File y4m, final lsVideoMediaCodec codec) {
        final Process p;
        File errors = null;
        try {
            errors = File.createTempFile("ffmpeg", ".log");
            ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(errors);
            synchronized (ShadowTranscodingNative.class) {
                if (interrupted) {
                    return -1;
                }
                p = running = pb.start();
            }
            if (y4m != null) {
                new Thread(() -> feedFiltered(y4m, p.getOutputStream(), codec), "y4m-feed").start();
            }
            BufferedReader progress = new BufferedReader(new InputStreamReader(p.getInputStream()));
            for (String line; (line = progress.readLine()) != null; ) {
                TranscodingNative.NativeCallBack cb = callBack;
                if (cb != null && line.startsWith("out_time_us=") && !line.endsWith("N/A")) {
                    int seconds = (int) (Long.parseLong(line.substring(12)) / 1000000);
                    cb.progress(seconds, seconds);
                }
            }
            int code = p.waitFor();
            if (code != 0) {
                Log.w(TAG, cmd + " exited " + code + ": " + new String(Files.readAllBytes(errors.toPath())));
            }
            return code;
        } catch (IOException | InterruptedException e) {
            Log.w(TAG, "ffmpeg failed", e);
            return -1;
        } finally {
            synchronized (ShadowTranscodingNative.class) {
                running = null;
            }
            if (errors != null) {
                errors.delete();
            }
        }
    }

    /** Copies a YUV4MPEG2 stream, passing each I420 frame through the codec's colour filter. */
    private static void feedFiltered(File y4m, OutputStream out, lsVideoMediaCodec codec) {
        try (DataInputStream in = new DataInputStream(Files.newInputStream(y4m.toPath())); OutputStream o = out) {
            String header = line(in);
            int w = 0, h = 0;
            for (String field : header.split(" ")) {
                if (field.startsWith("W")) {
                    w = Integer.parseInt(field.substring(1));
                } else if (field.startsWith("H")) {
                    h = Integer.parseInt(field.substring(1));
                }
            }
            o.write((header + "\n").getBytes(StandardCharsets.US_ASCII));
            byte[] frame = new byte[w * h * 3 / 2];
            while (in.available() > 0) {
                String tag = line(in);
                in.readFully(frame);
                codec.YUVProcess(frame.length, frame);
                o.write((tag + "\n").getBytes(StandardCharsets.US_ASCII));
                o.write(frame);
            }
        } catch (IOException e) {
            // ffmpeg stopped reading (interrupted or failed); its exit code tells
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n' && c != -1; ) {
            b.write(c);
        }
        return b.toString("US-ASCII");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
