/*
 * Shows the category page from HTML held on the device, preferring a locally stored all.html and
 * falling back to the copy packaged in assets.
 */
package com.norrevan.android.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.utils.CommonTools;
import com.norrevan.android.widgets.FwWebView;

/**
 * 同城（同CategoryActivity）：本地分类页面
 */
public class SPCategoryFragment extends SPBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_web, container, false);
        FwWebView category_webview = (FwWebView) view.findViewById(R.id.webview);
        initWebView(category_webview);
        category_webview.hideTitleBar();
        try {
            // 优先读取本地文件，没有时读取assets中的页面
            String string = CommonTools.readLocalFile("all.html", getActivity());
            if (TextUtils.isEmpty(string)) {
                string = CommonTools.readFile("www/html/all.html", getActivity());
            }
            // The shop host is given as base URL so relative links and scripts in the page resolve
            // against it. If reading fails, the exception is only logged and the returned view
            // shows an empty web view.
            category_webview.loadDataWithBaseURL(Constants.DOMAIN, string, "text/html; charset=UTF-8", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }
}
