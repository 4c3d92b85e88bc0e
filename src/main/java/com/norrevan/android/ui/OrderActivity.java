/*
 * Shows the circle page in a FwWebView with session cookies, serves a few common script and style
 * files from bundled assets, and makes the back key a press-twice exit. findViewById does all the
 * setup and the initial load, so initView is left empty. The back key goes through exit, which
 * finishes and ends the process on a second press within two seconds.
 */
package com.norrevan.android.ui;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;

import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.ui.base.BaseActivity;
import com.norrevan.android.utils.CommonTools;
import com.norrevan.android.widgets.FwWebView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.io.InputStream;

public class OrderActivity extends BaseActivity {

    /*定义WebView的引用*/
    private FwWebView fwWebView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        findViewById();
        initView();
    }
    @Override
    protected void findViewById() {
        fwWebView = (FwWebView)findViewById(R.id.webview);
        fwWebView.setClickable(true);
        fwWebView.setUseWideViewPort(true);
        fwWebView.setSupportZoom(true);
        fwWebView.hideBackBtn();
        fwWebView.setBuiltInZoomControls(true);
        fwWebView.setJavaScriptEnabled(true);   //JS可用
        fwWebView.addJavascriptInterface();
        fwWebView.setCacheMode(WebSettings.LOAD_DEFAULT);
        fwWebView.CommonSetting();
        fwWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //在当前WebView中加载页面
                view.loadUrl(url);
                return true;
            }

            // Matching is by substring, so any URL containing jquery.js, for example, is answered
            // from assets/js/jquery.js; a null result lets the WebView fetch from the network.
            @Override
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // 常用的js/css用本地assets中的副本代替
                String url = request.getUrl().toString();
                WebResourceResponse response = null;
                String jss[] = {"sns.js","weui.min.js","jquery.js"};
                String css[] = {"weui.new.css"};
                // Both loops run to the end, so if a URL contained several names, the last
                // matching file is served.
                for (String js:jss){
                    if(url.contains(js)){
                        try {
                            InputStream localCopy = getAssets().open("js/"+js);
                            // The MIME type comes from the requested URL's extension, not from the
                            // asset name.
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                            response = new WebResourceResponse(mimeType,"UTF-8",localCopy);
                        }catch (IOException e){
                            e.printStackTrace();
                            System.out.println(e.toString());
                        }
                    }
                }
                for (String cs:css){
                    if(url.contains(cs)) {
                        try {
                            InputStream localCopy = getAssets().open("css/" + cs);
                            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url));
                            response = new WebResourceResponse(mimeType, "UTF-8", localCopy);
                        } catch (IOException e) {
                            e.printStackTrace();
                            System.out.println(e.toString());
                        }
                    }
                }
                return response;
            }
        });
        // Cookies are synced before the first load so the initial request carries them.
        synCookies(this,Constants.DOMAIN,"gVB9Ha_auth="+baseApp.getAuth());
        synCookies(this,Constants.DOMAIN,"gVB9Ha_areaid="+baseApp.__get_areaid());
        synCookies(this,Constants.DOMAIN,"gVB9Ha_loc_areaid="+baseApp.__get_locareaid());
        synCookies(this,Constants.DOMAIN,"gVB9Ha_pos="+baseApp.__get_locpos());
        fwWebView.loadUrl(Constants.CIRCLE_URL);
    }
    @Override
    protected void initView() {
    }
    //捕获返回键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 limits this to the first event of a press, so holding the key does
        // not trigger exit repeatedly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * Time of the last first press; it starts at 0, so the first back press always falls into the
     * toast branch.
     */
    private long mExitTime;
    public void exit(){
        // A press more than 2000 ms after the recorded one shows the toast and restarts the
        // window; a press within it, such as 1500 ms later, finishes and then ends the whole
        // process with System.exit.
        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            CommonTools.showShortToast(this,"再按一次退出示例应用");
            mExitTime = System.currentTimeMillis();
        }else{
            finish();
            System.exit(0);
        }
    }
}
