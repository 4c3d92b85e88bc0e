/*
 * Hosts a FwWebView that loads the merchant-center page with session cookies, keeps navigation
 * inside the view, and relays activity events to page JavaScript. initView configures the view,
 * syncs four cookies, then loads the page. onResume and onActivityResult call into the page by
 * loading javascript: URLs.
 */
package com.norrevan.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.ui.base.BaseActivity;
import com.norrevan.android.widgets.FwWebView;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONObject;

public class McenterActivity extends BaseActivity {
    private FwWebView merchant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mcenter);
        findViewById();
        initView();
    }

    @Override
    public void findViewById() {
        merchant = (FwWebView)findViewById(R.id.merchant);
    }

    @Override
    public void initView() {
        merchant.setClickable(true);
        merchant.setUseWideViewPort(true);
        merchant.setSupportZoom(true);
        merchant.setBuiltInZoomControls(true);
        merchant.setJavaScriptEnabled(true);   //JS可用
        merchant.addJavascriptInterface();
        merchant.CommonSetting();
        merchant.setCacheMode(WebSettings.LOAD_NO_CACHE);
        merchant.hideTitleBar();
        // Returning true after loadUrl keeps every link navigation in this WebView instead of
        // handing it to another app.
        merchant.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //在当前WebView中加载页面
                view.loadUrl(url);
                return true;
            }
        });
        // Cookies are synced before loadUrl so the first page request already carries the auth,
        // area and position values.
        synCookies(this, Constants.DOMAIN, "gVB9Ha_auth=" + baseApp.getAuth());
        synCookies(this, Constants.DOMAIN, "gVB9Ha_areaid=" + baseApp.__get_areaid());
        synCookies(this, Constants.DOMAIN, "gVB9Ha_loc_areaid=" + baseApp.__get_locareaid());
        synCookies(this, Constants.DOMAIN, "gVB9Ha_pos=" + baseApp.__get_locpos());
        merchant.loadUrl(Constants.MCENTER_URL);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume and passes the current token to the page's reload_data function.
        if(merchant!=null)
            merchant.loadUrl("javascript:reload_data('"+baseApp.__get_token()+"');");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 998 with RESULT_OK is handled here.
        if (requestCode == 998 && resultCode == Activity.RESULT_OK){
            String url= data.getStringExtra("result");
            // 扫码内容作为JS字符串字面量传入，避免注入
            String arg = JSONObject.quote(String.valueOf(url)).replace("%", "%25");
            // quote wraps the result in double quotes with escapes, and % becomes %25 so that
            // loadUrl's percent-decoding of javascript: URLs restores it; a"b% becomes "a\"b%25".
            merchant.loadUrl("javascript:scan_result("+arg+")");
        }
    }
}
