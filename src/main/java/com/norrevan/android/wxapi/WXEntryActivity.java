/*
 * Activity that receives callbacks from the WeChat open SDK. It builds an IWXAPI for APP_ID and
 * passes each incoming intent to handleIntent, which reports to onReq or onResp on this object. On
 * a successful response it stores the authorization code on the BaseApplication. It calls finish()
 * in onResume, onNewIntent and onResp, so it closes soon after it is shown.
 */
package com.norrevan.android.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norrevan.android.BaseApplication;
import com.norrevan.android.utils.CommonTools;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private BaseApplication baseApp;
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    public static final String APP_SECRET = "YOUR_WECHAT_APP_SECRET";

    private IWXAPI mApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast assumes the application object is a BaseApplication and throws
        // ClassCastException otherwise.
        baseApp = (BaseApplication) this.getApplicationContext();
        mApi = WXAPIFactory.createWXAPI(this, APP_ID, true);
        mApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means later getIntent() calls return this new intent, not
        // the one that started the activity.
        setIntent(intent);
        System.out.println(intent);
        mApi.handleIntent(intent, this);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }

    /** 处理微信发出的向第三方应用请求app message */
    @Override
    public void onReq(BaseReq baseReq) {

    }

    /** 微信返回的结果回调到onResp方法 */
    @Override
    public void onResp(BaseResp resp) {
        // Only success and user cancel are handled; any other error code simply falls through to
        // finish().
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // The cast assumes a successful response is a SendAuth.Resp; any other response
                // type throws ClassCastException here.
                SendAuth.Resp sendResp = (SendAuth.Resp) resp;
                if (sendResp != null) {
                    String code = sendResp.code;
                    // This state string marks a bind request, which only stores the code; any
                    // other state is treated as login, which also sets the login flag.
                    if ("com_norrevan_android_weixin_bind".equals(sendResp.state)) {// 判断绑定时候使用
                        baseApp.setWeixincode(code);
                    } else {// 判断登录时候使用
                        baseApp.setWeixinlogin(true);
                        baseApp.setWeixincode(code);
                    }
                }
                break;
            //发送取消
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                CommonTools.showShortToast(this, "已取消");
                break;
        }
        finish();
    }
}
