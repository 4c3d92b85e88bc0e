/*
 * Calls BroadcastsReceiver directly with intents and reads what it started from the
 * ShadowApplication queues, then creates BatteryService and BackService and checks the notice with
 * id 1 and the activity it opens. getNextStartedService and getNextStartedActivity take one entry
 * each call, so null means nothing further was started.
 */
package com.norrevan.android.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norrevan.android.ui.Home2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The background notice and the start on boot. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);

    @Test
    public void bootStartsBatteryServiceAndHomeOnlyWhenTheAppIsNotRunning() {
        BroadcastsReceiver receiver = new BroadcastsReceiver();
        receiver.onReceive(app, new Intent("android.intent.action.TIME_TICK"));
        assertNull(shadowApp.getNextStartedService());

        // With no task running, boot starts BatteryService and Home2Activity; NEW_TASK is needed
        // because the start comes from a receiver, not an activity.
        receiver.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(BatteryService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        Intent home = shadowApp.getNextStartedActivity();
        assertEquals(Home2Activity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A running task whose top activity is Home2Activity makes the app look alive, so the
        // battery broadcast that follows starts nothing.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, Home2Activity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        receiver.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertNull(shadowApp.getNextStartedService());
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void batteryServicePostsTheNoticeAndStartsBackServiceWhichRenewsItOnTicks() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // startCommand(0, 1) delivers flags 0 and start id 1, which triggers the notice and the
        // start of BackService.
        Robolectric.buildService(BatteryService.class).create().startCommand(0, 1);
        Notification notice = shadowOf(nm).getNotification(1);
        assertEquals("富玩正在后台运行", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Home2Activity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(BackService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // Clearing all notices means the notice read after the tick can only have come from
        // BackService.
        nm.cancelAll();
        Robolectric.buildService(BackService.class).create();
        // The tick reaches a receiver BackService registered while being created; idling the main
        // looper delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
        notice = shadowOf(nm).getNotification(1);
        assertEquals("富玩正在后台运行，点击查看详情", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Home2Activity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
