package com.netease.LSMediaRecord;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MP4 file shared by the audio and video encoders. The muxer starts once every track is added
 * (waiters on this object are then woken) and stops once every track's owner has called stop.
 * While paused samples are dropped, and later samples are shifted back by the paused time.
 */
public class MediaMuxerWrapper {
    private final MediaMuxer muxer;
    private final int trackCount;
    private int addedTracks;
    private int stoppedTracks;
    private boolean started;
    private boolean paused;
    private long pauseStartUs;
    private long pausedUs;

    public MediaMuxerWrapper(String outputPath, int trackCount) {
        this.trackCount = trackCount;
        MediaMuxer created = null;
        try {
            created = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException e) {
            lsLogUtil.instance().e("MediaMuxerWrapper", "can not create " + outputPath, e);
        }
        // Stays null when the file cannot be created; the error is only logged.
        muxer = created;
    }

    public synchronized int addTrack(MediaFormat format) {
        addedTracks++;
        // MediaMuxer accepts tracks only before it starts.
        return muxer.addTrack(format);
    }

    /**
     * Returns true once the muxer runs; it starts when the last track has been added.
     */
    public synchronized boolean start() {
        // The first call after the last addTrack starts the muxer; earlier callers get false and
        // wait on this object.
        if (!started && addedTracks >= trackCount) {
            muxer.start();
            started = true;
            notifyAll();
        }
        return started;
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public synchronized void writeSampleData(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        // Samples that arrive before start or while paused are dropped, not queued.
        if (!started || paused) {
            return;
        }
        MediaCodec.BufferInfo shifted = new MediaCodec.BufferInfo();
        // Example: after 2,000,000 us of pauses in total, a frame stamped 5,000,000 us is written
        // at 3,000,000 us.
        shifted.set(info.offset, info.size, info.presentationTimeUs - pausedUs, info.flags);
        muxer.writeSampleData(track, data, shifted);
    }

    public synchronized void pause() {
        if (!paused) {
            paused = true;
            // Microseconds, the same unit as the sample timestamps that are shifted back.
            pauseStartUs = System.nanoTime() / 1000;
        }
    }

    public synchronized void resume() {
        if (paused) {
            paused = false;
            // Paused spans add up across several pauses.
            pausedUs += System.nanoTime() / 1000 - pauseStartUs;
        }
    }

    public synchronized void stop() {
        // Every track owner calls stop once, and only the last call closes the file.
        if (++stoppedTracks < trackCount) {
            return;
        }
        // A muxer that never started is released without stop.
        if (started) {
            muxer.stop();
            started = false;
        }
        muxer.release();
    }
}
