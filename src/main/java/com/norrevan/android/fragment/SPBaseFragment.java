/*
 * Gives the tab pages their shared setup. The application and its AppData are taken when the
 * fragment is created, and initWebView applies the common web view settings. synCookies copies
 * login, area and location values from the application into the shop host's cookies, and
 * subclasses call it before loading a page so the request carries current values.
 */
package com.norrevan.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import com.norrevan.android.BaseApplication;
import com.norrevan.android.config.Constants;
import com.norrevan.android.utils.AppData;
import com.norrevan.android.widgets.FwWebView;

/**
 * Home2Activity的标签页基类：每页是一个网页，设置同对应的标签Activity
 */
public abstract class SPBaseFragment extends Fragment {
    protected BaseApplication baseApp;
    protected AppData appData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity() is non-null here because a fragment is attached before onCreate runs; the
        // cast requires the app's Application to be a BaseApplication.
        baseApp = (BaseApplication) getActivity().getApplication();
        appData = baseApp.get_appdata();
    }

    /**
     * 网页通用设置（同标签Activity）
     */
    protected void initWebView(FwWebView webView) {
        webView.setClickable(true);
        webView.setUseWideViewPort(true);
        webView.setSupportZoom(true);
        webView.setBuiltInZoomControls(true);
        webView.setJavaScriptEnabled(true);
        webView.addJavascriptInterface();
        webView.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.hideBackBtn();
        webView.CommonSetting();
    }

    /**
     * 登录、地区和位置写入网站cookie
     */
    protected void synCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(Constants.DOMAIN, "gVB9Ha_auth=" + baseApp.getAuth());
        cookieManager.setCookie(Constants.DOMAIN, "gVB9Ha_areaid=" + baseApp.__get_areaid());
        cookieManager.setCookie(Constants.DOMAIN, "gVB9Ha_loc_areaid=" + baseApp.__get_locareaid());
        cookieManager.setCookie(Constants.DOMAIN, "gVB9Ha_pos=" + baseApp.__get_locpos());
        // flush pushes the cookies just set to persistent storage right away.
        cookieManager.flush();
    }
}
