/*
 * On every start command, starts BackService and posts a low-importance notice that opens
 * Home2Activity when tapped and is cleared by the tap. On API 26 and later the channel is created
 * first, because a notification without a channel is not shown there. START_STICKY asks the system
 * to recreate the service after it is killed, and binding is refused by returning null.
 */
package com.norrevan.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.norrevan.android.R;
import com.norrevan.android.ui.Home2Activity;

/**
 * Started when the app goes to the background (Home2Activity.onPause) and at boot: posts the app's
 * background notice at once and starts BackService, which renews it on the clock's ticks.
 */
public class BatteryService extends Service {
    private static final String CHANNEL = "background";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startService(new Intent(this, BackService.class));
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this);
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "富玩", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId(CHANNEL);
        }
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, Home2Activity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = builder
                .setTicker("富玩正在后台运行")
                .setContentText("富玩正在后台运行")
                .setContentTitle("富玩正在后台运行，点击查看详情")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // The fixed id 1 makes each start replace the previous notice instead of adding another.
        manager.notify(1, notification);
        return START_STICKY;
    }
}
