// Stand-in for the Umeng receiver of Meizu pushes: hands each push it receives (its extras, the message
// JSON under "body") to the message service set on the PushAgent.
package com.umeng.message.meizu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.umeng.message.PushAgent;
import com.umeng.message.UmengMessageService;

public class UmengMeizuPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Class<? extends UmengMessageService> service = PushAgent.getInstance(context).getPushIntentServiceClass();
        if (service != null) {
            context.startService(new Intent(context, service).putExtras(intent));
        }
    }
}
