/*
 * Pushes one input frame per call through a static, shared MediaCodec. It drains every ready
 * output buffer into the caller's array and returns the number of bytes copied, or 0 on any
 * exception.
 */
package com.netease.LSMediaRecord;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class lsVideoMediaCodec extends Thread{
	private static MediaCodec codec;
	public lsVideoMediaCodec(){
	}

    public int EncodeMediaCODECVideoEncoder(int sps_len,int mediaCodecOn,byte[] inputByte,byte[] outputByte){

    	int output_offset = 0;
		try {
			final ByteBuffer[] inputBuffers = codec.getInputBuffers();
			final ByteBuffer[] outputBuffers = codec.getOutputBuffers();

	    	// Blocks until an input buffer is free.
	    	int priInputIndex = codec.dequeueInputBuffer(-1);
	    	if (priInputIndex >= 0) {
	    		ByteBuffer inputBuffer = inputBuffers[priInputIndex];
	    		inputBuffer.clear();
	    		inputBuffer.put(inputByte);
	    		// Every frame is queued with presentation time 0.
	    		codec.queueInputBuffer(priInputIndex, 0, inputByte.length, 0, 0);
	    	}

	    	byte[] tmpOutputByte;
	    	MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
	    	// Blocks for the first output; a negative info code skips the loop and yields 0 bytes.
	    	int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, -1);

			while (outputBufferIndex >= 0) {
				final ByteBuffer out_bb = outputBuffers[outputBufferIndex];
				tmpOutputByte = new byte[bufferInfo.size];
				out_bb.get(tmpOutputByte);

				System.arraycopy(tmpOutputByte,0, outputByte, output_offset,tmpOutputByte.length);
				output_offset += tmpOutputByte.length;

				codec.releaseOutputBuffer(outputBufferIndex, false);
				// Further buffers are awaited for up to 400 microseconds each before the drain
				// stops.
				outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 400);
			}
		}catch (Throwable t){
			t.printStackTrace();
		}
		return output_offset;
	}
}
