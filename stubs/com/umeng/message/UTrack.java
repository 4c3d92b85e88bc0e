// Stand-in for the Umeng push message tracker: there is no push server to report to, so it logs.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {
    private static UTrack instance;

    private UTrack() {
    }

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) {
            instance = new UTrack();
        }
        return instance;
    }

    public void trackMsgClick(UMessage message) {
        Log.i("UTrack", "message clicked: " + message.title);
    }

    public void trackMsgDismissed(UMessage message) {
        Log.i("UTrack", "message dismissed: " + message.title);
    }
}
