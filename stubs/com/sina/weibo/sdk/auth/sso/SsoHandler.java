// Stand-in for the Weibo SDK's sign-in handler: there is no Weibo app here, so sign-in fails as when
// Weibo is not installed.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {

    public SsoHandler(Activity activity) {
    }

    public void authorize(WbAuthListener listener) {
        listener.onFailure(new WbConnectErrorMessage("未安装微博，无法登录"));
    }

    /** The Weibo app is never started, so no result of it comes back. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
