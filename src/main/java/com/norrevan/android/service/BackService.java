/*
 * Keeps a background notification refreshed. On creation the service registers a receiver for the
 * system's per-minute clock tick and for time-change broadcasts, and each broadcast rebuilds and
 * reposts the same notification, which opens Home2Activity when tapped. The receiver is registered
 * in onCreate and unregistered in onDestroy, so it lives exactly as long as the service.
 */
package com.norrevan.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norrevan.android.R;
import com.norrevan.android.ui.Home2Activity;

public class BackService extends Service {
    private NotificationManager manager;
    private Notification notification;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter mIntentFilter = new IntentFilter();
        //系统每分钟发出的时间广播
        mIntentFilter.addAction("android.intent.action.TIME_TICK");
        //系统时间改变发出后的广播，我们也要接收
        mIntentFilter.addAction("android.intent.action.TIME_SET");
        this.registerReceiver(broadcastReceiver, mIntentFilter);
        Log.v("service", "123");

    }

    @Override
    public void onDestroy() {
        // Balances the single registration made in onCreate, so the receiver stops firing once the
        // service is gone.
        this.unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }
    /**
     * Runs about once a minute while the service is alive (TIME_TICK), and again whenever the
     * clock is set; each run repeats the whole build.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("receivew", "123");

            manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            Intent intent2 = new Intent(BackService.this, Home2Activity.class);//点击后跳转的界面，可以设置跳转数据
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent2, 0);

            NotificationCompat.Builder localBuilder = new NotificationCompat.Builder(getApplicationContext());

            localBuilder.setTicker("富玩正在后台运行");// 测试通知出来时的标题,状态栏显示
            localBuilder.setContentText("富玩正在后台运行");//显示在笔记栏
            localBuilder.setContentTitle("富玩正在后台运行，点击查看详情");//显示标题
            localBuilder.setDefaults(Notification.DEFAULT_ALL);//设置通知
            localBuilder.setSmallIcon(R.mipmap.ic_launcher);
            localBuilder.setContentIntent(pendingIntent);

            notification = localBuilder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;//点击后自动消失
            // The fixed id 1 makes each tick replace the previous notification instead of stacking
            // a new one.
            manager.notify(1, notification);


        }
    };
}
