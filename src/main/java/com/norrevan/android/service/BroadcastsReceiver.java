/*
 * Restarts the app's background work and home screen after certain system broadcasts. For boot
 * completion, battery changes, the camera button and system dialogs closing, it starts
 * BatteryService and Home2Activity, unless CommonTools.isRun reports the package as running.
 */
package com.norrevan.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norrevan.android.ui.Home2Activity;
import com.norrevan.android.utils.CommonTools;

public class BroadcastsReceiver extends BroadcastReceiver {
    final private String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    final private String ACTION_BATTERY_CHANGED = "android.intent.action.BATTERY_CHANGED";
    final private String ACTION_CAMERA_BUTTON = "android.intent.action.CAMERA_BUTTON";
    final private String ACTION_CLOSE_SYSTEM_DIALOGS = "android.intent.action.CLOSE_SYSTEM_DIALOGS";
    public BroadcastsReceiver() {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println(intent.getAction());
        // Any other action is ignored; getAction may return null, and equals on the constants then
        // returns false without throwing.
        if(ACTION_BOOT_COMPLETED.equals(intent.getAction()) || ACTION_BATTERY_CHANGED.equals(intent.getAction()) ||ACTION_CAMERA_BUTTON.equals(intent.getAction()) || ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())){
            if (!CommonTools.isRun(context,"com.norrevan.android")) {
                Intent mIntent  = new Intent(context, BatteryService.class);
                context.startService(mIntent);
                Intent bootStarIntent = new Intent(context,Home2Activity.class);
                // A receiver's context is not an Activity, so starting an activity from it
                // requires a new task.
                bootStarIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(bootStarIntent);
            }
        }
    }
}
