// Stand-in for the Umeng push agent: there is no push server here; it keeps the app's message service,
// to which pushes that reach the device (UmengMeizuPushReceiver) are handed.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

public class PushAgent {
    private static PushAgent instance;
    private Class<? extends UmengMessageService> pushIntentServiceClass;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setPushIntentServiceClass(Class<? extends UmengMessageService> serviceClass) {
        pushIntentServiceClass = serviceClass;
    }

    public Class<? extends UmengMessageService> getPushIntentServiceClass() {
        return pushIntentServiceClass;
    }

    /**
     * Only logs; Umeng reports app starts to its server.
     */
    public void onAppStart() {
        Log.i("PushAgent", "app started; messages go to " + pushIntentServiceClass);
    }
}
