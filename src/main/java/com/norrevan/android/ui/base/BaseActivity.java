package com.norrevan.android.ui.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.norrevan.android.BaseApplication;
import com.norrevan.android.utils.AppData;

/**
 * Base of the app's web and helper screens: the application state, the icon font, cookies for the
 * shop's pages and receivers of the app's own broadcasts. Subclasses call findViewById() and
 * initView() themselves after setContentView.
 */
public abstract class BaseActivity extends Activity {
    public BaseApplication baseApp;
    public AppData appData;
    protected Typeface iconfont = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseApp = (BaseApplication) getApplication();
        appData = baseApp.get_appdata();
        // The icon font is loaded once per created screen and applied to the title bar's glyph
        // buttons.
        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
    }

    /**
     * Subclasses call this after setContentView and before initView, which uses the views found
     * here.
     */
    protected abstract void findViewById();

    protected abstract void initView();

    /** Sets one "name=value" cookie for the domain in the web views' cookie store. */
    public void synCookies(Context context, String domain, String cookie) {
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are accepted before setting. flush writes the store to disk, so the cookie
        // outlives the process.
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(domain, cookie);
        cookieManager.flush();
    }

    /** Registers the receiver for the app's own broadcasts of these actions. */
    public void registerReceiver(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // From API 33 a runtime receiver declares whether other apps may reach it.
        // RECEIVER_NOT_EXPORTED admits only this app's broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    public void DisplayToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
