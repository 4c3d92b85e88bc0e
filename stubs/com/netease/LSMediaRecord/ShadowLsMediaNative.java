// Stand-in for the native library libliverecord behind lsMediaNative (a Robolectric shadow): loads nothing; log lines go to the log file SetLogLevel names; the PCM and video that reach it are encoded and written as FLV by Debian's ffmpeg to InitOutMedia's target (a file or an rtmp:// URL); getToken returns null, so the licence's offline token check never passes.
package com.netease.LSMediaRecord;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * FLV output (format 0) only: the MP4 file (format 1) is muxed by the Java code. ffmpeg starts once
 * every stream the record type names has sent media, or a second after the first media, with the
 * streams that came: PCM on its standard input, encoded AAC; H.264 packets on a local socket,
 * copied. Camera frames given to VideoCapture are first encoded to H.264 by a second ffmpeg.
 */
@Implements(lsMediaNative.class)
public class ShadowLsMediaNative {
    private static final String TAG = "lsMediaNative";
    private static final long WAIT_NANOS = TimeUnit.SECONDS.toNanos(1);
    private static String logFile;
    private static Output output;

    /**
     * Robolectric runs this empty body in place of lsMediaNative's static initializer, so none of
     * that initializer runs.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static int SetLogLevel(int level, String fileName) {
        logFile = fileName;
        return 0;
    }

    @Implementation
    protected static int writeLog(String text) {
        if (logFile == null) {
            return -1;
        }
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(text);
        } catch (IOException e) {
            return -1;
        }
        return 0;
    }

    /** -1 when the target is a file that can't be opened (appending, so the muxer's MP4 stays). */
    @Implementation
    protected static synchronized int InitOutMedia(int format, String target, int recordType, int codecTag) {
        output = null;
        if (!target.contains("://")) {
            try {
                new FileOutputStream(target, true).close();
            } catch (IOException e) {
                return -1;
            }
        }
        if (format != 0) {
            return 0;
        }
        output = new Output(target, recordType);
        return 0;
    }

    @Implementation
    protected static synchronized int InitAudio(int sampleRate, int channels, int bitrate, int frameSize,
                                                int channelLayout, boolean useFilter) {
        if (output != null) {
            output.audioArgs = Arrays.asList("-probesize", "32", "-f", "s16le", "-ar", String.valueOf(sampleRate), "-ac",
                    String.valueOf(channels), "-i", "pipe:0");
            output.audioCodec = Arrays.asList("-c:a", "aac", "-b:a", String.valueOf(bitrate));
        }
        return 0;
    }

    @Implementation
    protected static int AudioCapture(byte[] data, int length) {
        Output out = current();
        return out == null ? -1 : out.media(true, data, length);
    }

    @Implementation
    protected static int AudioWriteFLV() {
        Output out = current();
        return out != null && out.failed ? -1 : 0;
    }

    /** Arguments as VideoCameraManager passes them: preview size, encode size, bitrate, fps, landscape (1), mirror. */
    @Implementation
    protected static synchronized int InitVideo(int previewWidth, int previewHeight, int encodeWidth, int encodeHeight,
            int bitrate, int fps, int landscape, boolean mirror, boolean reset, byte[] extraData, int p1, int p2,
            int p3, int p4, boolean mediaCodecOn, boolean hardwareEncode) {
        if (output == null) {
            return 0;
        }
        try {
            String filter = (landscape == 1 ? "" : "transpose=1,") + "scale=" + encodeWidth + ":" + encodeHeight
                    + (mirror ? ",hflip" : "");
            final Process encoder = new ProcessBuilder("ffmpeg", "-hide_banner", "-loglevel", "error", "-f", "rawvideo",
                    "-pix_fmt", "nv21", "-s", previewWidth + "x" + previewHeight, "-r", String.valueOf(fps),
                    "-i", "pipe:0", "-vf", filter, "-c:v", "libx264", "-preset", "ultrafast", "-tune", "zerolatency",
                    "-b:v", String.valueOf(bitrate), "-g", String.valueOf(fps), "-f", "h264", "pipe:1")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            final Output out = output;
            out.frameEncoder = encoder;
            out.frameSize = previewWidth * previewHeight * 3 / 2;
            Output.thread(() -> {
                byte[] buf = new byte[65536];
                try (InputStream in = encoder.getInputStream()) {
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.media(false, buf, n);
                    }
                } catch (IOException e) {
                    // the encoder ended
                }
            });
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** One NV21 camera frame of the preview size given to InitVideo. */
    @Implementation
    protected static int VideoCapture(byte[] frame, int stride, int width, int height, int encodeWidth,
            int encodeHeight, int lastRotation, int rotation, int mode, int frameCount, boolean mirror) {
        Output out = current();
        if (out == null || out.frameEncoder == null) {
            return -1;
        }
        try {
            out.frameEncoder.getOutputStream().write(frame, 0, out.frameSize);
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** Encoded H.264 (Annex B), as the video encoder hands it on. */
    @Implementation
    protected static int VideoDataPacket(byte[] buffer, int length) {
        Output out = current();
        return out == null ? -1 : out.media(false, buffer, length);
    }

    @Implementation
    protected static int VideoWriteFLV() {
        Output out = current();
        return out != null && out.failed ? -1 : 0;
    }

    /** Kilobits a second written to the target since the last call: [1]/[9] video, [8]/[10] audio, [11] both. */
    @Implementation
    protected static int GetStaticsData(int[] statics) {
        Output out = current();
        if (out == null) {
            return 0;
        }
        synchronized (out) {
            long now = System.nanoTime();
            double seconds = Math.max(1e-3, (now - out.lastStats) / 1e9);
            long total = out.written - out.lastWritten;
            long video = Math.min(total, out.videoBytes - out.lastVideoBytes);
            statics[1] = statics[9] = (int) (video * 8 / 1024 / seconds);
            statics[8] = statics[10] = (int) ((total - video) * 8 / 1024 / seconds);
            statics[11] = (int) (total * 8 / 1024 / seconds);
            out.lastStats = now;
            out.lastWritten = out.written;
            out.lastVideoBytes = out.videoBytes;
        }
        return 0;
    }

    /** Ends the file or stream: ffmpeg gets the end of its inputs and finishes; -1 when it failed. */
    @Implementation
    protected static int UnInitOutMedia(boolean muxerUninitOnly) {
        Output out;
        synchronized (ShadowLsMediaNative.class) {
            out = output;
            output = null;
        }
        return out == null ? 0 : out.end();
    }

    /** Releases everything: an output still open is ended as UnInitOutMedia ends it. */
    @Implementation
    protected static int UnInitAll() {
        UnInitOutMedia(false);
        return 0;
    }

    private static synchronized Output current() {
        return output;
    }

    private static final class Output {
        private static final byte[] END = new byte[0];
        final String target;
        final boolean wantsAudio, wantsVideo;
        List<String> audioArgs, audioCodec;
        Process frameEncoder;
        int frameSize;
        /** Media in arrival order, kept until its feeder hands it to ffmpeg; END closes the input. */
        final BlockingQueue<byte[]> audio = new LinkedBlockingQueue<>(), video = new LinkedBlockingQueue<>();
        long firstMedia;
        boolean started, withAudio, withVideo;
        Process ffmpeg;
        ServerSocket videoPort;
        File errors;
        volatile boolean failed;
        volatile long written;
        long videoBytes, lastWritten, lastVideoBytes, lastStats = System.nanoTime();

        Output(String target, int recordType) {
            this.target = target;
            wantsAudio = recordType != 1;
            wantsVideo = recordType != 0;
        }

        /** Queues media for ffmpeg; a stream that ffmpeg started without is dropped. */
        synchronized int media(boolean isAudio, byte[] data, int length) {
            if (failed) {
                return -1;
            }
            if (started && !(isAudio ? withAudio : withVideo)) {
                return 0;
            }
            (isAudio ? audio : video).add(Arrays.copyOf(data, length));
            if (!isAudio) {
                videoBytes += length;
            }
            if (!started) {
                if (firstMedia == 0) {
                    firstMedia = System.nanoTime();
                }
                boolean all = (!wantsAudio || !audio.isEmpty()) && (!wantsVideo || !video.isEmpty());
                if (all || System.nanoTime() - firstMedia > WAIT_NANOS) {
                    start();
                }
            }
            return 0;
        }

        /** Starts ffmpeg with the streams that have media, each fed by its own thread. */
        private void start() {
            started = true;
            withAudio = !audio.isEmpty() && audioArgs != null;
            withVideo = !video.isEmpty();
            List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-loglevel", "error",
                    "-progress", "pipe:1", "-y"));
            try {
                cmd.addAll(withAudio ? audioArgs : Arrays.asList("-nostdin"));
                if (withVideo) {
                    videoPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                    cmd.addAll(Arrays.asList("-probesize", "32", "-use_wallclock_as_timestamps", "1", "-f", "h264", "-i",
                            "tcp://127.0.0.1:" + videoPort.getLocalPort()));
                }
                cmd.addAll(withAudio ? audioCodec : Arrays.asList("-an"));
                // raw H.264 packets carry no presentation time: it is their arrival time
                cmd.addAll(withVideo ? Arrays.asList("-c:v", "copy", "-bsf:v", "setts=pts=DTS") : Arrays.asList("-vn"));
                cmd.addAll(Arrays.asList("-flush_packets", "1", "-f", "flv", target));
                errors = File.createTempFile("liverecord", ".log");
                ffmpeg = new ProcessBuilder(cmd).redirectError(errors).start();
            } catch (IOException e) {
                Log.w(TAG, "ffmpeg did not start", e);
                failed = true;
                return;
            }
            thread(this::watch);
            if (withAudio) {
                thread(() -> feed(audio, ffmpeg.getOutputStream()));
            }
            if (withVideo) {
                thread(() -> {
                    try {
                        feed(video, videoPort.accept().getOutputStream());
                    } catch (IOException e) {
                        // ffmpeg ended before it took the video
                    }
                });
            }
        }

        private static void thread(Runnable run) {
            Thread thread = new Thread(run, "liverecord-output");
            thread.setDaemon(true);
            thread.start();
        }

        private static void feed(BlockingQueue<byte[]> queue, OutputStream in) {
            try (OutputStream out = in) {
                for (byte[] data; (data = queue.take()) != END; ) {
                    out.write(data);
                }
            } catch (IOException | InterruptedException e) {
                // ffmpeg ended; its exit code tells
            }
        }

        /** Follows ffmpeg's progress (bytes written) until it exits; a non-zero exit fails the output. */
        private void watch() {
            try (BufferedReader progress = new BufferedReader(new InputStreamReader(ffmpeg.getInputStream()))) {
                for (String line; (line = progress.readLine()) != null; ) {
                    if (line.startsWith("total_size=") && !line.endsWith("N/A")) {
                        written = Long.parseLong(line.substring(11));
                    }
                }
                if (ffmpeg.waitFor() != 0) {
                    failed = true;
                    Log.w(TAG, "ffmpeg to " + target + " failed: " + new String(Files.readAllBytes(errors.toPath())));
                }
            } catch (IOException | InterruptedException e) {
                failed = true;
            } finally {
                errors.delete();
            }
        }

        int end() {
            try {
                if (frameEncoder != null) {
                    frameEncoder.getOutputStream().close();
                    frameEncoder.waitFor(10, TimeUnit.SECONDS);
                }
                synchronized (this) {
                    if (!started && !(audio.isEmpty() && video.isEmpty())) {
                        start();
                    }
                    audio.add(END);
                    video.add(END);
                }
                if (ffmpeg == null) {
                    return failed ? -1 : 0;
                }
                boolean ended = ffmpeg.waitFor(10, TimeUnit.SECONDS);
                if (videoPort != null) {
                    videoPort.close();
                }
                if (!ended) {
                    ffmpeg.destroyForcibly();
                    return -1;
                }
                return ffmpeg.exitValue() == 0 ? 0 : -1;
            } catch (IOException | InterruptedException e) {
                return -1;
            }
        }
    }
}
