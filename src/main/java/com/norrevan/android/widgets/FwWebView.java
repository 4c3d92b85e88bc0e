/*
 * Builds a self-contained browser screen: init inflates a title bar with back and close buttons,
 * creates a JavaScript-enabled WebView below it, and stacks a hidden error panel over the same
 * area. The chrome client copies page titles into the title bar and drives a shared loading dialog
 * and the has_loaded flag from progress reports. Callers configure the WebView through
 * pass-through setters, then call loadUrl, which adds session and area query parameters from the
 * application object to https URLs. setEmptyView swaps the WebView for the error panel, whose
 * refresh button reloads the current URL. The host context must be an Activity, because back and
 * close cast it to one and finish it.
 */
package com.norrevan.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norrevan.android.BaseApplication;
import com.norrevan.android.R;
import com.norrevan.android.utils.AppData;
import com.norrevan.android.utils.CommonTools;
import com.norrevan.android.utils.UrlPara;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class FwWebView extends RelativeLayout {

	private Context context;
	protected Typeface iconfont = null;
	private WebView mWebView = null;
	Button iconfont_back = null;
	Button iconfont_close = null;
	TextView pagetitle = null;
	RelativeLayout __layout_titlebar = null;
	LinearLayout __layout_titlebar2 = null;
	private ProgressBar progressBar = null;
	/**
	 * Shared dialog from LoadingDialog.getInstance, shown while progress is below 100 and hidden
	 * at 100.
	 */
	private LoadingDialog progressBar_circle = null;
	private boolean isAdd = false;
	private String callback;
	/**
	 * Parsed by setPageSetting from a single string; each call replaces the whole map rather than
	 * merging into it.
	 */
	private Map<String, String> pageSetting = new HashMap();
	View empty_layout;
	private BaseApplication baseApp;
	private AppData appData;
	/**
	 * Set to true when a load reports 100% progress, and reset to false only by the https branch
	 * of loadUrl.
	 */
	private boolean has_loaded =false;

	public FwWebView(Context context) {
		super(context);
		this.context = context;
		this.baseApp = (BaseApplication) context.getApplicationContext();
		init();
	}

	public FwWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.baseApp = (BaseApplication) context.getApplicationContext();
		this.appData = this.baseApp.get_appdata();
		// Reads the optional callback attribute; the TypedArray is recycled before init runs.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.loadedcallback);
		this.callback = ta.getString(R.styleable.loadedcallback_callback);
		ta.recycle();
		init();
	}

	public FwWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.baseApp = (BaseApplication) context.getApplicationContext();
		this.appData = this.baseApp.get_appdata();
		init();
	}

	/**
	 * This title bar is separate from the one inflated in init, and only setForceHideTitlebar acts
	 * on it.
	 */
	public void setTitleBar(LinearLayout titlebar) {
		this.__layout_titlebar2 = titlebar;
	}

	public void setForceHideTitlebar() {
		if (this.__layout_titlebar2 != null) {
			this.__layout_titlebar2.setVisibility(View.GONE);
		}
	}

	public void setEmptyView(boolean show) {
		if (show) {
			// Shows a fixed error title and hides the WebView; the error panel uses the same
			// layout params, so it fills the same area below the title bar.
			this.pagetitle.setText("数据读取错误");
			this.mWebView.setVisibility(View.GONE);
			this.empty_layout.setVisibility(View.VISIBLE);
			// bind the refresh button only once
			if (this.empty_layout.getTag()!="hasBind") {
				this.empty_layout.setTag("hasBind");
				this.empty_layout.findViewById(R.id.refresh_btn).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Reloads whatever URL the WebView last held, so a retry keeps any query
						// parameters that loadUrl appended.
						String url = mWebView.getUrl();
						System.out.println(url);
						mWebView.loadUrl(url);
					}
				});
			}
		} else {
			this.mWebView.setVisibility(View.VISIBLE);
			this.empty_layout.setVisibility(View.GONE);
		}
	}

	private void init() {
		// The back and close buttons draw their labels with this icon font.
		this.iconfont = Typeface.createFromAsset(this.context.getAssets(), "iconfont/iconfont.ttf");
		this.progressBar_circle = LoadingDialog.getInstance(getContext());
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.titlebar, null);
		addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		this.iconfont_back = ((Button) layout.findViewById(R.id.__btn_back));
		this.iconfont_close = ((Button) layout.findViewById(R.id.__btn_close));
		this.__layout_titlebar = ((RelativeLayout) layout.findViewById(R.id.__layout_titlebar));

		this.iconfont_back.setTypeface(this.iconfont);
		this.iconfont_close.setTypeface(this.iconfont);

		this.pagetitle = ((TextView) layout.findViewById(R.id.__text_page_title));

		// Close starts hidden; its listener casts context to Activity and finishes it.
		this.iconfont_close.setVisibility(View.GONE);
		this.iconfont_close.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) context).finish();
			}
		});
		this.iconfont_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back walks the WebView history first and finishes the Activity only when there
				// is no earlier page.
				if (mWebView != null) {
					if (mWebView.canGoBack()) {
						mWebView.goBack();
					} else {
						((Activity) context).finish();
					}
				}
			}
		});
		this.mWebView = new WebView(context);
		// The default user agent is read first so the fixed suffix is appended to it rather than
		// replacing it.
		String ua = mWebView.getSettings().getUserAgentString();
		this.mWebView.getSettings().setJavaScriptEnabled(true);
		this.mWebView.getSettings().setUserAgentString(ua+";FuWanBroswer;FWB-Android");

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Both the WebView and the error panel get these params, so they overlap below the title
		// bar and setEmptyView decides which one is visible.
		layoutParams.addRule(RelativeLayout.BELOW, R.id.__layout_titlebar);
		addView(this.mWebView);
		this.empty_layout = inflater.inflate(R.layout.empty_layout, null);
		this.addView(this.empty_layout);
		this.empty_layout.setVisibility(View.GONE);
		this.empty_layout.setLayoutParams(layoutParams);

		this.mWebView.setHorizontalScrollBarEnabled(false);
		this.mWebView.setVerticalScrollBarEnabled(false);
		this.mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		this.mWebView.setLayoutParams(layoutParams);
		this.progressBar_circle.hide();
		this.mWebView.setWebChromeClient(new WebChromeClient() {
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (pagetitle != null) {
					pagetitle.setText(title);
				}
			}

			// A page calling window.close finishes the Activity that owns the WebView.
			public void onCloseWindow(WebView webView) {
				super.onCloseWindow(webView);
				((Activity) webView.getContext()).finish();
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// At 100 the page counts as loaded; any lower value, including 0 at the start of
				// each new navigation, shows the dialog again.
				if (newProgress == 100) {
					mWebView.setVisibility(View.VISIBLE);
					progressBar_circle.hide();
					has_loaded = true;
				}else{
					progressBar_circle.show();
				}
			}
		});
	}

	public boolean is_loaded() {
		return has_loaded;
	}

	public TextView getPagetitle() {
		return this.pagetitle;
	}

	public void setPagetitle(String title) {
		if (this.pagetitle != null) {
			this.pagetitle.setText(title);
		}
	}


	public View getEmptyLayout() {
		return this.empty_layout;
	}

	public String getUrl() {
		return this.mWebView.getUrl();
	}

	public LoadingDialog getProgressBar_circle() {
		return this.progressBar_circle;
	}

	public void hideTitleBar() {
		this.__layout_titlebar.setVisibility(View.GONE);
	}

	public void hideBackBtn() {
		this.iconfont_back.setVisibility(View.GONE);
	}

	/**
	 * Exposes a JShook bound to this view to page scripts under the name jshook; it should be
	 * added before loadUrl so the first page can use it.
	 */
	public void addJavascriptInterface() {
		this.mWebView.addJavascriptInterface(new JShook(this.context, this.baseApp, this), "jshook");
	}

	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		this.mWebView.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	public boolean canGoBack() {
		return this.mWebView.canGoBack();
	}

	/**
	 * Applies the same rule as the title bar back button: go back in history, otherwise finish the
	 * Activity.
	 */
	public void goBack() {
		if (this.mWebView.canGoBack()) {
			this.mWebView.goBack();
		} else {
			((Activity) this.context).finish();
		}
	}

	public void setClickable(boolean value) {
		this.mWebView.setClickable(value);
	}

	public void setUseWideViewPort(boolean value) {
		this.mWebView.getSettings().setUseWideViewPort(value);
	}

	public void setSupportZoom(boolean value) {
		this.mWebView.getSettings().setSupportZoom(value);
	}

	public void setJavaScriptEnabled(boolean value) {
		this.mWebView.getSettings().setJavaScriptEnabled(value);
	}

	public void setBuiltInZoomControls(boolean value) {
		this.mWebView.getSettings().setBuiltInZoomControls(value);
	}

	/**
	 * Turns on DOM storage and the app cache in the app's cache directory, capped at 8388608 bytes
	 * (8 × 1024 × 1024, which is 8 MiB), and allows file access.
	 */
	public void CommonSetting() {
		this.mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		this.mWebView.getSettings().setDomStorageEnabled(true);
		this.mWebView.getSettings().setAppCacheMaxSize(8388608L);
		String appCachePath = getContext().getCacheDir().getAbsolutePath();
		this.mWebView.getSettings().setAppCachePath(appCachePath);
		this.mWebView.getSettings().setAllowFileAccess(true);
		this.mWebView.getSettings().setAppCacheEnabled(true);
	}

	public void setCacheMode(int value) {
		this.mWebView.getSettings().setCacheMode(value);
	}

	public void setWebViewClient(WebViewClient value) {
		this.mWebView.setWebViewClient(value);
	}

	public void setWebChromeClient(WebChromeClient value) {
		this.mWebView.setWebChromeClient(value);
	}

	/**
	 * Returns default_text only when the key is absent; a key that is present with a null value
	 * still returns null, because containsKey is checked rather than the value.
	 */
	public String getPageSetting(String key, String default_text) {
		String value = default_text;
		if (this.pageSetting.containsKey(key)) {
			value = this.pageSetting.get(key);
		}
		return value;
	}

	/**
	 * Same lookup as above, with an empty string as the default.
	 */
	public String getPageSetting(String key) {
		String value = "";
		if (this.pageSetting.containsKey(key)) {
			value = this.pageSetting.get(key);
		}
		return value;
	}

	/**
	 * Returns the live map itself, so any change the caller makes also affects later
	 * getPageSetting lookups.
	 */
	public Map<String, String> getPageSettings() {
		return this.pageSetting;
	}

	public void setPageSetting(String setting) {
		this.pageSetting = CommonTools.parseParam(setting);
	}

	public void loadUrl(String url) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// The setting is found by reflection on the settings object and switched off; on
				// API levels below 16 the step is skipped, and any reflection failure is printed
				// while loading still continues.
				Class<?> clazz = this.mWebView.getSettings().getClass();
				Method method = clazz.getMethod("setAllowUniversalAccessFromFileURLs", new Class[]{Boolean.TYPE});
				if (method != null) {
					method.invoke(this.mWebView.getSettings(), new Object[]{Boolean.valueOf(false)});
				}
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		if (url.indexOf("https://") < 0) {
			this.mWebView.loadUrl(url);
		} else {
			// Sets the token, area id and name, location area and position from the application
			// object as query parameters on the URL.
			UrlPara urlPara = new UrlPara(url);
			urlPara.set("token", this.baseApp.__get_token());
			urlPara.set("area_id", this.baseApp.__get_areaid());
			urlPara.set("area_name", this.baseApp.__get_areaname());
			urlPara.set("loc_areaid", this.baseApp.__get_locareaid());
			urlPara.set("pos", this.baseApp.__get_locpos());

			// Reset so that is_loaded reports false until the new page reaches 100% progress.
			this.has_loaded = false;
			this.mWebView.loadUrl(urlPara.tostring());
		}
	}
}
