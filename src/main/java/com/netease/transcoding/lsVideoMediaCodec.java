/*
 * Wraps an Android hardware H.264 encoder and a colour-effect filter for raw YUV420 frames.
 * startEncoder picks the first AVC encoder offering planar or semi-planar YUV420, checks its
 * limits and starts it. EncodeMediaCODECVideoEncoder then feeds one planar frame per call,
 * interleaving chroma when the semi-planar format was picked, and copies ready output into the
 * caller's arrays. Separately, setupEffect stores the frame size and creates the effect object,
 * setEffectValues stages colour values, and YUVProcess rewrites frames in place after two warm-up
 * frames.
 */
package com.netease.transcoding;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;
import android.util.Range;

import com.netease.LSMediaRecord.lsLogUtil;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffectFactory;

import java.io.IOException;
import java.nio.ByteBuffer;

public class lsVideoMediaCodec extends Thread{
	/**
	 * Created and started by startEncoder, and set back to null if the capability check fails;
	 * EncodeMediaCODECVideoEncoder needs a successful start first.
	 */
	MediaCodec codec;
	/**
	 * Chunks written by the latest encode call; this is also the next free slot in the caller's
	 * sizes array.
	 */
	private int outputCount = 0;

    /**
     * Frame size for YUVProcess, set only by setupEffect; startEncoder's own width and height
     * parameters do not change these fields.
     */
    private int width;
    private int height;
    /**
     * Milliseconds at startEncoder, used as the base for presentation timestamps.
     */
    private long startTime;
    private int colorFormat;
    
	/**
	 * Expects input in I420 order (the Y plane, then all U, then all V), with width holding the
	 * whole frame length. For a 1280x720 frame, width is 1382400, so Y ends at 1382400 * 2 / 3 =
	 * 921600 and each chroma plane is 921600 / 4 = 230400 bytes. Encoded chunks are packed back to
	 * back into output, with their lengths in sizes, and the number of chunks is returned. Both
	 * arrays must be big enough for everything drained in one call.
	 */
	public int EncodeMediaCODECVideoEncoder(int width, int height, byte[] input, byte[] output, int[] sizes) {
        // width carries the full YUV420 frame length here
        byte[] yuv420sp = new byte[width];
     
		outputCount = 0;
		if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
			// Y
			int yIndex = 0;
			int uvIndex = yIndex + width * 2 / 3;

			// 数组拷贝
			System.arraycopy(input, 0, yuv420sp, 0, uvIndex);

			// u,v数据
			int index = yIndex + width * 2 / 3;
			// Semi-planar order alternates U and V after the Y plane: U sample i goes to offset 2i
			// and V sample i, read 230400 bytes further into input for 1280x720, goes to offset 2i
			// + 1.
			int chromaPlaneSize = index / 4;
			for (int i = 0; i < chromaPlaneSize; i++) {
				yuv420sp[1 + i * 2 + uvIndex] = input[index + chromaPlaneSize + i];
				yuv420sp[i * 2 + uvIndex] = input[index + i];
			}
		}
		
		try {
			ByteBuffer[] inputBuffers = codec.getInputBuffers();
			ByteBuffer[] outputBuffers = codec.getOutputBuffers();

			// 是在硬编码前面插入数据
			int inputBufferIndex = codec.dequeueInputBuffer(-1);
			// dequeueInputBuffer(-1) waits with no limit, so this call can block until the encoder
			// frees an input buffer.
			if (inputBufferIndex >= 0) {
				ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
				inputBuffer.clear();
				if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
					inputBuffer.put(yuv420sp);
				} else if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
					inputBuffer.put(input);
				}

				// Milliseconds since startEncoder times 1000 gives microseconds; a frame 40 ms
				// after start is stamped 40000.
				codec.queueInputBuffer(inputBufferIndex, 0, input.length, (System.currentTimeMillis() - startTime) * 1000 , 0);
			}

			MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
			// Output is polled with a 500 µs timeout, then 400 µs between chunks. Any negative
			// result ends the loop, and data not ready yet comes out on a later call.
			int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 500);

			int outTotalSize = 0;
			while (outputBufferIndex >= 0) {
				ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
				byte[] outData = new byte[bufferInfo.size];
				outputBuffer.get(outData);

				System.arraycopy(outData, 0, output, outTotalSize, outData.length);
				outTotalSize += outData.length;

				codec.releaseOutputBuffer(outputBufferIndex, false);
				outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, 400);
				
				// outData.length is used rather than bufferInfo.size because the dequeue above has
				// already refilled bufferInfo for the next chunk.
				sizes[outputCount] = outData.length;
				outputCount++;
			}
		} catch (Throwable t) {
			// Codec errors are only printed, and the count of chunks already copied is still
			// returned.
			t.printStackTrace();
		}
		return outputCount;
	}
	
	/**
	 * Pairs a device model with one SDK level; on a matching device, startEncoder refuses when the
	 * width is not a multiple of 16.
	 */
	private final class DeviceCodecQuirk
    {
        String model;
        int sdkInt;

        public DeviceCodecQuirk(String model, int sdkInt) {
            this.model = model;
            this.sdkInt = sdkInt;
        }
    }
    // MediaCODEC quirks list.....
    DeviceCodecQuirk[] encoderQuirks = {
        new DeviceCodecQuirk("M351", Build.VERSION_CODES.KITKAT),
        new DeviceCodecQuirk("vivo X7", Build.VERSION_CODES.LOLLIPOP_MR1),
        new DeviceCodecQuirk("MX5", Build.VERSION_CODES.LOLLIPOP),
    };

    // video effect
    VideoEffect videoEffect;
    private float defaultBrightness = 0.0F;
    private float defaultContrast = 1.0F;
    private float defaultSaturation = 1.0F;
    private float defaultHue = 0.0F;
    private float defaultSharpness = 0.0F;

    private float brightness = defaultBrightness;
    private float contrast = defaultContrast;
    private float saturation = defaultSaturation;
    private float hue = defaultHue;
    private float sharpness = defaultSharpness;

    private int skipFrames = 2; // skip the first few

    /**
     * Needs setupEffect first, so that videoEffect exists and width and height describe src. Only
     * frames of at most 1280 * 720 = 921600 pixels are filtered; a 1920x1080 frame (2073600
     * pixels) passes through untouched. A filtered frame goes through the effect to RGBA and back
     * to YUV420, and the result overwrites src. It always returns 0.
     */
    public int YUVProcess(int len, byte[] src)
    {
        if (width * height <= 1280 * 720)
        {

            byte[] srcRGBA = videoEffect.filterBufferToRGBA(VideoEffect.DataFormat.YUV420, src, width, height);
            VideoEffect.YUVData[] dstXYUV = videoEffect.TOYUV420(srcRGBA, VideoEffect.DataFormat.RGBA, width, height, 0, 0, width, height, false, true);

            // With skipFrames at 2, frames one and two are converted but not written back. On
            // frame two the counter hits 0 and the staged values reach the filter, and src is
            // overwritten from frame three on.
            if(skipFrames > 0) {
                skipFrames --;
                if(skipFrames == 0) {
                    videoEffect.setBrightness(brightness);
                    videoEffect.setContrast(contrast);
                    videoEffect.setSaturation(saturation);
                    videoEffect.setHue(hue);
                    videoEffect.setSharpen(sharpness);
                }
            } else {
                System.arraycopy(dstXYUV[0].data, 0, src, 0, dstXYUV[0].data.length);
            }
        }

        return 0;
    }

    /**
     * Only stages the values; they reach the filter when skipFrames drops to 0. A call made after
     * that point has no effect until setupEffect runs again, and setupEffect resets them to
     * defaults, so call this after it.
     */
    public final void setEffectValues(float brightness, float contrast, float saturation, float hue, float sharpness)
    {
        this.brightness = brightness;
        this.contrast = contrast;
        this.saturation = saturation;
        this.hue = hue;
        this.sharpness = sharpness;
    }

    public final void setupEffect(Context context, int width, int height)
    {
        this.width = width;
        this.height = height;
        brightness = defaultBrightness;
        contrast = defaultContrast;
        saturation = defaultSaturation;
        hue = defaultHue;
        sharpness = defaultSharpness;

        // effect values are applied once the first frames are skipped
        skipFrames = 2;
        final boolean useFilter = true;
        // The effect object is created once and reused, so later calls only update the size, the
        // values and the skip counter.
        if(videoEffect == null) {
            videoEffect = VideoEffectFactory.getVCloudEffect();
            videoEffect.init(context, true, false);
            lsLogUtil.instance().i("lsVideoMediaCodec", "initEffect useFilter: " + useFilter);
        }
    }

	/**
	 * Returns false when no encoder matches or a listed device has a width not divisible by 16. It
	 * also returns false if creation fails, or if from API 21 the size, bitrate or 25 fps fall
	 * outside the supported ranges. On true, codec is running.
	 */
	public final boolean startEncoder(int width, int height, int vbitrate) {
		startTime = System.currentTimeMillis();
		outputCount = 0;
        
        boolean found = false;
        String codecName = null;
        // Takes the first AVC encoder offering planar or semi-planar YUV420 and keeps that colour
        // format for EncodeMediaCODECVideoEncoder; that encoder is the one created below.
        for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
            String[] types = codecInfo.getSupportedTypes();
            for (String type : types) {
                if (TextUtils.equals(type, "video/avc")) {
                    if (codecInfo.isEncoder()) {
                        MediaCodecInfo.CodecCapabilities cap = codecInfo.getCapabilitiesForType("video/avc");
                        for(int j=0; j<cap.colorFormats.length; j++) {
                            // check camera buffer alignment for device
                            boolean shouldUseAlternativeCodec = false;
                            String deviceModel = android.os.Build.MODEL;
                            int deviceSdkVer = android.os.Build.VERSION.SDK_INT;

                            // Example: a listed model at its listed SDK level with width 540 (540
                            // % 16 = 12) returns false at once, while width 720 (720 % 16 = 0)
                            // goes on to the colour-format test.
                            for(DeviceCodecQuirk quirk: encoderQuirks) {
                                if(deviceModel.equals(quirk.model) && deviceSdkVer == quirk.sdkInt) {
                                    shouldUseAlternativeCodec = true;
                                }
                            }

                            if(shouldUseAlternativeCodec && width % 16 != 0) {
                                // listed device with unaligned width: no hardware encoder
                                return false;
                            } else {
                                // other conditions
                                if (cap.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar || cap.colorFormats[j] == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                                    colorFormat = cap.colorFormats[j];
                                    codecName = codecInfo.getName();
                                    found = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (found) break;
                }
            }
            if (found) break;
        }
        
        if (!found) {
            return false;
        }

        try {
			codec = MediaCodec.createByCodecName(codecName);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
        int frameRate = 25;
        // The range checks need API 21 VideoCapabilities and read the codec's first listed type;
        // older releases configure the codec without them.
        if (Build.VERSION.SDK_INT >= 21) {
        	//先检查该设备是否支持该编码;width：宽，height：高，bitrate：bit率，frate：帧率
            MediaCodecInfo codecInfo = codec.getCodecInfo();
            MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(codecInfo.getSupportedTypes()[0]);
            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();

            Range<Integer> widthRange = videoCapabilities.getSupportedWidths();
            Range<Integer> heightRange = videoCapabilities.getSupportedHeights();
            Range<Integer> bitRateRange = videoCapabilities.getBitrateRange();
            Range<Integer> frameRateRange = videoCapabilities.getSupportedFrameRates();
            if(!widthRange.contains(width) || !heightRange.contains(height) || !bitRateRange.contains(vbitrate) || !frameRateRange.contains(frameRate)) {
                // This frees the codec created just above, and setting the field to null stops it
                // pointing at a released codec.
                codec.release();
                codec = null;
                return false;
            }
        }
        
        MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, vbitrate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // One key frame per second, which at 25 fps means one in every 25 frames.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        
        return true;
	}

}
