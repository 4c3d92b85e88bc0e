/*
 * Wraps an Android AAC MediaCodec encoder whose state is all static, so every instance shares one
 * encoder. InitMediaCODECAudioEncoder must run first. EncodeMediaCODECAudioEncoder then takes one
 * PCM chunk per call, feeds it in, drains the ready AAC packets into the caller's array and, in
 * MP4 mode, also into the muxer. getAudioEncodeBitrate reads and resets the counters built up by
 * encoding. UnInitMediaCODECAudioEncoder stops and releases the codec and, in MP4 mode, stops the
 * muxer.
 */
package com.netease.LSMediaRecord;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class lsAudioMediaCodec extends Thread{
	
	private static MediaMuxerWrapper mLSMediaMuxerWrapper;
	private static boolean mLSmediaCodecOn;
	private static MediaCodec mAudioMediaCodec;
    private static boolean mMediaCODECAudioEncoderOn;
    private static boolean mMuxerStarted;
    private static int mTrackIndex;
	private static boolean mUseFilter;
	private static int mOutputFormatType;
	/**
	 * Packet and bit counters added to by each drained output packet and zeroed by
	 * getAudioEncodeBitrate.
	 */
	private static int mEncodeFrameCount = 0;
	private static int mEncodeBitCount = 0;
	/**
	 * Fixed at 1, so the reported bitrate is simply the bits since the last read divided by 1024.
	 */
	private static int mAudioEncodeParaInterval = 1;
	/**
	 * Values for outputFormatType; only MP4 routes output through the muxer.
	 */
	public static final int FLV = 0;
	public static final int MP4 = 1;

	public lsAudioMediaCodec(){
	}
	
	/**
	 * Creates and starts the encoder; the muxer is only used when outputFormatType is MP4. Returns
	 * false when the device has no AAC encoder.
	 */
	public boolean InitMediaCODECAudioEncoder(int samplerate,int bitrate,int channels,MediaMuxerWrapper muxerWrapper,boolean mediaCodecOn,boolean useFilter,int outputFormatType){
		
		mLSMediaMuxerWrapper = muxerWrapper;
		mLSmediaCodecOn = mediaCodecOn;
		mUseFilter = useFilter;
		mOutputFormatType = outputFormatType;
    	mMediaCODECAudioEncoderOn = true;

    	try {
    		mAudioMediaCodec = MediaCodec.createEncoderByType("audio/mp4a-latm");
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		final MediaFormat audioFormat = MediaFormat.createAudioFormat("audio/mp4a-latm",samplerate,channels);
		audioFormat.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
		audioFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
		audioFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, samplerate);
		// Integer division, then rescaling: 64000 becomes 64 * 1024 = 65536, and 64500 also gives
		// 65536; any rate below 1000 yields 0.
		audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate / 1000 * 1024);
		audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
		mAudioMediaCodec.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mAudioMediaCodec.start();
		return true;
    }

	public void PauseMediaCODECAudioEncoder(){
		// In FLV mode, pause and resume do nothing.
		if(mOutputFormatType == MP4 && mLSMediaMuxerWrapper != null) {
			mLSMediaMuxerWrapper.pause();
		}
	}

    public void ResumeMediaCODECAudioEncoder(){
		if(mOutputFormatType == MP4 && mLSMediaMuxerWrapper != null) {
			mLSMediaMuxerWrapper.resume();
		}
	}

    /**
     * Clearing the flag ends encoding; the codec is stopped and released, so no encode call may
     * follow before the next init.
     */
    public void UnInitMediaCODECAudioEncoder(){
    	
    	mMediaCODECAudioEncoderOn = false;
		mAudioMediaCodec.stop();
		mAudioMediaCodec.release();
		if(mOutputFormatType == MP4 && mLSMediaMuxerWrapper != null) {
			mLSMediaMuxerWrapper.stop();
		}
    }

	public int getAudioEncodeBitrate() {
		// Example: 8000 bytes drained since the last call is 64000 bits, and 64000 / 1 / 1024 = 62
		// by integer division.
		int audioBitrate = mEncodeBitCount / mAudioEncodeParaInterval / 1024;
		mEncodeFrameCount = 0;
		mEncodeBitCount = 0;

		return audioBitrate;
	}

	public static int EncodeMediaCODECAudioEncoder(int in_channels,int samplerate,byte[] inputByte,byte[] outputByte){

    	int output_offset = 0;
    	ByteBuffer[] outputBuffers = mAudioMediaCodec.getOutputBuffers();
    	// When the encoder is off, the call returns 0 and queues nothing.
    	if (!mMediaCODECAudioEncoderOn) {return output_offset;}
		try {
			final ByteBuffer[] inputBuffers = mAudioMediaCodec.getInputBuffers();
			final ByteBuffer[] currentOutputBuffers = mAudioMediaCodec.getOutputBuffers();
			// A timeout of -1 blocks until the codec frees an input buffer.
			int priInputIndex = mAudioMediaCodec.dequeueInputBuffer(-1);
			if (priInputIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[priInputIndex];
				inputBuffer.clear();
				// If the chunk is larger than the input buffer, put throws; the catch below then
				// returns 0.
				inputBuffer.put(inputByte);
				// The presentation time is the capture time in microseconds.
				mAudioMediaCodec.queueInputBuffer(priInputIndex, 0, inputByte.length, System.nanoTime() / 1000, 0);
			}

			byte[] tmpOutputByte;
			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// Blocks until the codec produces something; an info code ends this call without
			// draining packets.
			int outputBufferIndex = mAudioMediaCodec.dequeueOutputBuffer(bufferInfo, -1);
			if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
				// no encoded output available yet
			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
				outputBuffers = mAudioMediaCodec.getOutputBuffers();
			} else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
				MediaFormat outputFormat = mAudioMediaCodec.getOutputFormat();
				if(mOutputFormatType == MP4 && mLSMediaMuxerWrapper != null) {
					// MP4 mode adds the track when the output format arrives, which comes before
					// any encoded packet, so mTrackIndex is set before writeSampleData uses it.
					mTrackIndex = mLSMediaMuxerWrapper.addTrack(outputFormat);
					mMuxerStarted = true;
					// If start does not report success, this thread waits in 100 ms steps until
					// the muxer says it is started, which stalls audio encoding in the meantime.
					if (!mLSMediaMuxerWrapper.start()) {
						// wait until the muxer has been started
						synchronized (mLSMediaMuxerWrapper) {
							while (!mLSMediaMuxerWrapper.isStarted()) {
								try {
									// The timed wait rechecks isStarted even if no notify ever
									// arrives.
									mLSMediaMuxerWrapper.wait(100);
								} catch (final InterruptedException e) {
								}
							}
						}
					}
				}

			} else {
				final ByteBuffer bb = outputBuffers[outputBufferIndex];

				// Drains every packet that is ready, waiting up to 400 microseconds for each
				// further one.
				while(outputBufferIndex >= 0){
					final ByteBuffer out_bb = currentOutputBuffers[outputBufferIndex];
					tmpOutputByte = new byte[bufferInfo.size];
                    out_bb.get(tmpOutputByte);

					// Empty packets go to the caller's array as zero bytes but are not written to
					// the muxer.
					if(mOutputFormatType == MP4 && bufferInfo.size != 0) {
						mLSMediaMuxerWrapper.writeSampleData(mTrackIndex, out_bb, bufferInfo);
					}

                	// outputByte must hold every packet drained in one call; if it overflows, the
                	// exception is caught and only the bytes copied so far are reported.
                	System.arraycopy(tmpOutputByte,0, outputByte, output_offset,tmpOutputByte.length);
                	output_offset += tmpOutputByte.length;

					mEncodeFrameCount++;
					mEncodeBitCount += tmpOutputByte.length * 8;
					mAudioMediaCodec.releaseOutputBuffer(outputBufferIndex, false);
					outputBufferIndex = mAudioMediaCodec.dequeueOutputBuffer(bufferInfo, 400);
				}
			}

		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
		// The number of bytes written into outputByte, or 0 when the encoder is off, no input was
		// taken or only an info code came back.
		return output_offset;
	}
}
