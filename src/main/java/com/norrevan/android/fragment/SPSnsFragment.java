/*
 * Shows the circle page in a web view that keeps every link inside itself and serves four common
 * scripts and styles from the app's assets instead of the network. Cookies are synced before the
 * first load.
 */
package com.norrevan.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;

import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.widgets.FwWebView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;

/**
 * 周边商家动态（同OrderActivity）：圈子页面，常用js/css用assets中的副本
 */
public class SPSnsFragment extends SPBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_web, container, false);
        FwWebView fwWebView = (FwWebView) view.findViewById(R.id.webview);
        initWebView(fwWebView);
        fwWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps navigation in this view rather
                // than handing the link elsewhere.
                view.loadUrl(url);
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                String[] files = {"js/sns.js", "js/weui.min.js", "js/jquery.js", "css/weui.new.css"};
                for (String file : files) {
                    // Matching is on the file name after the first slash, so "css/weui.new.css"
                    // matches any URL containing "weui.new.css", e.g. one ending
                    // "/static/weui.new.css?v=3". That URL is then answered from
                    // assets/css/weui.new.css.
                    if (url.contains(file.substring(file.indexOf('/') + 1))) {
                        try {
                            // The MIME type comes from the URL's extension, e.g. "css" for the URL
                            // above.
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                            return new WebResourceResponse(mimeType, "UTF-8", getActivity().getAssets().open(file));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // null lets the web view fetch the resource normally, which also happens when
                // opening an asset failed.
                return null;
            }
        });
        synCookies();
        fwWebView.loadUrl(Constants.CIRCLE_URL);
        return view;
    }
}
