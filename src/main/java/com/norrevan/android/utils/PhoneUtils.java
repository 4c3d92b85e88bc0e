/*
 * Returns the device identifier reported by the system TelephonyManager for the given context.
 */
package com.norrevan.android.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneUtils {
    
	TelephonyManager tm ;
    
    public static String get_imei(Context ctx){
    	TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
    }
	
}
