/*
 * A process-wide singleton logger with two sinks for each message. printLog formats a line and
 * sends it to the native log writer, falling back to logcat, but only when the configured level is
 * at least as verbose as the message. Messages also go to logcat whenever debug is true, whatever
 * the level. initLogFile chooses the level and a timestamped file on external storage. When it
 * creates that file, it hands the path to native code and writes a device-info header. The JSON
 * object gathers device fields and the push URL.
 */
package com.netease.LSMediaRecord;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.netease.LSMediaRecord.util.sys.AndroidDeviceUtil;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class lsLogUtil {
	/**
	 * Controls logcat output only, independent of mLogLevel.
	 */
	public static boolean debug = true;

	private static final String TAG = "AcmeLiveStream";

	/**
	 * Values passed to native code, one per LogLevel, chosen in setNativeLogLevel.
	 */
	private int NATIVE_LOG_ERROR = 1;
	private int NATIVE_LOG_WARNING = 2;
	private int NATIVE_LOG_INFO = 4;
	private int NATIVE_LOG_DEBUG = 8;
	private int NATIVE_LOG_DETAIL = 16;

	private DateFormat formatter_file_name = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss", Locale.CHINA);
	private DateFormat formatter_log = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA);

	/**
	 * Order matters: the level checks compare ordinals, and a higher ordinal means more verbose.
	 */
	public enum LogLevel {
		ERROR, WARN, INFO, DEBUG, DETAIL
	}

	/**
	 * With the default WARN (ordinal 1), i() checks 1 >= 2 and writes nothing to file, while e()
	 * and w() pass.
	 */
	private LogLevel mLogLevel = LogLevel.WARN;
	private Context mContext;


	private String mCurrentFileName;
	private int mCurrentSqlId = -1;

	private static class InstanceHolder {
        /**
         * The holder class loads on the first call to instance(), and JVM class initialization
         * creates the instance exactly once.
         */
        public static lsLogUtil INSTANCE = new lsLogUtil();
    }

	private JSONObject jsonObject = new JSONObject();

	private lsLogUtil() {

	}

	/**
	 * get Instance
	 *
	 * @return result
	 */
	public static lsLogUtil instance() {
		return InstanceHolder.INSTANCE;
	}

	/**
	 * Returns the text header and fills jsonObject as a side effect. Any exception is swallowed,
	 * so a partial header may be returned.
	 */
	private String collectDeviceInfo(Context ctx) {
		StringBuilder sb = new StringBuilder();
		try {

			jsonObject.put("type", 0);
			jsonObject.put("platform", 0);

			AndroidDeviceUtil mAndroidDeviceInfo = new AndroidDeviceUtil(ctx);

			sb.append("create_time = " + formatter_log.format(new Date()) + "\n");
			jsonObject.put("create_time", System.currentTimeMillis());

			sb.append("vendor = " + Build.MANUFACTURER + "\n");
			jsonObject.put("manufacturer", Build.MANUFACTURER);

			sb.append("model = " + Build.MODEL + "\n");
			sb.append("cpuABI = " + Build.CPU_ABI + "\n");
			sb.append("osVersion = " + Build.VERSION.RELEASE + "\n");

			String deviceID = mAndroidDeviceInfo.getDeviceID();
			sb.append("device_id = " + deviceID + "\n");

			jsonObject.put("device_id", deviceID);

			String operators = mAndroidDeviceInfo.getOperators();
			sb.append("isp = " + operators + "\n");
			// The ISP goes into the JSON only when it is neither null nor the literal string
			// "null"; the text line always includes it.
			if(operators != null && !"null".equals(operators)) {
				jsonObject.put("isp", operators);
			}

			sb.append("sdk_version = v1.1.0\n");
			// The JSON version string carries an "-and" suffix that the text header line does not.
			jsonObject.put("sdk_version", "v1.1.0-and");

			sb.append("\r\n");
		} catch (Exception e) {

		}
		return sb.toString();
	}

	private synchronized void printLog(String msg, String level, Throwable ee, String tag) {
		// Without mounted external storage, the message is printed to stdout and dropped.
		if (!Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			System.out.println("writeLogToFile not ready");
			return;
		}

		String data = "[" + level + "] " + formatter_log.format(new Date())
				+ " " + String.valueOf(Thread.currentThread().getId()) + "/"
				+ tag + ": " + msg + "\n";

		// With a throwable, the level, time, thread-id and tag prefix is replaced by the message
		// plus its stack trace.
		if (ee != null) {
			data = msg + "\n" + Log.getStackTraceString(ee) + "\n";
		}
		try {
			lsMediaNative.writeLog(data);
		} catch (Exception | UnsatisfiedLinkError e) {
			Log.d(TAG, data);
		}

	}

	private void setNativeLogLevel(LogLevel level, String file) {
		// The default WARNING value only matters if the switch matches no case.
		int logLevel = NATIVE_LOG_WARNING;
		switch (level) {
			case ERROR:
				logLevel = NATIVE_LOG_ERROR;
				break;
			case WARN:
				logLevel = NATIVE_LOG_WARNING;
				break;
			case INFO:
				logLevel = NATIVE_LOG_INFO;
				break;
			case DEBUG:
				logLevel = NATIVE_LOG_DEBUG;
				break;
			case DETAIL:
				logLevel = NATIVE_LOG_DETAIL;
				break;
		}

		// A null file only changes the native level; a path also points native logging at that
		// file.
		if (file == null) {
			lsMediaNative.changeLogLevel(logLevel);
		} else {
			lsMediaNative.SetLogLevel(logLevel, file);
		}
	}


	/**
	 * Does nothing for null or for the current level; reinit is not read. The change is announced
	 * through w under the old level, so moving from ERROR to INFO leaves no file entry.
	 */
	public void changeLogLevel(LogLevel level, boolean reinit) {
		if (level != null && level != this.mLogLevel) {
			w(TAG, "changeLogLevel from " + this.mLogLevel + " to " + level);
			this.mLogLevel = level;
			setNativeLogLevel(level, null);
		}
	}


	/*  Info  */
	public void i(String tag, String msg) {
		if (this.mLogLevel.ordinal() >= LogLevel.INFO.ordinal()) {
			printLog(msg, "info", null, tag);
		}
		if (debug) {
			Log.i(TAG + "_" + tag, msg);
		}
	}

	/**
	 * Here logcat output depends on showBannerFlag instead of debug.
	 */
	public void i(String tag, String bannerMsg, boolean showBannerFlag) {
		if (this.mLogLevel.ordinal() >= LogLevel.INFO.ordinal()) {
			printLog("------------ " + bannerMsg + " ------------", "info", null, tag);
		}
		if (showBannerFlag) {
			Log.i(TAG + "_" + tag, "------------ " + bannerMsg + " ------------");
		}
	}

	/*** Error */

	public void e(String tag, String msg, Throwable e) {
		if (this.mLogLevel.ordinal() >= LogLevel.ERROR.ordinal()) {
			printLog(msg, "error", e, tag);
		}
		if (debug) {
			Log.e(TAG + "_" + tag, msg, e);
		}
	}

	public void e(String tag, String msg) {
		if (this.mLogLevel.ordinal() >= LogLevel.ERROR.ordinal()) {
			printLog(msg, "error", null, tag);
		}
		if (debug) {
			Log.e(TAG + "_" + tag, msg);
		}
	}


	/*** Warn */

	public void w(String tag, String msg, Throwable e) {
		if (this.mLogLevel.ordinal() >= LogLevel.WARN.ordinal()) {
			printLog(msg, "warning", e, tag);
		}
		if (debug) {
			// Logcat gets error priority here, unlike the two-argument w.
			Log.e(TAG + "_" + tag, msg, e);
		}
	}

	public void w(String tag, String msg) {
		if (this.mLogLevel.ordinal() >= LogLevel.WARN.ordinal()) {
			printLog(msg, "warning", null, tag);
		}
		if (debug) {
			Log.w(TAG + "_" + tag, msg);
		}
	}

	/***
	 * Debug
	 */
	public void d(String tag, String message) {
		if (this.mLogLevel.ordinal() >= LogLevel.DEBUG.ordinal()) {
			printLog(message, "debug", null, tag);
		}
		if (debug) {
			Log.d(TAG + "_" + tag, message);
		}
	}

	/***
	 * Verbose
	 */
	public void v(String tag, String message) {
		if (this.mLogLevel.ordinal() >= LogLevel.DETAIL.ordinal()) {
			printLog(message, "detail", null, tag);
		}
		if (debug) {
			Log.v(TAG + "_" + tag, message);
		}
	}

	/**
	 * Example: package com.example.app gives <external
	 * storage>/Acme/livelog/com/example/app/log_android_push_<yyyy-MM-dd-HH-mm-ss>.log.
	 */
	public void initLogFile(Context context, LogLevel level) {
		if (level != null) {
			mLogLevel = level;
		}
		mContext = context;
		String dateStr = formatter_file_name.format(new Date());
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory().getPath()).append("/")
				.append("Acme").append("/")
				.append("livelog").append("/")
				.append(context.getPackageName().replace(".", "/")).append("/");
		String logPath = sb.toString();
		File folder = new File(logPath);
		if (!folder.exists()) {
			// The mkdirs result is ignored; if the folder is still missing, createNewFile throws
			// and the catch below absorbs it.
			folder.mkdirs();
		}
		mCurrentFileName = new StringBuilder(sb).append("log_android_push_").append(dateStr).append(".log").toString();
		try {
			File file = new File(mCurrentFileName);
			// The native level, file and device header are set up only when the file is newly
			// created. A second call within the same second finds the file present and configures
			// nothing.
			if (!file.exists()) {
				boolean succFlag = file.createNewFile();
				if (succFlag) {
					setNativeLogLevel(mLogLevel, mCurrentFileName);
					String msg = collectDeviceInfo(context);
					lsMediaNative.writeLog(msg);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * 设置推流地址
	 *
	 * @param url
	 */
	public void setPushUrl(String url) {
		try {
			jsonObject.put("url", url);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public void unInit() {
	}
}
