/*
 * Shows the category page in an FwWebView and ends the whole process on a double back press.
 * initView loads HTML from a local file first and falls back to the bundled asset. The back key is
 * routed through exit, which needs two presses within two seconds.
 */
package com.norrevan.android.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebSettings;

import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.ui.base.BaseActivity;
import com.norrevan.android.utils.CommonTools;
import com.norrevan.android.widgets.FwWebView;

/**
 * 分类
 *
 */
public class CategoryActivity extends BaseActivity {
    private FwWebView category_webview;
    private long mExitTime;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        findViewById();
        initView();
    }


    @Override
    protected void findViewById() {
        category_webview = (FwWebView)findViewById(R.id.webview);
    }

    @Override
    protected void initView() {
        category_webview.setClickable(true);
        category_webview.setUseWideViewPort(true);
        category_webview.setSupportZoom(true);
        category_webview.setBuiltInZoomControls(true);
        category_webview.setJavaScriptEnabled(true);
        category_webview.addJavascriptInterface();

        category_webview.setCacheMode(WebSettings.LOAD_DEFAULT);

        category_webview.hideTitleBar();
        category_webview.CommonSetting();
        String string = null;
        try {
            // 优先读取本地文件，没有时读取assets中的页面
            string = CommonTools.readLocalFile("all.html", this);
            if(TextUtils.isEmpty(string)){
                string = CommonTools.readFile("www/html/all.html", this);
            }
            // Relative links and scripts in the HTML resolve against Constants.DOMAIN; a read
            // failure is printed and nothing is loaded.
            category_webview.loadDataWithBaseURL(Constants.DOMAIN, string, "text/html; charset=UTF-8", null, null);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Repeats from a held key are ignored, so holding back cannot count as the second press.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    public void exit(){
        // mExitTime starts at 0, so the first press always shows the toast. A press 1,500 ms after
        // that toast exits, while one 2,500 ms after shows the toast again and restarts the
        // window.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {

            CommonTools.showShortToast(this, "再按一次退出富玩生活");
            mExitTime = System.currentTimeMillis();

        } else {
            finish();
            System.exit(0);
        }
    }
}
