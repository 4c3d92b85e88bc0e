// Stand-in for the Weibo SDK's share handler: there is no Weibo app here, so a share ends as when Weibo
// is not installed, with a notice to the user.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.widget.Toast;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
    private final Activity activity;

    public WbShareHandler(Activity activity) {
        this.activity = activity;
    }

    public void registerApp() {
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        Toast.makeText(activity, "未安装微博，无法分享", Toast.LENGTH_SHORT).show();
    }
}
