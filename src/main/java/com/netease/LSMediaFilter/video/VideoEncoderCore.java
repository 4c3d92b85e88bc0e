/*
 * Wraps a MediaCodec AVC encoder that takes its frames from a Surface: callers render into
 * getInputSurface and then call drainEncoder to pull the encoded output. In MP4 mode, the output
 * format change adds a track to the shared MediaMuxerWrapper and waits until the muxer has
 * started, and samples then go to writeSampleData. In any other mode, every non-empty buffer,
 * codec config included, is copied out and handed to the native packet writer. Frame and byte
 * counters build up across drains until getVideoEncodePara reads and clears them. To finish,
 * signalEndOfStream must come before drainEncoder(true); otherwise that call returns only after
 * EOS_TRIES empty polls.
 */
package com.netease.LSMediaFilter.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.netease.LSMediaRecord.MediaMuxerWrapper;
import com.netease.LSMediaRecord.lsMediaNative;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * H.264 encoder fed through its input surface, which the encoder thread draws into. Encoded frames
 * go to the MP4 muxer, or as packets to the native FLV writer.
 */
public class VideoEncoderCore {
    private static final String MIME_TYPE = "video/avc";
    /**
     * KEY_I_FRAME_INTERVAL is in seconds, so a sync frame is requested every second.
     */
    private static final int IFRAME_INTERVAL = 1;
    /**
     * In microseconds, so each dequeue waits up to 10 ms; with EOS_TRIES at 100, the end-of-stream
     * wait stops after about one second of empty polls.
     */
    private static final int TIMEOUT_USEC = 10000;
    /** How long drainEncoder(true) waits for the end-of-stream buffer, in dequeue timeouts. */
    private static final int EOS_TRIES = 100;

    private final MediaCodec mEncoder;
    private final Surface mInputSurface;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private final int mMuxType;
    private final MediaMuxerWrapper mMuxer;
    /**
     * Stays -1 until the format-change branch adds the track, and the sample write checks it, so
     * nothing reaches the muxer before then.
     */
    private int mTrackIndex = -1;
    private int mFrameCount;
    private int mByteCount;

    public VideoEncoderCore(TextureMovieEncoder encoder, int width, int height, int bitRate, int frameRate,
                            int muxType, String muxFilePath, MediaMuxerWrapper muxer) throws IOException {
        mMuxType = muxType;
        mMuxer = muxer;
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // Surface input must be configured before createInputSurface, and that surface must be
        // created before start, which is why the constructor keeps this order.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mInputSurface = mEncoder.createInputSurface();
        mEncoder.start();
    }

    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Hands on all output ready now; with endOfStream it goes on until the end-of-stream buffer.
     */
    public void drainEncoder(boolean endOfStream) {
        // Counts every try-again result in this call, not only consecutive ones, because it is
        // never reset when output arrives.
        int tries = 0;
        while (true) {
            int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // Without endOfStream the first empty poll ends the drain; with it, polling goes
                // on until the end-of-stream flag or the 101st empty poll.
                if (!endOfStream || ++tries > EOS_TRIES) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (mMuxType == TextureMovieEncoder.MP4 && mMuxer != null) {
                    mTrackIndex = mMuxer.addTrack(mEncoder.getOutputFormat());
                    // start returns false until every track is added; each wait(100) is bounded,
                    // so a missed notify only delays the recheck of isStarted, and an interrupt
                    // ends the wait.
                    if (!mMuxer.start()) {
                        // the other track starts the muxer
                        synchronized (mMuxer) {
                            while (!mMuxer.isStarted()) {
                                try {
                                    mMuxer.wait(100);
                                } catch (InterruptedException e) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (index >= 0) {
                ByteBuffer data = mEncoder.getOutputBuffer(index);
                // Codec-config buffers carry no picture: in MP4 mode they are not written, since
                // the muxer takes that data from the added track format, but the native path
                // receives them like any packet.
                boolean config = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (mBufferInfo.size != 0) {
                    if (mMuxType != TextureMovieEncoder.MP4) {
                        // The array is exactly size bytes long, so after positioning at offset,
                        // get copies just this buffer's payload.
                        byte[] packet = new byte[mBufferInfo.size];
                        data.position(mBufferInfo.offset);
                        data.get(packet);
                        lsMediaNative.VideoDataPacket(packet, packet.length);
                    } else if (!config && mMuxer != null && mTrackIndex >= 0) {
                        mMuxer.writeSampleData(mTrackIndex, data, mBufferInfo);
                    }
                    // Config buffers add to the byte count but not the frame count.
                    if (!config) {
                        mFrameCount++;
                    }
                    mByteCount += mBufferInfo.size;
                }
                // The buffer goes back to the codec only after its data is copied or written,
                // because its contents are no longer valid after release.
                mEncoder.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;
                }
            }
        }
    }

    public void signalEndOfStream() {
        mEncoder.signalEndOfInputStream();
    }

    /**
     * The input surface is released with the window surface drawn into it.
     */
    public void release() {
        mEncoder.stop();
        mEncoder.release();
        if (mMuxType == TextureMovieEncoder.MP4 && mMuxer != null) {
            mMuxer.stop();
        }
    }

    public void pauseRecording() {
        if (mMuxer != null) {
            mMuxer.pause();
        }
    }

    public void resumeRecording() {
        if (mMuxer != null) {
            mMuxer.resume();
        }
    }

    /**
     * Frames and kilobits encoded since the previous call, into [0] and [1].
     */
    public void getVideoEncodePara(int[] para) {
        para[0] = mFrameCount;
        // Worked example: 250000 bytes × 8 / 1024 = 1953 kilobits, truncated by integer division.
        para[1] = mByteCount * 8 / 1024;
        mFrameCount = 0;
        mByteCount = 0;
    }
}
