/*
 * Coordinates one capture-and-output session. It takes start, stop, error and activity callbacks
 * from the capture, encode and write threads, and it starts and stops the audio and video worker
 * threads. Every status report goes through a static CallbackHandler on its own HandlerThread,
 * which maps internal codes to lsMessageHandler messages. To stop, StopWaitTask waits until the
 * activity flags clear and posts code 3. The handler turns that into one UnInitOutMedia call, then
 * a restart or a full teardown. StatisticsTask runs on a Timer, fills statsBuffer and posts code
 * 37.
 */
package com.netease.LSMediaRecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;

import com.netease.LSMediaFilter.video.EncoderConfig;
import com.netease.LSMediaFilter.view.CameraSurfaceView;
import com.netease.LSMediaRecord.util.sys.AndroidDeviceUtil;

import java.util.Timer;
import java.util.TimerTask;

public final class RecordController implements RecordCallback,
		VideoCaptureListener, AudioCaptureListener, RecordEventListener,
		VideoEncodeListener, LoopListener {
	/**
	 * Shared by every instance: each constructor replaces it, and the teardown path of message 3
	 * sets it to null, after which postMessage drops messages.
	 */
	static CallbackHandler handler;
	/**
	 * Last frame count reported by onFrameProcessed; startVideo copies it into
	 * VideoCameraManager.frameCount so sending resumes from it, and a restart resets it to 0.
	 */
	static int videoStopCode = 0;
	/**
	 * Result code from the last onAudioStopResult; reset to 0 on restart.
	 */
	static int audioStopCode = 0;
	private static int instanceCount = 0;
	Context context;
	ApplicationInfo applicationInfo;
	boolean liveMode;
	private final int handlerMinValue = 23;
	private final int handlerMaxValue = 60;
	WindowManager windowManager;
	boolean useFilter;
	HandlerThread callbackThread;
	lsMessageHandler messageListener;
	AndroidDeviceUtil deviceUtil;
	BatteryReceiver batteryReceiver;
	IntentFilter batteryFilter;
	CameraSurfaceView cameraView;
	AudioRecorder audioRecorder;
	VideoCameraManager videoEncoder;
	lsAudioMediaCodec audioMediaCodec;
	MediaMuxerWrapper muxerWrapper;
	boolean outputOpened;
	int outputType;
	String outputUrl;
	int recordType;
	EncoderConfig encoderConfig;
	int videoWidth;
	int videoHeight;
	int previewWidth = 640;
	int previewHeight = 480;
	int videoBitRate;
	int videoFrameRate;
	int audioBitRate;
	int audioSampleRate;
	int audioFormat;
	int audioChannels;
	int audioBufferSize;
	boolean initialized;
	boolean started;
	AudioPlayer musicPlayer;
	boolean restartPending;
	/**
	 * While true, the start callbacks still post their finished message but do not call
	 * setStartSend; the restart path clears it.
	 */
	volatile boolean cameraPaused;
	boolean audioRecording;
	boolean videoLiveStarted;
	/**
	 * Holds 23 ints: slots 0-18 come from the native statistics, slots 18-20 are then overwritten
	 * with traffic deltas, 21 holds the battery percent and 22 keeps the writeFrameTime copied out
	 * of slot 18.
	 */
	int[] statsBuffer;
	boolean statsReady;
	int frameCounter;
	private int audioFrameCount;
	private int videoFrameCount;
	boolean audioMuted;
	private boolean flashOn;
	/**
	 * True until the first StatisticsTask run, which only records a traffic baseline; the restart
	 * path sets it again.
	 */
	boolean firstStats;
	/**
	 * Traffic counters from the previous statistics run, used to turn the cumulative TrafficStats
	 * totals into per-interval deltas.
	 */
	long lastUidRxBytes;
	long lastUidTxBytes;
	long lastTotalTxBytes;
	long uidTxDelta;
	long uidRxDelta;
	long totalTxDelta;
	private boolean staticsPaused;
	Statistics staticsData;
	Timer statsTimer;
	boolean statsTaskRunning;
	/**
	 * Statistics timer period in seconds, multiplied by 1000 for the Timer; the default of 1 gives
	 * one report per second.
	 */
	int statsIntervalSeconds;
	private int audioSendState;
	int captureWidth;
	int captureHeight;
	boolean sessionStarted;
	private boolean videoPreviewFlag;
	private boolean audioPrepared;
	/**
	 * Battery charge in percent, written by BatteryReceiver and copied into statsBuffer slot 21 on
	 * each statistics run.
	 */
	int batteryPercent;
	/**
	 * Set by onPreviewReady and cleared by onPreviewError; startVideo refuses record types 1 and 2
	 * while it is false.
	 */
	boolean videoPreviewing;
	/**
	 * Latches so each preview outcome reaches the listener at most once per controller.
	 */
	private boolean previewErrorReported;
	private boolean previewFinishReported;
	private AudioEncodeCallback audioEncodeCallback;
	private VideoEncodeCallback videoEncodeCallback;
	/**
	 * Last native write outcome for video and audio: 0 before the first write, 1 after success, 2
	 * after failure; only changes of state are logged.
	 */
	private int videoWriteState;
	private int audioWriteState;
	private int audioStopCount;
	/**
	 * Activity flags set and cleared by the worker callbacks; StopWaitTask waits until every one
	 * of them is false before letting the stop continue.
	 */
	private boolean audioWriteActive;
	private boolean audioEncodeActive;
	private boolean loopActive;
	/**
	 * Set by onAudioStopping and cleared by onAudioStopResult; volatile so the Timer thread
	 * running StopWaitTask sees each change.
	 */
	private volatile boolean audioStopping;
	private boolean encodeActive;
	private boolean videoStarting;
	private boolean audioStarting;
	/**
	 * Release flags consulted by message cases 1 to 3; UnInitOutMedia is called only when both are
	 * set and totalReleased is false.
	 */
	boolean videoReleased;
	boolean audioReleased;
	/**
	 * Set once the native output is released so repeated release or stop messages do nothing;
	 * cleared again only on restart.
	 */
	volatile boolean totalReleased;
	private VideoEncodeThread videoEncodeThread;
	private AudioEncodeThread audioEncodeThread;
	private AudioWriteThread audioWriteThread;
	private LoopThread videoWriteThread;
	protected boolean running;
	/**
	 * Each side sets its flag when it starts, and for recordType 2 the later of the two posts the
	 * start message; stopVideo and stopAudio clear them.
	 */
	private volatile boolean videoRecordStarted;
	private volatile boolean audioRecordStarted;
	boolean filterOn;
	int cameraId;
	int previewFrameRate;
	boolean batteryReceiverRegistered;
	boolean stopRequested;
	boolean videoRunning;
	boolean audioRunning;
	boolean backgroundAudioDisabled;

	/**
	 * The useFilter field is first cleared and only later set from the argument. Both assignments
	 * are needed for the final value to match the caller's.
	 */
	public RecordController(lsMessageHandler messageListener,
			WindowManager windowManager, Context context, boolean useFilter,
			boolean liveMode) {

		// Worker activity flags start cleared, so a stop issued before any worker runs does not
		// wait in StopWaitTask.
		this.audioWriteActive = false;
		this.audioEncodeActive = false;
		this.loopActive = false;
		this.audioStopping = false;
		this.encodeActive = false;
		this.videoStarting = false;
		this.audioStarting = false;

		this.videoReleased = false;
		this.audioReleased = false;
		this.totalReleased = false;
		this.cameraPaused = false;
		this.audioRecording = false;
		this.videoLiveStarted = false;

		this.statsReady = true;


		this.restartPending = false;

		this.audioMuted = false;
		this.flashOn = false;

		this.outputOpened = false;

		this.videoRecordStarted = false;
		this.audioRecordStarted = false;

		// firstStats makes the first statistics run record a baseline instead of a delta.
		this.firstStats = true;
		this.lastUidRxBytes = 0L;
		this.lastUidTxBytes = 0L;
		this.lastTotalTxBytes = 0L;
		this.staticsPaused = false;

		this.statsTaskRunning = false;
		this.statsIntervalSeconds = 1;

		this.sessionStarted = false;
		this.videoPreviewFlag = false;
		this.audioPrepared = false;
		this.batteryPercent = 0;
		this.videoPreviewing = false;

		this.previewErrorReported = false;
		this.previewFinishReported = false;
		this.useFilter = false;


		this.frameCounter = 0;
		this.audioFrameCount = 0;
		this.videoFrameCount = 0;

		this.videoWriteState = 0;
		this.audioWriteState = 0;

		this.audioStopCount = 0;
		this.audioSendState = 0;
		this.filterOn = false;
		this.windowManager = windowManager;
		// The application uid from this info is what StatisticsTask passes to TrafficStats.
		this.applicationInfo = context.getApplicationInfo();
		this.messageListener = messageListener;
		this.context = context;
		this.deviceUtil = new AndroidDeviceUtil(this.context);
		// CallbackHandler runs on this thread's looper, so the controller may be built on any
		// thread and the listener is called on this thread.
		this.callbackThread = new HandlerThread("Native_callback_thread",
				Process.THREAD_PRIORITY_BACKGROUND);
		this.callbackThread.start();
		// Assigning the static handler here redirects postMessage calls from every instance to
		// this controller's callback thread.
		handler = new CallbackHandler(this.callbackThread.getLooper());
		this.useFilter = useFilter;
		this.liveMode = liveMode;
		this.previewErrorReported = false;
		this.previewFinishReported = false;

	}

	/**
	 * Messages queue on the callback thread's looper and are handled there in order; when handler
	 * is null, after teardown or before any controller exists, the message is dropped silently.
	 */
	static void postMessage(int what, Object object) {
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(what, object));
		}
	}

	@Override
	public final void onAudioStopping() {
		// Set here and cleared in onAudioStopResult; StopWaitTask keeps waiting while it is true.
		this.audioStopping = true;

	}

	@Override
	public final void onAudioError(int audioError) {
		// Maps negative audio error codes to internal message codes; -6 and any unlisted code are
		// ignored. Example: -7 becomes code 41, which the handler forwards as
		// MSG_AUDIO_RECORD_ERROR.
		switch (audioError) {
		case -1:
			postMessage(6, "InitRecord Audio Error");
			break;
		case -2:
			postMessage(24, "Audio sampleRate not support");
			break;
		case -3:
			postMessage(25, "Audio parameters are not supported by the hardware");
			break;
		case -4:
			postMessage(26, "Audio new AudioRecord Instance failed");
			break;
		case -5:
			postMessage(27, "Audio startRecording failed");
			break;
		case -7:
			postMessage(41, "Audio startRecord permission denied");
			break;
		case -8:
			postMessage(9, "AudioProcess Error");
			break;

		default:
			break;
		}
	}

	public final void setVideoParams(int width, int height, int bitRate,
			int frameRate, boolean hardwareEncode) {
		// Does nothing until videoEncoder exists. Width and height are static on
		// VideoCameraManager, so they apply to every instance.
		if (this.videoEncoder != null) {
			VideoCameraManager.encodeWidth = width;
			VideoCameraManager.encodeHeight = height;
			this.videoEncoder.bitrate = bitRate;
			this.videoEncoder.targetFrameRate = frameRate;
			this.videoEncoder.hardwareEncode = hardwareEncode;
			// The shared buffer is 4 x width x height bytes, e.g. 1280x720 gives 4 x 921,600 =
			// 3,686,400, and it is reallocated on every call.
			VideoCameraManager.sharedBuffer = new byte[4
					* (VideoCameraManager.encodeWidth * VideoCameraManager.encodeHeight)];
		}
	}

	@Override
	public final void onAudioStarted() {
		// Cleared in onAudioStopped; while true, StopWaitTask keeps waiting.
		this.audioStarting = true;
	}

	@Override
	public final void onAudioStopResult(int code) {
		audioStopCode = code;
		postMessage(31, "Stop Audio Capture Finished");
		// Clearing audioStopping last lets StopWaitTask proceed only after the stop result has
		// been posted.
		this.audioStopping = false;
	}

	@Override
	public final void onAudioStopped() {
		this.audioStarting = false;
	}

	@Override
	public final void onFrameProcessed(int frameCount) {
		// The reported count is kept in videoStopCode so the next startVideo resumes
		// VideoCameraManager.frameCount from it; clearing videoStarting releases StopWaitTask.
		videoStopCode = frameCount;
		this.videoStarting = false;

	}

	/**
	 * For recordType 2, "Start Record Finished" is posted only after both this callback and
	 * onVideoRecordStarted have fired. Whichever arrives second posts it and enables sending.
	 */
	@Override
	public final void onAudioRecordStarted() {
		this.audioRecordStarted = true;
		// Audio-only sessions report the start at once, with no video sending to enable.
		if (this.recordType == 0) {
			postMessage(21, "Start Record Finished");
		} else if (this.recordType == 2 && this.videoRecordStarted) {
			postMessage(21, "Start Record Finished");
			try {
				// Sending is not started while the camera is paused; any exception from the camera
				// view, including a missing view, is caught so the already posted message stands.
				if (!this.cameraPaused) {
					this.cameraView.setStartSend();
				}
			} catch (Exception e) {
			}
		}

	}

	@Override
	public final void onVideoError(int code) {
		// Maps negative video error codes to internal codes; unlisted codes are ignored. Example:
		// -10 becomes 20, forwarded as MSG_CAMERA_PREVIEW_SIZE_NOT_SUPPORT_ERROR.
		switch (code) {
		case -5:
			postMessage(5, "InitRecord Video Error");
			break;
		case -6:
			postMessage(7, "StartRecord Error");
			break;
		case -7:
			postMessage(17, "WaterMark Init Error");
			break;
		case -8:
			postMessage(18, "WaterMark Pic Out Of Video Error");
			break;
		case -9:
			postMessage(19, "WaterMark Para Illegal Error");
			break;
		case -10:
			postMessage(20, "Camera Preview Size Not Support");
			break;
		case -11:
			postMessage(42, "Set Camera ID Error");
			break;
		case -1:
			postMessage(10, "VideoProcess Error");
			break;

		default:
			break;
		}

	}

	@Override
	public final void onAudioWriteStart() {
		this.audioWriteActive = true;
	}

	@Override
	public final void onCameraSwitched(int cameraId) {
		// The camera id is boxed into the message object and handed on to the listener unchanged.
		postMessage(15, cameraId);
	}

	@Override
	public final void onAudioWriteStop() {
		this.audioWriteActive = false;

	}

	@Override
	public final void onAudioEncodeStart() {
		this.audioEncodeActive = true;
	}

	@Override
	public final void onAudioEncodeStop() {
		this.audioEncodeActive = false;
	}

	@Override
	public final void writeAudioFrame() {
		// Called repeatedly to write one audio packet. Only transitions are logged: results 0, 0,
		// -3, -3, 0 log success, failure, success. An error is posted only when entering failure
		// with result -1, and handler case 9 reports it at most once.
		int result = lsMediaNative.AudioWriteFLV();
		if (result == 0) {
			if (this.audioWriteState != 1) {
				lsLogUtil.instance().i("lsMediaCapturePara", "lsMediaNative.audioWriteFLV  success");
				this.audioWriteState = 1;
			}
		} else if (this.audioWriteState != 2) {
			lsLogUtil.instance().e("lsMediaCapturePara", "lsMediaNative.audioWriteFLV  failed code: " + result);
			this.audioWriteState = 2;
			if (result == -1) {
				postMessage(9, "AudioWriteFLV Error");
			}
		}
	}

	final boolean startVideo() {
		boolean isStartVideoOK = false;
		lsLogUtil.instance().i("lsMediaCapturePara", "startVideoLiveStream");
		// Because && binds tighter than ||, record types 1 and 2 need a running preview, while any
		// other type passes regardless.
		if (this.recordType != 2 && this.recordType != 1
				|| this.videoPreviewing) {
			this.videoLiveStarted = true;
			this.videoPreviewFlag = true;
			if (this.videoEncoder != null) {
				this.videoEncoder.setVideoCallback(this.videoEncodeCallback);
				// 硬编或非UseFilter,直接设为true开始发送
				if (this.videoEncoder.hardwareEncode || !this.videoEncoder.useFilter) {
					VideoCameraManager.frameCount = videoStopCode;
					this.videoEncoder.sendingEnabled = true;
				} else if (this.videoEncoder.extraData == null) {
					this.videoEncoder.resetInitParams();
				}
				// A separate encode thread is used only outside live mode, and the write loop
				// thread only for outputType 0; existing threads are reused.
				if (!this.liveMode && this.videoEncodeThread == null) {
					lsLogUtil.instance().i("lsMediaCapturePara", "start VideoEncodeThread");
					this.videoEncodeThread = new VideoEncodeThread(this);
					this.videoEncodeThread.running = true;
					this.videoEncodeThread.start();
				}
				if (this.outputType == 0 && this.videoWriteThread == null) {
					lsLogUtil.instance().i("lsMediaCapturePara", "start VideoWriteFLVThread");
					this.videoWriteThread = new LoopThread(this);
					this.videoWriteThread.running = true;
					this.videoWriteThread.start();
				}
				// In live mode the start is reported directly here by calling
				// onVideoRecordStarted, after ensuring the camera preview runs.
				if (this.liveMode) {
					if (!this.videoEncoder.previewStarted) {
						this.videoEncoder.startCameraPreview(true);
					}
					this.videoLiveStarted = true;
					this.onVideoRecordStarted();
					VideoCameraManager
							.initVideoPreprocess();
				}
				// Returns false only when the preview is not running for types 1 and 2, which is
				// only logged, or when videoEncoder is null, which posts code 7.
				isStartVideoOK = true;
			} else {
				postMessage(7, "StartRecord Error");
			}
		} else {
			lsLogUtil
					.instance()
					.e("lsMediaCapturePara",
							"camera not opened so cancel startVideoLiveStream");
		}

		return isStartVideoOK;
	}

	final void stopVideo() {
		lsLogUtil.instance().i("lsMediaCapturePara", "stopVideoLiveStream");
		this.videoEncodeCallback = null;
		this.videoFrameCount = 0;
		// Stopping video also stops and releases any background music player.
		this.stopMusic();
		if (this.outputType == 0 && this.videoWriteThread != null) {
			lsLogUtil.instance().i("lsMediaCapturePara", "stop VideoWriteFLVThread");
			this.videoWriteThread.running = false;
			// Each worker join waits at most 2 seconds; the reference is dropped even if the
			// thread has not ended, so a later start creates a new one.
			try {
				this.videoWriteThread.join(2000L, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			this.videoWriteThread = null;
		}

		if (!this.liveMode && this.videoEncodeThread != null) {
			lsLogUtil.instance().i("lsMediaCapturePara", "stop VideoEncodeThread");
			this.videoEncodeThread.running = false;
			try {
				this.videoEncodeThread.join(2000L, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			this.videoEncodeThread = null;
		}

		// Clearing videoRecordStarted makes recordType 2 wait for video again on the next start.
		this.videoRecordStarted = false;
		if (this.videoLiveStarted) {
			this.videoLiveStarted = false;
		}

		if (this.videoEncoder != null) {
			this.videoEncoder.setVideoCallback(null);
		}

		// In live mode, sending through the camera view is stopped as well.
		if (this.liveMode) {
			this.cameraView.setStopSend();
		}
	}

	final boolean startAudio() {
		boolean isStartAudioOK = true;
		lsLogUtil.instance().i("lsMediaCapturePara", "startAudioLiveStream");
		// A second start while a recorder exists is refused with code 7 and returns false.
		if (this.audioRecorder == null) {
			this.audioPrepared = true;
			this.audioRecorder = new AudioRecorder(this);
			// An lsAudioMediaCodec is created only for live sessions with outputType 1; otherwise
			// the recorder gets whatever audioMediaCodec already holds.
			if (this.liveMode && this.outputType == 1) {
				this.audioMediaCodec = new lsAudioMediaCodec();
			}

			// All settings are copied onto the recorder before start() is called.
			this.audioRecorder.setEncodeCallback(this.audioEncodeCallback);
			this.audioRecorder.sampleRate = this.audioSampleRate;
			this.audioRecorder.channels = this.audioChannels;
			this.audioRecorder.bitRate = this.audioBitRate;
			this.audioRecorder.format = this.audioFormat;
			this.audioRecorder.bufferSize = this.audioBufferSize;
			this.audioRecorder.muxerWrapper = this.muxerWrapper;
			this.audioRecorder.liveMode = this.liveMode;
			this.audioRecorder.useFilter = this.useFilter;
			this.audioRecorder.outputType = this.outputType;
			this.audioRecorder.audioMediaCodec = this.audioMediaCodec;
			// outputType 0 forces the recorder out of live mode even when the controller is live.
			if (this.audioRecorder.outputType == 0) {
				this.audioRecorder.liveMode = false;
			}
			this.audioRecorder.setRecording(true);
			this.audioRecorder.start();
			this.audioRecording = true;
			// The encode thread runs for every output type, the write thread only for outputType
			// 0.
			if (this.audioEncodeThread == null) {
				lsLogUtil.instance().i("lsMediaCapturePara", "start AudioEncodeThread");
				this.audioEncodeThread = new AudioEncodeThread(this);
				this.audioEncodeThread.running = true;
				this.audioEncodeThread.start();
			}

			if (this.outputType == 0 && this.audioWriteThread == null) {
				lsLogUtil.instance().i("lsMediaCapturePara", "start AudioWriteFLVThread");
				this.audioWriteThread = new AudioWriteThread(this);
				this.audioWriteThread.running = true;
				this.audioWriteThread.start();
			}
		} else {
			lsLogUtil
					.instance()
					.e("lsMediaCapturePara",
							"AudioRecorder is exist so error to startAudioLiveStream");
			postMessage(7, "StartRecord Error");
			isStartAudioOK = false;
		}

		return isStartAudioOK;
	}

	final void stopAudio() {
		lsLogUtil.instance().i("lsMediaCapturePara", "stopAudioLiveStream");
		this.audioEncodeCallback = null;
		// audioRecordStarted is cleared so recordType 2 waits for audio again on the next start.
		this.audioStopCount = 0;
		this.audioRecordStarted = false;
		// Shutdown runs write thread, encode thread, then recorder, each with a join bounded at 2
		// seconds.
		if (this.outputType == 0 && this.audioWriteThread != null) {
			lsLogUtil.instance().i("lsMediaCapturePara", "stop AudioWriteFLVThread");
			this.audioWriteThread.running = false;
			try {
				this.audioWriteThread.join(2000L, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			this.audioWriteThread = null;
		}

		if (this.audioEncodeThread != null) {
			lsLogUtil.instance().i("lsMediaCapturePara", "stop AudioEncodeThread");
			this.audioEncodeThread.running = false;
			try {
				this.audioEncodeThread.join(2000L, 0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			this.audioEncodeThread = null;
		}

		// The recorder is stopped only if startAudio marked it recording; its callback is detached
		// and stopping is set before waiting for it.
		if (this.audioRecorder != null && this.audioRecording) {
			lsLogUtil.instance().i("lsMediaCapturePara", "stop AudioRecorder");
			this.audioRecorder.setEncodeCallback(null);
			this.audioRecorder.setRecording(false);
			this.audioRecorder.stopping = true;
			try {
				this.audioRecorder.join(2000L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			this.audioRecorder = null;
			this.audioRecording = false;
		}

	}

	/**
	 * Returns true whenever a player was present. Whatever player there is, preparing, playing,
	 * looping or paused, is stopped and released.
	 */
	public final boolean stopMusic() {
		boolean stopMusicOK = false;
		if (this.musicPlayer != null) {
			AudioPlayer player = this.musicPlayer;
			if (player.player != null) {
				// stop() runs only while playing, but release() runs in every case.
				if (player.player.isPlaying()) {
					player.player.stop();
				}
				player.player.release();
				player.completionListener = null;
				player.player = null;
			}
			stopMusicOK = true;
			this.musicPlayer = null;
		}

		return stopMusicOK;
	}

	public final void releaseVideoEncoder() {
		if (this.videoEncoder != null) {
			// Preview is stopped before the camera is released; running is cleared even when there
			// is no encoder.
			this.videoEncoder.stopCameraPreview();
			this.videoEncoder.releaseCamera();
		}

		this.running = false;
	}

	@Override
	public final void onFrameProcessStart() {
		// Marks frame processing in progress until onFrameProcessed; StopWaitTask waits on it.
		this.videoStarting = true;
	}

	@Override
	public final void onFlashNotSupported() {
		postMessage(36, "Camera Not Support Flash");
	}

	/**
	 * Preview-ready is reported to the listener at most once per controller. onPreviewError handles
	 * preview errors the same way.
	 */
	@Override
	public final void onPreviewReady() {
		this.videoPreviewing = true;
		if (!this.previewFinishReported) {
			postMessage(14, "Video Preview Finished");
			this.previewFinishReported = true;
		}
	}

	@Override
	public final void onPreviewError() {
		this.videoPreviewing = false;
		if (!this.previewErrorReported) {
			postMessage(40, "Video Preview Error");
			this.previewErrorReported = true;
		}
	}

	@Override
	public final void onTick() {
		// Same transition-only logging as writeAudioFrame, for video: only a -1 that moves the
		// state into failure posts code 10, and handler case 10 reports once.
		int result = lsMediaNative.VideoWriteFLV();
		if (result == 0) {
			if (this.videoWriteState != 1) {
				lsLogUtil.instance().i("lsMediaCapturePara", "lsMediaNative.VideoWriteFLV  success");
				this.videoWriteState = 1;
			}
		} else if (this.videoWriteState != 2) {
			lsLogUtil.instance()
					.e("lsMediaCapturePara",
							"lsMediaNative.VideoWriteFLV  failed code: "
									+ result);
			this.videoWriteState = 2;
			if (result == -1) {
				if (handler != null) {
					handler.sendMessage(handler.obtainMessage(10,
							"VideoWriteFLV Error"));
				}
			}
		}
	}

	/**
	 * Marks video as started. For recordType 2 it waits for the audio side, mirroring
	 * onAudioRecordStarted.
	 */
	@Override
	public final void onVideoRecordStarted() {
		this.videoRecordStarted = true;
		// Video-only sessions report the start and begin sending at once.
		if (this.recordType == 1) {
			postMessage(21, "Start record Finished");
			try {
				if (!this.cameraPaused) {
					this.cameraView.setStartSend();
				}
			} catch (Exception e) {
			}
		} else if (this.recordType == 2 && this.audioRecordStarted) {
			try {
				if (!this.cameraPaused) {
					this.cameraView.setStartSend();
				}
			} catch (Exception e) {
			}

			postMessage(21, "Start record Finished");
		}

	}

	@Override
	public final void onEncodeStart() {
		this.encodeActive = true;
	}

	@Override
	public final void onEncodeStop() {
		this.encodeActive = false;
	}

	@Override
	public final void onLoopStart() {
		// loopActive, like encodeActive, is one of the flags StopWaitTask waits on.
		this.loopActive = true;
	}

	@Override
	public final void onLoopStop() {
		this.loopActive = false;
	}

	/**
	 * Runs on the callback thread, turning internal codes into listener calls. The two report
	 * flags belong to this handler, so each process error kind reaches the listener at most once
	 * per handler.
	 */
	final class CallbackHandler extends Handler {
		private boolean reportAudioError = true;
		private boolean reportVideoError = true;

		public CallbackHandler(Looper looper) {
			super(looper);
		}


		@Override
		public final void handleMessage(Message message) {
			switch (message.what) {
			// Cases 1 and 2 release the native output only when both release flags are set and it
			// is not yet released; they clear the flags, call UnInitOutMedia with restartPending,
			// set totalReleased so later requests are ignored, and post 3 on success or 8 on
			// failure.
			case 1: {
				lsLogUtil.instance().i("lsMediaCapturePara",
						"handleMessage......case RELEASE_VIDEO.");
				if (!RecordController.this.videoReleased
						|| !RecordController.this.audioReleased
						|| RecordController.this.totalReleased) {
					break;
				}

				lsLogUtil
						.instance()
						.i("lsMediaCapturePara",
								"releaseMedia  mVideoRelease: "
										+ RecordController.this.videoReleased
										+ " mAudioRelease: "
										+ RecordController.this.audioReleased);
				if (!RecordController.this.videoReleased
						|| !RecordController.this.audioReleased) {
					break;
				}

				RecordController.this.videoReleased = false;
				RecordController.this.audioReleased = false;
				lsLogUtil.instance().i("lsMediaCapturePara",
						"releaseMedia call lsMediaNative.UnInitOutMedia()");
				int result = lsMediaNative
						.UnInitOutMedia(RecordController.this.restartPending);
				RecordController.this.totalReleased = true;
				if (result != 0) {
					RecordController.postMessage(8, "stop Record errorr");
					break;
				}

				RecordController.postMessage(3, "stop Record finished");
				break;
			}
			case 2: {
				lsLogUtil.instance().i("lsMediaCapturePara",
						"handleMessage......case RELEASE_ADUIO.");
				if (!RecordController.this.videoReleased
						|| !RecordController.this.audioReleased
						|| RecordController.this.totalReleased) {
					break;
				}

				lsLogUtil
						.instance()
						.i("lsMediaCapturePara",
								"releaseMedia  mVideoRelease: "
										+ RecordController.this.videoReleased
										+ " mAudioRelease: "
										+ RecordController.this.audioReleased);
				if (!RecordController.this.videoReleased
						|| !RecordController.this.audioReleased) {
					break;
				}

				RecordController.this.videoReleased = false;
				RecordController.this.audioReleased = false;
				lsLogUtil.instance().i("lsMediaCapturePara",
						"releaseMedia call lsMediaNative.UnInitOutMedia()");
				int result = lsMediaNative
						.UnInitOutMedia(RecordController.this.restartPending);
				RecordController.this.totalReleased = true;
				if (result != 0) {
					RecordController.postMessage(8, "stop Record errorr");
					break;
				}

				RecordController.postMessage(3, "stop Record finished");
				break;
			}
			// Code 3 arrives twice per stop. The first arrival, with totalReleased false, forces
			// both release flags, releases the output once and re-posts 3. The second, with
			// totalReleased true, does the listener work: restart, notify only, or full teardown.
			case 3: {
				lsLogUtil
						.instance()
						.i("lsMediaCapturePara",
								"handleMessage......case STOP_RECORD_FINISHED. mTotalRelease: "
										+ RecordController.this.totalReleased);
				if (!RecordController.this.totalReleased) {
					RecordController.this.videoReleased = true;
					RecordController.this.audioReleased = true;
					lsLogUtil
							.instance()
							.i("lsMediaCapturePara",
									"releaseMedia  mVideoRelease: "
											+ RecordController.this.videoReleased
											+ " mAudioRelease: "
											+ RecordController.this.audioReleased);
					if (!RecordController.this.videoReleased
							|| !RecordController.this.audioReleased) {
						break;
					}

					RecordController.this.videoReleased = false;
					RecordController.this.audioReleased = false;
					lsLogUtil.instance().i("lsMediaCapturePara",
							"releaseMedia call lsMediaNative.UnInitOutMedia()");
					int result = lsMediaNative
							.UnInitOutMedia(RecordController.this.restartPending);
					RecordController.this.totalReleased = true;
					if (result != 0) {
						RecordController
								.postMessage(8, "stop Record errorr");
						break;
					}

					RecordController.postMessage(3, "stop Record finished");
					break;
				}

				// After teardown the listener is null, so any further code 3 stops here.
				if (RecordController.this.messageListener == null) {
					break;
				}

				// Restart: the listener hears the stop first, then the native output is reopened
				// with the stored URL and settings and the streams for recordType are started
				// again.
				if (RecordController.this.restartPending) {

					RecordController.this.messageListener.handleMessage(lsMessageHandler.MSG_STOP_RECORD_FINISHED,
							null);

					// Counters and the traffic baseline are reset so the new session starts from
					// zero.
					RecordController.this.totalReleased = false;
					RecordController.videoStopCode = 0;
					RecordController.audioStopCode = 0;
					RecordController.this.firstStats = true;
					RecordController.this
							.setVideoParams(
									RecordController.this.videoWidth,
									RecordController.this.videoHeight,
									RecordController.this.videoBitRate,
									RecordController.this.videoFrameRate,
									RecordController.this.liveMode);
					RecordController.this.sessionStarted = true;
					int initResult = lsMediaNative.InitOutMedia(
							RecordController.this.outputType,
							RecordController.this.outputUrl,
							RecordController.this.recordType,
							0);
					// Init results: -2 gives code 16, -1 gives code 4, 0 marks the output opened,
					// and any other value gives code 5.
					if (initResult == -2) {
						RecordController.postMessage(16,
								"URL Not Authenticated");
					} else if (initResult == -1) {
						RecordController.postMessage(4,
								"InitRecord Outfile Error");
					} else {
						if (initResult == 0) {
							RecordController.this.outputOpened = true;
						}

						if (initResult != 0) {
							RecordController.postMessage(5,
									"InitRecord Video Error");
						}
					}

					RecordController.this.cameraPaused = false;
					// Streams start only when the output is open: type 1 video, type 0 audio, type
					// 2 both with video first.
					if (RecordController.this.recordType == 1
							&& RecordController.this.outputOpened) {
						RecordController.this.startVideo();
					} else if (RecordController.this.recordType == 0
							&& RecordController.this.outputOpened) {
						RecordController.this.startAudio();
					} else if (RecordController.this.recordType == 2
							&& RecordController.this.outputOpened) {
						RecordController.this.startVideo();
						RecordController.this.startAudio();
					}

					// A fresh 23-slot buffer and Timer are made; the first statistics run comes
					// after 1000 ms, then every statsIntervalSeconds x 1000 ms, e.g. 1000 ms at
					// the default of 1.
					RecordController.this.statsBuffer = new int[23];
					Timer statsTimer = new Timer();
					statsTimer
							.schedule(
									RecordController.this.new StatisticsTask(
											statsTimer),
									1000L,
									(long) (RecordController.this.statsIntervalSeconds * 1000));
					RecordController.this.statsTaskRunning = true;
					lsLogUtil.instance().i("lsMediaCapturePara",
							"start statics task");
					// restartPending is cleared last, after it has been passed to UnInitOutMedia
					// and the restart is done.
					RecordController.this.restartPending = false;
					break;
				}

				// Neither initialized nor started: there is nothing to tear down, so only the
				// listener is told.
				if (!RecordController.this.initialized
						&& !RecordController.this.started) {

					RecordController.this.messageListener.handleMessage(lsMessageHandler.MSG_STOP_RECORD_FINISHED,
							null);
					break;
				}

				// Full teardown happens only when not started; with started still true this second
				// arrival does nothing more.
				if (!RecordController.this.started) {
					// Clearing the static handler after removing pending messages makes all later
					// postMessage calls no-ops.
					if (RecordController.handler != null) {
						RecordController.handler.removeCallbacksAndMessages(null);
						RecordController.handler = null;
					}

					if (!RecordController.this.callbackThread.isInterrupted()) {
						try {
							RecordController.this.callbackThread.quit();
							RecordController.this.callbackThread
									.join(2000L);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Native and log state are uninitialized only if initialization had happened.
					if (RecordController.this.initialized) {
						lsLogUtil.instance().i(
								"lsMediaCapturePara",
								"call lsMediaNative.UnInitAll()");
						lsMediaNative.UnInitAll();
						lsLogUtil.instance().unInit();
					}


					// The listener is told before its reference and the context are dropped.
					RecordController.this.messageListener.handleMessage(lsMessageHandler.MSG_STOP_RECORD_FINISHED,
							null);
					RecordController.this.messageListener = null;
					RecordController.this.context = null;
				}
				break;
			}
			case 4: {
				lsLogUtil.instance().e("lsMediaCapturePara",
						"handleMessage......case INITRECORD_OUTFILE_ERROR.");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_INIT_RECORD_OUTFILE_ERROR, null);
				break;
			}
			case 5: {
				lsLogUtil.instance().e("lsMediaCapturePara",
						"handleMessage......case INITRECORD_VIDEO_ERROR.");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_INIT_RECORD_VIDEO_ERROR, null);
				break;
			}
			case 6: {
				lsLogUtil.instance().e("lsMediaCapturePara",
						"handleMessage......case INITRECORD_AUDIO_ERROR.");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_INIT_RECORD_AUDIO_ERROR, null);
				break;
			}
			case 7: {
				lsLogUtil.instance().e("lsMediaCapturePara",
						"handleMessage......case STARTRECORD_ERROR.");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_START_RECORD_ERROR, null);
				break;
			}
			case 8: {
				lsLogUtil.instance().e("lsMediaCapturePara",
						"handleMessage......case STOPRECORD_ERROR.");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_STOP_RECORD_ERROR, null);
				break;
			}
			case 9: {
				// Audio process errors reach the listener once per handler; later ones are dropped
				// without logging.
				if (!this.reportAudioError) {
					break;
				}

				lsLogUtil.instance().e("lsMediaCapturePara",
						"handleMessage......case AUDIOPROCESS_ERROR.");
				if (RecordController.this.messageListener != null) {
					RecordController.this.messageListener.handleMessage(
							lsMessageHandler.MSG_AUDIO_PROCESS_ERROR, null);
				}

				// The allowance is used up even when no listener was present to receive the
				// report.
				this.reportAudioError = false;
				break;
			}
			case 10: {
				if (!this.reportVideoError) {
					break;
				}

				lsLogUtil.instance().e("lsMediaCapturePara",
						"handleMessage......case VIDEOPROCESS_ERROR.");
				if (RecordController.this.messageListener != null) {
					RecordController.this.messageListener.handleMessage(
							lsMessageHandler.MSG_VIDEO_PROCESS_ERROR, null);
				}

				this.reportVideoError = false;
				break;
			}
			case 14:
				lsLogUtil.instance().i("lsMediaCapturePara",
						"handleMessage......case VIDEO_PREVIEW_FINISHED.");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_START_PREVIEW_FINISHED, null);
				break;
			// message.obj is the camera id posted by onCameraSwitched.
			case 15:
				lsLogUtil.instance().i("lsMediaCapturePara",
						"handleMessage......case Switch Camera Finished");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_SWITCH_CAMERA_FINISHED, message.obj);
				break;
			case 16:
				lsLogUtil.instance().e("lsMediaCapturePara",
						"handleMessage......case URL Not Authenticated");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_INIT_RECORD_VERIFY_ERROR, message.obj);
				break;
			case 20:
				lsLogUtil.instance()
						.e("lsMediaCapturePara",
								"handleMessage......case Camera Preview Size Not Support Error");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_CAMERA_PREVIEW_SIZE_NOT_SUPPORT_ERROR, message.obj);
				break;
			case 21:
				lsLogUtil.instance().i("lsMediaCapturePara",
						"handleMessage......case Start record Finished");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_START_RECORD_FINISHED, message.obj);
				break;
			case 24:
				lsLogUtil.instance().e("lsMediaCapturePara",
						"handleMessage......case Audio sampleRate not support");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_AUDIO_SAMPLE_RATE_NOT_SUPPORT_ERROR, message.obj);
				break;
			case 25:
				lsLogUtil.instance()
						.e("lsMediaCapturePara",
								"handleMessage......case Audio parameters are not supported by the hardware");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_AUDIO_PARAMETER_NOT_SUPPORT_BY_HARDWARE_ERROR, message.obj);
				break;
			case 26:
				lsLogUtil.instance()
						.e("lsMediaCapturePara",
								"handleMessage......case Audio new AudioRecord Instance failed");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_NEW_AUDIORECORD_INSTANCE_ERROR, message.obj);
				break;
			case 27:
				lsLogUtil.instance().e("lsMediaCapturePara",
						"handleMessage......case Audio startRecording failed");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_AUDIO_START_RECORDING_ERROR, message.obj);
				break;
			case 29:
				lsLogUtil.instance().i("lsMediaCapturePara",
						"handleMessage......case Stop Video Capture Finished");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_STOP_VIDEO_CAPTURE_FINISHED, message.obj);
				break;
			case 31:
				lsLogUtil.instance().i("lsMediaCapturePara",
						"handleMessage......case Stop Audio Capture Finished");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_STOP_AUDIO_CAPTURE_FINISHED, message.obj);
				break;
			case 36:
				lsLogUtil.instance().i("lsMediaCapturePara",
						"handleMessage......case Camera Not Support Flash");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_CAMERA_NOT_SUPPORT_FLASH, message.obj);
				break;
			// message.obj is the one shared Statistics object, refilled by each StatisticsTask
			// run.
			case 37:
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_GET_STATICS_INFO, message.obj);
				break;
			case 40: {
				lsLogUtil.instance().e("lsMediaCapturePara",
						"handleMessage......case Video Preview Error");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_START_PREVIEW_ERROR, message.obj);
				break;
			}
			case 41:
				lsLogUtil.instance()
						.e("lsMediaCapturePara",
								"handleMessage......case Audio Record Error, Permission Denied");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_AUDIO_RECORD_ERROR, message.obj);
				break;
			case 42:
				lsLogUtil.instance().e("lsMediaCapturePara",
						"handleMessage......case Set Camera ID Error");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_SET_CAMERA_ID_ERROR, message.obj);
				break;
			case 44:

				lsLogUtil.instance().i("lsMediaCapturePara",
						"handleMessage......case Mix Audio Finished");
				if (RecordController.this.messageListener == null) {
					break;
				}

				RecordController.this.messageListener.handleMessage(
						lsMessageHandler.MSG_MIX_AUDIO_FINISHED, message.obj);

			}

			// Every case breaks to here; the base Handler implementation does nothing.
			super.handleMessage(message);
		}
	}

	/**
	 * Waits on a Timer thread for the workers to go idle, then posts code 3 once and cancels its
	 * own timer.
	 */
	final class StopWaitTask extends TimerTask {
		private Timer timer;

		public StopWaitTask(Timer timer) {
			this.timer = timer;
		}


		@Override
		public final void run() {
			// Only outputType 0 polls: every 100 ms it checks the seven activity flags and leaves
			// once all are false; other output types post at once.
			if (RecordController.this.outputType == 0) {
				do {
					if (!RecordController.this.videoStarting
							&& !RecordController.this.audioStarting
							&& !RecordController.this.audioStopping
							&& !RecordController.this.loopActive
							&& !RecordController.this.audioEncodeActive
							&& !RecordController.this.encodeActive
							&& !RecordController.this.audioWriteActive) {
						break;
					}

					// An interrupt is only logged and the loop keeps polling.
					try {
						Thread.sleep(100L);
					} catch (InterruptedException e) {
						Log.e("lsMediaCapturePara", "error : ", e);
					}
				} while (true);
			}

			// Posting 3 starts the two-step release in the handler; cancelling the timer ends this
			// one-shot task.
			RecordController.postMessage(3, null);
			this.timer.cancel();
		}
	}

	/**
	 * The constructor stores its timer in statsTimer. Each run reads native statistics into
	 * statsBuffer, copies them into staticsData, adds traffic deltas and the battery level, and
	 * posts code 37.
	 */
	final class StatisticsTask extends TimerTask {
		public StatisticsTask(Timer timer) {
			RecordController.this.statsTimer = timer;
		}


		@Override
		public final void run() {
			boolean statisticsReady = false;
			RecordController controller = RecordController.this;
			Statistics statistics = RecordController.this.staticsData;
			// With no Statistics object nothing is read, but code 37 is still posted, carrying
			// null.
			if (statistics == null) {
				lsLogUtil.instance().e("lsMediaCapturePara",
						"staticsData is null");
				statisticsReady = false;
			} else {
				statisticsReady = true;
				// GetStaticsData fills statsBuffer in place; slots 0-18 are copied out below.
				lsMediaNative.GetStaticsData(controller.statsBuffer);
				if (controller.liveMode) {
					statistics.videoEncodeFrameRate = controller.statsBuffer[0];
					statistics.videoEncodeBitRate = controller.statsBuffer[1];
					statistics.videoEncodeWidth = controller.statsBuffer[2];
					statistics.videoEncodeHeight = controller.statsBuffer[3];
					statistics.videoSetFrameRate = controller.statsBuffer[4];
					statistics.videoSetBitRate = controller.statsBuffer[5];
					statistics.videoSetWidth = controller.statsBuffer[6];
					statistics.videoSetHeight = controller.statsBuffer[7];
					statistics.audioEncodeBitRate = controller.statsBuffer[8];
					statistics.videoRealSendBitRate = controller.statsBuffer[9];
					statistics.audioRealSendBitRate = controller.statsBuffer[10];
					statistics.totalRealSendBitRate = controller.statsBuffer[11];
					statistics.videoPreProcessTime = controller.statsBuffer[12];
					statistics.videoEncodeTime = controller.statsBuffer[13];
					statistics.videoMuxAndSendTime = controller.statsBuffer[14];
					statistics.audioPreProcessTime = controller.statsBuffer[15];
					statistics.audioEncodeTime = controller.statsBuffer[16];
					statistics.audioMuxAndSendTime = controller.statsBuffer[17];
					statistics.writeFrameTime = controller.statsBuffer[18];

					// In live mode the camera view's encoder then rewrites the buffer, and frame
					// rate and bitrate are taken again from slots 0 and 1.
					if (controller.cameraView != null) {
						controller.cameraView.getVideoEncoder()
								.getVideoEncodePara(controller.statsBuffer);
					}

					statistics.videoEncodeFrameRate = controller.statsBuffer[0];
					statistics.videoEncodeBitRate = controller.statsBuffer[1];
					// With outputType 1 and a codec present, the audio bitrate comes from that
					// codec instead.
					if (controller.outputType == 1
							&& controller.audioMediaCodec != null) {
						statistics.audioEncodeBitRate = controller.audioMediaCodec
								.getAudioEncodeBitrate();
					}
				} else {
					statistics.videoEncodeFrameRate = controller.statsBuffer[0];
					statistics.videoEncodeBitRate = controller.statsBuffer[1];
					statistics.videoEncodeWidth = controller.statsBuffer[2];
					statistics.videoEncodeHeight = controller.statsBuffer[3];
					statistics.videoSetFrameRate = controller.statsBuffer[4];
					statistics.videoSetBitRate = controller.statsBuffer[5];
					statistics.videoSetWidth = controller.statsBuffer[6];
					statistics.videoSetHeight = controller.statsBuffer[7];
					statistics.audioEncodeBitRate = controller.statsBuffer[8];
					statistics.videoRealSendBitRate = controller.statsBuffer[9];
					statistics.audioRealSendBitRate = controller.statsBuffer[10];
					statistics.totalRealSendBitRate = controller.statsBuffer[11];
					statistics.videoPreProcessTime = controller.statsBuffer[12];
					statistics.videoEncodeTime = controller.statsBuffer[13];
					statistics.videoMuxAndSendTime = controller.statsBuffer[14];
					statistics.audioPreProcessTime = controller.statsBuffer[15];
					statistics.audioEncodeTime = controller.statsBuffer[16];
					statistics.audioMuxAndSendTime = controller.statsBuffer[17];
					statistics.writeFrameTime = controller.statsBuffer[18];
				}

				// writeFrameTime is saved to slot 22 before slot 18 is reused for the
				// transmitted-bytes delta.
				controller.statsBuffer[22] = statistics.writeFrameTime;
				controller.statsReady = true;
				// frameCounter is reset and statsReady set on every run that has a Statistics
				// object.
				controller.frameCounter = 0;
				int uid;
				long curTxBytes;
				long curRxBytes;
				long curTotalTxBytes;
				// Without application info the uid counters read as 0, so their deltas stay 0.
				if (controller.applicationInfo != null) {
					uid = controller.applicationInfo.uid;
					curRxBytes = TrafficStats.getUidRxBytes(uid);
					curTxBytes = TrafficStats.getUidTxBytes(uid);
				} else {
					curRxBytes = 0L;
					curTxBytes = 0L;
				}

				curTotalTxBytes = TrafficStats.getTotalTxBytes();
				// TrafficStats returns -1 for an unsupported counter, which is reported as -1. The
				// first run only stores a baseline and reports 0 for supported counters.
				if (controller.firstStats) {
					if (curTxBytes != -1L) {
						controller.statsBuffer[18] = 0;
						statistics.UidTxBytes = 0;
					} else {
						controller.statsBuffer[18] = -1;
						statistics.UidTxBytes = -1;
					}

					if (curRxBytes != -1L) {
						controller.statsBuffer[19] = 0;
						statistics.UidRxBytes = 0;
					} else {
						controller.statsBuffer[19] = -1;
						statistics.UidRxBytes = -1;
					}

					if (curTotalTxBytes != -1L) {
						controller.statsBuffer[20] = 0;
						statistics.TotalTxBytes = 0;
					} else {
						controller.statsBuffer[20] = -1;
						statistics.TotalTxBytes = -1;
					}

					controller.lastUidTxBytes = curTxBytes;
					controller.lastUidRxBytes = curRxBytes;
					controller.lastTotalTxBytes = curTotalTxBytes;
					controller.firstStats = false;
				} else {
					// Later runs report bytes since the previous run, cast to int. Example: last
					// uid tx 10,000 and now 160,000 give 150,000 in slot 18 and UidTxBytes.
					if (curTxBytes != -1L) {
						controller.uidTxDelta = curTxBytes
								- controller.lastUidTxBytes;
						controller.statsBuffer[18] = (int) controller.uidTxDelta;
						statistics.UidTxBytes = controller.statsBuffer[18];
					} else {
						controller.statsBuffer[18] = -1;
						statistics.UidTxBytes = -1;
					}

					if (curRxBytes != -1L) {
						controller.uidRxDelta = curRxBytes
								- controller.lastUidRxBytes;
						controller.statsBuffer[19] = (int) controller.uidRxDelta;
						statistics.UidRxBytes = controller.statsBuffer[19];
					} else {
						controller.statsBuffer[19] = -1;
						statistics.UidRxBytes = -1;
					}

					if (curTotalTxBytes != -1L) {
						controller.totalTxDelta = curTotalTxBytes
								- controller.lastTotalTxBytes;
						controller.statsBuffer[20] = (int) controller.totalTxDelta;
						statistics.TotalTxBytes = controller.statsBuffer[20];
					} else {
						controller.statsBuffer[20] = -1;
						statistics.TotalTxBytes = -1;
					}

					// The current totals, including any -1, become the baseline for the next run.
					controller.lastUidTxBytes = curTxBytes;
					controller.lastUidRxBytes = curRxBytes;
					controller.lastTotalTxBytes = curTotalTxBytes;
				}

				controller.statsBuffer[21] = controller.batteryPercent;
				statistics.percent = controller.statsBuffer[21];
			}

			if (!statisticsReady) {
				lsLogUtil.instance().e("lsMediaCapturePara",
						"getStaticsData error");
			}

			// Posted even when statistics were unavailable, so the listener still gets one message
			// per interval.
			RecordController.postMessage(37,
					RecordController.this.staticsData);
		}
	}

	/**
	 * Turns battery-changed broadcasts into a whole-number percentage kept in batteryPercent.
	 */
	public final class BatteryReceiver extends BroadcastReceiver {

		@Override
		public final void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("android.intent.action.BATTERY_CHANGED".equals(action)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Integer percentage: level 45 with scale 50 gives 90, and 1 of 3 gives 33.
				// Missing extras default to level 0 and scale 100, giving 0.
				RecordController.this.batteryPercent = level * 100 / scale;
			}

		}
	}


}
