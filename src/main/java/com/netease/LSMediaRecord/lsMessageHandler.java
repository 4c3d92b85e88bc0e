/*
 * A callback taking a code in what and an optional payload in arg. The codes are distinct
 * consecutive ints from -1 to 23, so each maps to one case in a switch.
 */
package com.netease.LSMediaRecord;

public interface lsMessageHandler {
	/**
	 * The only negative code; 0 is also a real code, so zero cannot mean "no message".
	 */
	public static final int MSG_INIT_RECORD_VERIFY_ERROR = -1;
	public static final int MSG_INIT_RECORD_OUTFILE_ERROR = 0;
	public static final int MSG_INIT_RECORD_VIDEO_ERROR = 1;
	public static final int MSG_INIT_RECORD_AUDIO_ERROR = 2;
	public static final int MSG_START_RECORD_ERROR = 3;
	public static final int MSG_STOP_RECORD_ERROR = 4;
	public static final int MSG_AUDIO_PROCESS_ERROR = 5;
	public static final int MSG_VIDEO_PROCESS_ERROR = 6;
	public static final int MSG_START_PREVIEW_ERROR = 7;
	public static final int MSG_AUDIO_RECORD_ERROR = 8;
	public static final int MSG_AUDIO_SAMPLE_RATE_NOT_SUPPORT_ERROR = 9;
	public static final int MSG_AUDIO_PARAMETER_NOT_SUPPORT_BY_HARDWARE_ERROR = 10;
	public static final int MSG_NEW_AUDIORECORD_INSTANCE_ERROR =  11;
	public static final int MSG_AUDIO_START_RECORDING_ERROR =  12;
	public static final int MSG_CAMERA_PREVIEW_SIZE_NOT_SUPPORT_ERROR = 13;
	public static final int MSG_START_PREVIEW_FINISHED =  14;
	public static final int MSG_START_RECORD_FINISHED =  15;
	public static final int MSG_STOP_RECORD_FINISHED =  16;
	public static final int MSG_STOP_VIDEO_CAPTURE_FINISHED = 17;
	public static final int MSG_STOP_AUDIO_CAPTURE_FINISHED = 18;
	public static final int MSG_SWITCH_CAMERA_FINISHED = 19;
	public static final int MSG_CAMERA_NOT_SUPPORT_FLASH = 20;
	public static final int MSG_GET_STATICS_INFO = 21;
	public static final int MSG_SET_CAMERA_ID_ERROR = 22;
	public static final int MSG_MIX_AUDIO_FINISHED = 23;
	/**
	 * The type of arg is not fixed here and depends on the code sent.
	 */
	void handleMessage(int what, Object arg);
}
