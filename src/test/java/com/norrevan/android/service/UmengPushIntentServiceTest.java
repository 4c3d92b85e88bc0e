/*
 * Builds push bodies in the JSON shape the service reads (title, text, ticker, and extra holding
 * MT and open_url), passes them through MeizuReceiver and UmengPushIntentService.onMessage, then
 * inspects notification 100, its content intent, the app's broadcast and what TextToSpeech spoke.
 * Each message replaces notification 100, so the test reads it again after every call.
 */
package com.norrevan.android.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.norrevan.android.config.Constants;
import com.norrevan.android.ui.WebviewActivity;
import com.umeng.message.PushAgent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.List;

import static com.norrevan.android.Pages.lastUrl;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A push message becomes a notification opening its open_url; orders and payments are spoken. */
@RunWith(RobolectricTestRunner.class)
public class UmengPushIntentServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent push(String text) throws Exception {
        // Every body from this helper carries MT "order" and the same open_url; only the text
        // varies.
        JSONObject body = new JSONObject().put("title", "富玩").put("text", text).put("ticker", "t")
                .put("extra", new JSONObject().put("MT", "order").put("open_url", "https://www.shop.example/order/9"));
        return new Intent().putExtra("body", body.toString());
    }

    private String spoken() {
        shadowOf(Looper.getMainLooper()).idle();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The stored init listener is fired by hand with SUCCESS, so whatever the service speaks
        // once ready is recorded before the last spoken text is read.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return shadowOf(tts).getLastSpokenText();
    }

    @Test
    public void messageReachingTheDevicePostsNotificationThatOpensItsUrl() throws Exception {
        PushAgent.getInstance(app).setPushIntentServiceClass(UmengPushIntentService.class);
        // The receiver only queues a service start; the test takes that intent, builds the service
        // with it and calls onMessage itself, since started services are not run on their own
        // here.
        new MeizuReceiver().onReceive(app, push("您有一条新消息"));
        Intent started = shadowOf(app).getNextStartedService();
        UmengPushIntentService service = Robolectric.buildService(UmengPushIntentService.class, started).create().get();
        service.onMessage(service, started);

        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals("您有一条新消息", n.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(WebviewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("https://www.shop.example/order/9", open.getStringExtra("url"));
        List<Intent> casts = shadowOf(app).getBroadcastIntents();
        // The last broadcast uses the package name plus "push" as its action and carries the
        // message text as msg.
        assertEquals(app.getPackageName() + "push", casts.get(casts.size() - 1).getAction());
        assertEquals("您有一条新消息", casts.get(casts.size() - 1).getStringExtra("msg"));

        // a message with no extra fields is shown too
        service.onMessage(service, new Intent().putExtra("body", new JSONObject().put("title", "富玩").put("text", "无链接").toString()));
        n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        assertEquals("无链接", n.extras.getString(Notification.EXTRA_TEXT));
        // one whose extra fields lack open_url opens the shop's home page when tapped
        service.onMessage(service, new Intent().putExtra("body", new JSONObject().put("title", "富玩").put("text", "无链接")
                .put("extra", new JSONObject().put("MT", "order")).toString()));
        n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        // With MT present but no open_url, the notice still opens WebviewActivity, and that page
        // loads BASE_URL.
        View page = Robolectric.buildActivity(WebviewActivity.class, shadowOf(n.contentIntent).getSavedIntent()).create().get()
                .getWindow().getDecorView();
        assertEquals(Constants.BASE_URL, lastUrl(page));
    }

    @Test
    public void newOrdersAndScanPaymentsAreSpoken() throws Exception {
        UmengPushIntentService service = Robolectric.buildService(UmengPushIntentService.class).create().get();
        // The new-order text is spoken as a fixed phrase, while the payment text's amount, 12.50元,
        // is carried into the spoken sentence.
        service.onMessage(service, push("您有新的订单"));
        assertEquals("您有新的富玩订单", spoken());
        service.onMessage(service, push("扫码付款12.50元"));
        assertEquals("富玩收款 12.50元", spoken());
    }
}
