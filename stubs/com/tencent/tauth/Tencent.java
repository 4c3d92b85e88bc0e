// Stand-in for the QQ SDK's sign-in and share service: there is no QQ app here, so every request answers
// as the SDK does when QQ is not installed: the listener's onError.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
    private static final String NOT_INSTALLED = "未安装QQ";

    private Tencent() {
    }

    /**
     * Ignores appId and context; the QQ SDK sets itself up with them.
     */
    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** No sign-in can succeed here, so there is never a session. */
    public boolean isSessionValid() {
        return false;
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        listener.onError(new UiError(NOT_INSTALLED, "QQ客户端未安装，无法登录"));
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        listener.onError(new UiError(NOT_INSTALLED, "QQ客户端未安装，无法分享"));
    }

    /** The QQ app is never started, so no result of it comes back to hand to the listener. */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
    }
}
