/*
 * Binds to the native library liverecord, loaded once when this class is first used. A failed load
 * only logs a warning, so the class still loads and each native method throws UnsatisfiedLinkError
 * when called. lsLogUtil catches exactly that error to fall back to logcat.
 */
package com.netease.LSMediaRecord;

import android.util.Log;

public class lsMediaNative {
	static {
		try{
			System.loadLibrary("liverecord");
		}catch(Throwable e){
			Log.w("lsMediaNative","can not load libliverecord.so");
		}
	}

	public static native int  AudioCapture(byte[] data,int length);
	public static native int  AudioEncode();
	public static native int  AudioWriteFLV();
	public static native String getToken(String appKey, long timestamp, long nonce, int buzId);
	public static native int  changeLogLevel(int level);
	public static native int  GetStaticsData(int[] statics);
	public static native int  InitAll();
	public static native int  InitAudio(int samplingrate,int channels,int bitrate,int out_framesize,int channelLayOut,boolean useFilter);
	public static native int  InitOutMedia(int outputFileFormat,String outputFileName,int frameRate,int videoCodecTag);
	public static native int  InitVideo(int width, int height, int samplingrate, int bitrate, int gopSize,int iframeInter, int qmin ,boolean useFilter,boolean mirror,byte[] sps,int rotation,int targetWidth,int targetHeight,int cropMode,boolean mediaCodecOn,boolean enablePreProcess);
	public static native int  InitVideoPreprocess();
	public static native int  SetLogLevel(int logLevl,String logFileName);
	public static native int  SetReleaseAudio();
	public static native int  UnInitAll();
	public static native int  UnInitOutMedia(boolean muxerUninitOnly);
	public static native int  VideoCapture(byte[] filter_data, int filter_width,int filter_height, int width, int height,int last_rotation,int now_rotation,int last_cameraid, int now_cameraid,int light, boolean landscape);
	public static native int  VideoDataPacket(byte [] buffer,int length);
	public static native int  VideoEncode();
	public static native int  VideoWriteFLV();
	public static native int  writeLog(String str);
}
