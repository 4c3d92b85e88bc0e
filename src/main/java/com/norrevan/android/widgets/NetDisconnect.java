/*
 * Inflates the network-disconnected layout into this view and, as it is built, puts one of five
 * fixed tip messages, picked at random, on its retry button.
 */
package com.norrevan.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.norrevan.android.R;

import java.util.Random;

public class NetDisconnect extends RelativeLayout {
    public NetDisconnect(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public void init(Context context, AttributeSet attrs) {
        // With attach set to true the layout becomes a child of this view, so the findViewById
        // call below can find the button.
        LayoutInflater.from(context).inflate(R.layout.netdisconnect, this, true);
        Button __text_dis_tip = (Button) findViewById(R.id.__text_dis_tip);

        String[] tips = {
                "断网的日子就像黑暗一样让人无法忍受，连上网络后点我重试",
                "我的你最远的距离就像上不了网一样无法触及，连上网络后点我重试",
                "你从我身边擦过，我却因为上不了网连你的背影也看不到，连上网络后点我重试",
                "忽然断网就像吃饭吃到蟑螂一样恶心，连上网络后点我重试",
                "过了今天你还有明天，但是断了网你就只剩一个板砖，连上网络后点我重试"
        };

        int min = 0;
        int max = tips.length - 1;

        // pick a random tip index in [min, max]
        Random random = new Random();
        // With five tips max is 4, so nextInt(5) returns 0 to 4, and adding min (0) keeps the
        // index inside the array.
        int num = random.nextInt(max - min + 1) + min;

        __text_dis_tip.setText(tips[num]);
    }
}
