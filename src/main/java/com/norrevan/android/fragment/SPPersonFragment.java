/*
 * Shows the user centre page and reloads it whenever login state changes, rewriting the cookies
 * first so the page sees the current login.
 */
package com.norrevan.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrevan.android.R;
import com.norrevan.android.ui.UserActivity;
import com.norrevan.android.widgets.FwWebView;

/**
 * 我的（同UserActivity）：用户中心页面，登录或退出后刷新
 */
public class SPPersonFragment extends SPBaseFragment {
    private FwWebView fwWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_web, container, false);
        fwWebView = (FwWebView) view.findViewById(R.id.webview);
        initWebView(fwWebView);
        fwWebView.hideTitleBar();
        login_data();
        return view;
    }

    /**
     * 按当前登录信息重新加载用户中心
     */
    public void login_data() {
        // Before onCreateView there is no web view and the call does nothing; onCreateView loads
        // the page itself.
        if (fwWebView != null) {
            synCookies();
            fwWebView.loadUrl(UserActivity.USER_URL);
        }
    }

    /**
     * 退出登录后重新加载（登录信息已清空）
     */
    public void log_out() {
        // Takes the same path as login. The caller clears the login data beforehand, because the
        // cookies are rebuilt from it.
        login_data();
    }
}
