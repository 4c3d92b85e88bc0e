package com.netease.LSMediaRecord.util.sys;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Device facts for the log header and the push session: the Android id, the network operator and
 * one session id per instance.
 */
public class AndroidDeviceUtil {
	private final Context context;
	/**
	 * Fixed at construction, so one instance gives the same id for its whole life.
	 */
	private final String sessionID = UUID.randomUUID().toString();

	public AndroidDeviceUtil(Context context) {
		this.context = context;
	}

	public String getDeviceID() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** The operator name; "null" when the device has no telephony service. */
	public String getOperators() {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// String.valueOf also turns a null operator name into "null".
		return tm == null ? "null" : String.valueOf(tm.getNetworkOperatorName());
	}

	public String getSessionID() {
		return sessionID;
	}
}
