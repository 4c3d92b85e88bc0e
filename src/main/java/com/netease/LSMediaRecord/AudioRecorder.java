package com.netease.LSMediaRecord;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

/**
 * Captures PCM from the microphone while recording is set. For MP4 output (live mode, output type
 * 1) the PCM goes to the MediaCodec AAC encoder and the muxer, otherwise to the native encoder.
 * Frames read while paused are dropped. The controller fills the fields before start().
 */
public class AudioRecorder extends Thread {
    private final AudioCaptureListener listener;
    private volatile boolean recording;

    int sampleRate;
    /** The caller's channel config, e.g. AudioFormat.CHANNEL_IN_MONO. */
    int channels;
    int bitRate;
    int format;
    /** Bytes per read and the native encoder's frame size; 0 uses the platform minimum. */
    int bufferSize;
    MediaMuxerWrapper muxerWrapper;
    boolean liveMode;
    /** Set when the recording has video (the filter is on); handed to the encoders as useFilter. */
    boolean useFilter;
    int outputType;
    lsAudioMediaCodec audioMediaCodec;
    volatile boolean stopping;
    volatile boolean paused;

    public AudioRecorder(AudioCaptureListener listener) {
        this.listener = listener;
    }

    public void setEncodeCallback(AudioEncodeCallback callback) {
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
    }

    @Override
    public void run() {
        listener.onAudioStarted();
        // Any config other than CHANNEL_IN_STEREO counts as one channel.
        int channelCount = channels == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        int minSize = AudioRecord.getMinBufferSize(sampleRate, channels, format);
        // getMinBufferSize gives a negative error code for unsupported parameters.
        if (minSize <= 0) {
            finish(null, -3);
            return;
        }
        int readSize = bufferSize > 0 ? bufferSize : minSize;
        AudioRecord record;
        try {
            // The recorder holds twice the larger of the minimum and the read size, so it has room
            // for two reads.
            record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channels, format,
                    2 * Math.max(minSize, readSize));
        } catch (IllegalArgumentException e) {
            finish(null, -4);
            return;
        }
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            finish(record, -4);
            return;
        }
        // The MP4 path needs live mode, output type 1 and a codec; anything else uses the native
        // encoder.
        boolean mp4 = liveMode && outputType == 1 && audioMediaCodec != null;
        if (mp4) {
            if (!audioMediaCodec.InitMediaCODECAudioEncoder(sampleRate, bitRate, channelCount, muxerWrapper,
                    true, useFilter, outputType)) {
                finish(record, -1);
                return;
            }
        } else if (lsMediaNative.InitAudio(sampleRate, channelCount, bitRate, readSize, channels, useFilter) != 0) {
            finish(record, -1);
            return;
        }
        try {
            record.startRecording();
        } catch (SecurityException e) {
            finish(record, -7);
            return;
        }
        if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            finish(record, -5);
            return;
        }
        listener.onAudioRecordStarted();

        byte[] pcm = new byte[readSize];
        // room for the several AAC frames one encode call may drain
        byte[] encoded = new byte[4 * readSize];
        boolean wasPaused = false;
        while (recording) {
            int read = record.read(pcm, 0, pcm.length);
            if (read < 0) {
                listener.onAudioError(-8);
                break;
            }
            // The pause flag is sampled once per read, and the MP4 encoder is told only when it
            // changes.
            if (paused != wasPaused) {
                wasPaused = paused;
                if (mp4 && wasPaused) {
                    audioMediaCodec.PauseMediaCODECAudioEncoder();
                } else if (mp4) {
                    audioMediaCodec.ResumeMediaCODECAudioEncoder();
                }
            }
            // A read of 0 bytes carries nothing to encode.
            if (wasPaused || read == 0) {
                continue;
            }
            if (mp4) {
                lsAudioMediaCodec.EncodeMediaCODECAudioEncoder(channelCount, sampleRate,
                        read == pcm.length ? pcm : Arrays.copyOf(pcm, read), encoded);
            } else {
                lsMediaNative.AudioCapture(pcm, read);
            }
        }
        // Teardown order: the listener is told, the encoder is released, then finish releases the
        // microphone.
        listener.onAudioStopping();
        if (mp4) {
            audioMediaCodec.UnInitMediaCODECAudioEncoder();
        } else {
            lsMediaNative.SetReleaseAudio();
        }
        finish(record, 0);
    }

    /** Releases the microphone and reports the end; a non-zero code is reported as an error first. */
    private void finish(AudioRecord record, int code) {
        if (record != null) {
            // Stopped only while recording, so the early failure paths just release.
            if (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                record.stop();
            }
            record.release();
        }
        // Codes: -1 encoder init, -3 no buffer size, -4 recorder creation, -5 not recording, -7 no
        // permission. A read failure reports -8 from the loop, after which finish reports 0.
        if (code != 0) {
            listener.onAudioError(code);
        } else {
            listener.onAudioStopResult(code);
        }
        listener.onAudioStopped();
    }
}
