/*
 * Shows the area-selection web page. After inflating the layout it sets up the FwWebView for
 * JavaScript, zoom and no caching, then loads the area URL with the stored location. findViewById
 * must run before initView, which uses the view it assigns.
 */
package com.norrevan.android.ui;

import android.os.Bundle;
import android.webkit.WebSettings;

import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.ui.base.BaseActivity;
import com.norrevan.android.widgets.FwWebView;

/**
 * 城市
 *
 */
public class AreaActivity extends BaseActivity {
    private FwWebView area;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_area);
        findViewById();
        initView();
    }


    @Override
    public void findViewById() {
        area = (FwWebView) findViewById(R.id.webview);
    }

    @Override
    public void initView() {
        area.setClickable(true);
        area.setUseWideViewPort(true);
        area.setSupportZoom(true);
        area.setBuiltInZoomControls(true);
        area.setJavaScriptEnabled(true);
        area.hideTitleBar();
        area.addJavascriptInterface();
        area.setCacheMode(WebSettings.LOAD_NO_CACHE);
        area.CommonSetting();

        String loc_area_name = appData.getString("loc_area_name");
        String loc_area_id = appData.getString("loc_area_id");
        // The saved area name and id from appData go into the lan and lai query parameters,
        // appended as they are.
        area.loadUrl(Constants.AREA_URL+"?lan="+loc_area_name+"&lai="+loc_area_id);
    }
}
