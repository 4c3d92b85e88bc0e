/*
 * Shows a shop web page in a web view. onCreate sets the layout, then initView configures the
 * view, stores four cookies for the shop's domain and loads pageUrl. Subclasses change only the
 * page by overriding pageUrl and keep the same setup and cookies.
 */
package com.norrevan.android.ui;

import android.os.Bundle;

import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.ui.base.BaseActivity;
import com.norrevan.android.widgets.FwWebView;
import com.tencent.smtt.sdk.WebSettings;

/**
 * 首页（HomeActivity的首页标签）
 */
public class IndexActivity extends BaseActivity {
    private FwWebView fwWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_web);
        findViewById();
        initView();
    }

    @Override
    protected void findViewById() {
        fwWebView = (FwWebView) findViewById(R.id.webview);
    }

    @Override
    protected void initView() {
        fwWebView.setClickable(true);
        fwWebView.setUseWideViewPort(true);
        fwWebView.setSupportZoom(true);
        fwWebView.setBuiltInZoomControls(true);
        fwWebView.setJavaScriptEnabled(true);
        fwWebView.addJavascriptInterface();
        fwWebView.setCacheMode(WebSettings.LOAD_DEFAULT);
        fwWebView.hideTitleBar();
        fwWebView.CommonSetting();
        // The cookies are set before loadUrl, so the first request already carries the auth and
        // area values.
        synCookies(this, Constants.DOMAIN, "gVB9Ha_auth=" + baseApp.getAuth());
        synCookies(this, Constants.DOMAIN, "gVB9Ha_areaid=" + baseApp.__get_areaid());
        synCookies(this, Constants.DOMAIN, "gVB9Ha_loc_areaid=" + baseApp.__get_locareaid());
        synCookies(this, Constants.DOMAIN, "gVB9Ha_pos=" + baseApp.__get_locpos());
        fwWebView.loadUrl(pageUrl());
    }

    /**
     * UserActivity overrides this to load the user center page instead.
     */
    protected String pageUrl() {
        return Constants.BASE_URL;
    }
}
