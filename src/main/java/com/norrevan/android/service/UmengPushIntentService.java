/*
 * Handles push messages from the Umeng SDK. onMessage parses the JSON body into a UMessage,
 * prepares an intent that opens WebviewActivity at the message's open_url extra, and may broadcast
 * the text. showNotifications then speaks certain messages aloud and posts a notification that
 * carries that intent, and finally the message is reported to UTrack as clicked. Any exception
 * along the way, such as a missing or malformed body, is caught and logged, so that message
 * produces no notification.
 */
package com.norrevan.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.norrevan.android.R;
import com.norrevan.android.ui.WebviewActivity;
import com.norrevan.android.utils.CommonTools;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageService;
import com.umeng.message.entity.UMessage;

import java.util.Map;

import org.json.JSONObject;

/**
 * 友盟推送服务扩展类
 * UmengMessageService $extends IntentService
 */
public class UmengPushIntentService extends UmengMessageService {
    private static final String TAG = UmengPushIntentService.class.getName();
    private String messageType="";
    @Override
    public void onMessage(Context context, Intent intent) {
        try {
            //可以通过"body"取得消息体
            String message = intent.getStringExtra("body");
            UMessage msg = new UMessage(new JSONObject(message));

            Map<String,String> extra = msg.extra;

            Intent intentAct = new Intent();

            if(extra!=null) {
                messageType = extra.get("MT");
            }

                Bundle tmp_bundle = new Bundle();
                // Without extras the WebView is given an empty url rather than null.
                tmp_bundle.putString("url",extra != null ? extra.get("open_url") : "");
                intentAct.putExtras(tmp_bundle);
                intentAct.setClass(context, WebviewActivity.class);
                intentAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            System.out.println(msg.text);
            // The text is broadcast under an action made of the package name plus "push" only when
            // isRun reports the package as not running; the notification follows in both cases.
            if(!CommonTools.isRun(context,"com.norrevan.android")){
                Intent castIntent = new Intent();
                castIntent.putExtra("msg",msg.text);
                castIntent.setAction(this.getPackageName() + "push");
                sendBroadcast(castIntent);//发送广播
            }
            showNotifications(context,msg,intentAct);
            // 根据消息提示设置决定弹出通知或者traclaog数据上报。若不是弹出消息则发log
            boolean isClickOrDismissed = true;
            if(isClickOrDismissed) {
                //若MsgTraceMode的值大于0，则可以在此时上传值为1的trace，其他情况下不必处理，SDK内部会处理。
                UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
            } else {
                //若MsgTraceMode的值大于1，则可以在此时上传值为2的trace，其他情况下不必处理。
                UTrack.getInstance(getApplicationContext()).trackMsgDismissed(msg);
            }
        } catch (Exception e) {
            Log.i(TAG, String.valueOf(e.getMessage()));
        }

    }

    /**
     * 构造通知并展示
     * */
    public void showNotifications(Context context,UMessage msg,Intent intent){
        System.out.println(msg.text);
        boolean is_default = false;
        // Order matters: a text that holds both markers is treated as an order notice. Only texts
        // that match neither get the default sound, light and vibration, since the spoken message
        // takes their place.
        if(msg.text.indexOf("新的订单")>=0){
            CommonTools.play_YZSTTS(getApplicationContext(),"您有新的富玩订单");
            is_default = false;
        }else if(msg.text.indexOf("扫码付款")>=0){
                String regex = "[\\u4E00-\\u9FA5\\uF900-\\uFA2D]+";
                // Deletes every run of CJK ideographs and keeps digits, spaces and punctuation.
                // For example, Chinese words around 12.50 leave "12.50", which is then spoken
                // between a fixed prefix and the 元 suffix.
                String res= msg.text.replaceAll(regex,"");
                String text = "富玩收款 "+res;
                text += "元";
                CommonTools.play_YZSTTS(getApplicationContext(),text);
            is_default = false;
        }else{
            is_default = true;
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder=new NotificationCompat.Builder(context);
        builder.setContentTitle(msg.title)
                .setContentText(msg.text)
                .setTicker(msg.ticker)// 通知首次出现在通知栏，带上升动画效果的
                .setWhen(System.currentTimeMillis())// 通知产生的时间，会在通知信息里显示，一般是系统获取到的时间
                .setSmallIcon(R.mipmap.ic_launcher) // 设置通知小ICON
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setColor(Color.parseColor("#559944"));

        if(is_default){
            builder.setDefaults(Notification.DEFAULT_ALL);// 系统默认，呼吸灯、声音、震动
        }

        builder.setAutoCancel(true);


        /**
         * 设置点击之后的操作
         */
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);



        Notification notification=builder.build();

        // The fixed id 100 makes each push replace the previous notification on screen.
        mNotificationManager.notify(100,  notification);
    }
}
