/*
 * Hosts the app's web pages in an FwWebView and connects them to native features. It loads a start
 * URL from the intent extras and serves listed script and stylesheet requests from bundled assets.
 * It hands payment URLs to the payment SDK, injects per-host script and style into pages from
 * other hosts, and answers page file inputs through a picture selector. onCreate reads the extras
 * and registers the activity with baseApp, then findViewById configures the view, sets cookies and
 * loads the URL, and initView registers the broadcast receiver. Pending file-chooser callbacks sit
 * in uploadFile and uploadFiles until a selection, cancel, dismiss, onResume or finish broadcast
 * answers and clears them.
 */
package com.norrevan.android.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.ui.base.BaseActivity;
import com.norrevan.android.utils.CommonTools;
import com.norrevan.android.utils.SPStringUtils;
import com.norrevan.android.utils.Util;
import com.norrevan.android.widgets.FwWebView;
import com.norrevan.android.widgets.LoadingDialog;
import com.norrevan.android.widgets.PictureSelecter;
import com.norrevan.picture.lib.model.PictureConfig;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class WebviewActivity extends BaseActivity {

	/**
	 * Wrapper view that supplies the title text view, the empty/error layout and the page settings
	 * read by the file chooser.
	 */
	private FwWebView fwwebview = null;
	
	/**
	 * Starts as Constants.BASE_URL in onCreate and is replaced only by a non-empty "url" extra;
	 * findViewById loads it.
	 */
	private String url = "";
	WebView webview = null;
	private TextView pagetitle = null;

	private boolean isAdd = false;

	private Uri camera_save_image = null;
	private Uri image_crop = null;

	/**
	 * Must be set in onCreate before findViewById runs, because that is where it is applied.
	 */
	private boolean hideTitleBar = false;

	/**
	 * Callback from the openFileChooser variants, which take a single Uri; non-null means the page
	 * is still waiting for an answer.
	 */
	private ValueCallback<Uri> uploadFile;
	/**
	 * Callback from onShowFileChooser, which takes an array of Uris; it is answered with null
	 * whenever the choice is abandoned.
	 */
	private ValueCallback<Uri[]> uploadFiles;
	/**
	 * Shown while page progress is below 100 and hidden at 100 by onProgressChanged.
	 */
	private LoadingDialog progressBar_circle;

	/**
	 * unregisterReceiver throws if the receiver is not registered, so the catch keeps onStop from
	 * failing; onRestart registers it again through initView.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		try {
			if(receiver != null) {
				unregisterReceiver(receiver);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * initView registers this receiver for three actions, but it acts only on
	 * "app.activity.finish", answering any pending chooser with null so the page stops waiting.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// 收到结束广播时取消未完成的文件选择
			if(intent.getAction().equals("app.activity.finish")) {
				if(uploadFile != null){
					uploadFile.onReceiveValue(null);
					uploadFile = null;
				}
				if(uploadFiles != null){
					uploadFiles.onReceiveValue(null);
					uploadFiles = null;
				}
			}
		}
	};

	boolean has_register = false;

	/**
	 * Runs once from onCreate after setContentView; the clients and cookies must be in place
	 * before the final loadUrl so that the first request already carries them.
	 */
	@Override
	protected void findViewById() {
		fwwebview = (FwWebView) findViewById(R.id.webview);
		pagetitle = fwwebview.getPagetitle();
		progressBar_circle = LoadingDialog.getInstance(this);

		fwwebview.setClickable(true);
		fwwebview.setUseWideViewPort(true);
		fwwebview.setSupportZoom(true); // 可以缩放
		fwwebview.setBuiltInZoomControls(true); // 显示放大缩小
		fwwebview.setJavaScriptEnabled(true); // 支持js
		fwwebview.addJavascriptInterface();
		fwwebview.setCacheMode(WebSettings.LOAD_DEFAULT);
		Log.e("webview", String.valueOf(hideTitleBar));
		if(hideTitleBar){
			fwwebview.hideTitleBar();
		}

		fwwebview.CommonSetting();

		fwwebview.setWebViewClient(new WebViewClient() {

			// Every navigation is first offered to the payment SDK; if it does not take the URL,
			// the URL is loaded in this same view, and returning true keeps navigation out of any
			// external browser.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				/**
				 * 交由支付宝拦截支付地址，
				 * 支付返回后查询结果并给出提示
				 */
				PayTask task = new PayTask(WebviewActivity.this);
				boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
					@Override
					public void onPayResult(final H5PayResultModel result) {
						// After payment the SDK's return URL is fetched with "&ajax=1" appended,
						// and a toast is shown only when the JSON body has state "success"; an
						// empty URL, an empty body or a parse error shows nothing.
						final String url = result.getReturnUrl();
						if(!TextUtils.isEmpty(url)) {
							try {
								byte [] buf = Util.httpGet(url + "&ajax=1");
								if(buf != null && buf.length > 0){
									String content = new String(buf);
									JSONObject json = new JSONObject(content);
									if(json != null && "success".equals(json.get("state"))){
										CommonTools.showShortToast(WebviewActivity.this,"支付成功，处理中，请稍等…");
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				});
				if(!isIntercepted){
					view.loadUrl(url);
				}
				return true;
			}

			// Returning null lets the request go to the network; a response is built only when the
			// URL contains a listed file name but not that name followed by "?v=" and the app
			// version code.
			@Override
			@TargetApi(21)
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				WebResourceResponse response=null;
				String url = request.getUrl().toString();
                String[] jss = {"sns.js","weui.min.js","main.js","jquery.js","jshook.js","template.js","common.js"};
                for(String js : jss){
                    // Example with version code 12: ".../main.js?v=11" contains "main.js" but not
                    // "main.js?v=12", so assets/www/Js/main.js is served; ".../main.js?v=12" goes
                    // to the network. Matching is by substring, so later matches in the list
                    // overwrite earlier ones.
                    if(url.contains(js) && !url.contains(js + "?v=" + CommonTools.getVersionCode(getBaseContext()))) {
                        try {
                            // If the asset cannot be opened, the IOException is logged and
                            // response keeps its earlier value, which may be null.
                            InputStream localCopy = getAssets().open("www/Js/" + js);
                            // The MIME type comes from the URL's extension, so a ".js" or ".css"
                            // URL gets the matching type.
                            response = new WebResourceResponse(MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
                                    , "UTF-8", localCopy);
                        } catch (IOException e) {
                            e.printStackTrace();
                            System.out.println(e.toString());
                        }
                    }
                }
                String[] css = {"weui.new.css","main.css","common.css","show.css"};
                for(String cs : css){
                    if(url.contains(cs) && !url.contains(cs + "?v=" + CommonTools.getVersionCode(getBaseContext()))) {
                        try {
                            InputStream localCopy = getAssets().open("www/Css/" + cs);
                            response = new WebResourceResponse(MimeTypeMap.getSingleton()
                                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(url))
                                    , "UTF-8", localCopy);
                        } catch (IOException e) {
                            e.printStackTrace();
                            System.out.println(e.toString());
                        }
                    }
                }
				return response;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			// Failed script and stylesheet loads are ignored; any other failed request replaces
			// the page with the empty view and an error title.
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				super.onReceivedError(view, request, error);
				if(!request.getUrl().toString().contains(".js") && !request.getUrl().toString().contains(".css")) {
					fwwebview.setEmptyView(true);
					pagetitle.setText("数据读取错误");
					// The refresh listener is set again on each error; it reloads the view's
					// current URL and hides the empty view.
					fwwebview.getEmptyLayout().findViewById(R.id.refresh_btn).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String url = fwwebview.getUrl();
							System.out.println(url);
							fwwebview.loadUrl(url);
							fwwebview.setEmptyView(false);
						}
					});
				}
			}
		});
		fwwebview.setWebChromeClient(new WebChromeClient() {

			// The alert is displayed but confirmed at once, so page JavaScript continues without
			// waiting for the user.
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());

				builder.setTitle("提示").setMessage(message).setPositiveButton("确定", null);

				// 屏蔽所有按键
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						Log.v("onJsAlert", "keyCode==" + keyCode + "event=" + event);
						return true;
					}
				});
				// 禁止响应按back键的事件
				builder.setCancelable(false);
				AlertDialog dialog = builder.create();
				dialog.show();
				result.confirm();// 没有绑定按钮事件，直接confirm
				return true;
			}

			// The openFileChooser overloads each store the single-Uri callback and start the same
			// chooser flow, passing both fields so any array callback still pending is carried
			// along.
			public void openFileChooser(ValueCallback<Uri> uploadMsgs) {
				Log.i("test", "openFileChooser 2");
				uploadFile = uploadMsgs;
				openFileChooseProcess(uploadFile,uploadFiles);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				Log.i("test", "openFileChooser 1");
				uploadFile = uploadMsg;
				openFileChooseProcess(uploadFile,uploadFiles);
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				Log.i("test", "openFileChooser 3");
				uploadFile = uploadMsg;
				openFileChooseProcess(uploadFile,uploadFiles);
			}

			// 支持多张上传
			@Override
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallbacks, FileChooserParams fileChooserParams) {
				Log.i("test", "openFileChooser 4:" + valueCallbacks.toString());
				// Returning true tells the web view this activity will call valueCallbacks itself.
				uploadFiles = valueCallbacks;
				openFileChooseProcess(uploadFile,uploadFiles);
				return true;
			}

			// Pages whose host does not contain the host of Constants.DOMAIN get a loading title
			// instead of their own; for example, host "shop.x.org" contains "x.org" and keeps its
			// title.
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				String _url = view.getUrl();
				try {
					URL url = new URL(_url);
					if(!url.getHost().contains(new URL(Constants.DOMAIN).getHost())) {
						pagetitle.setText("加载中……");
						return;
					}
				} catch (Exception e) {
					// If either URL fails to parse, the exception is logged and the page title is
					// shown as usual.
					e.printStackTrace();
				}
				if(pagetitle != null) pagetitle.setText(title);
				if(title.toLowerCase().contains("error")) {

				}
			}
			// Runs when the page asks to close its window, and ends the activity.
			@Override
			public void onCloseWindow(WebView webView) {
				super.onCloseWindow(webView);
				// 关闭当前Activity
				finish();
			}

			// 网页加载进度
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// At 100 percent the view is shown and the loading dialog is hidden; any lower
				// value shows the dialog again.
				if (newProgress == 100) {
					fwwebview.setVisibility(View.VISIBLE);
					fwwebview.setForceHideTitlebar();
					progressBar_circle.hide();
					String _url = view.getUrl();
					try {
						URL url = new URL(_url);
						String host = url.getHost();
						// Pages on the app's domain and javascript: URLs get nothing injected; for
						// other hosts, a script and a stylesheet named after the host are loaded
						// from DOMAIN + "public/third/".
						if(host.contains(new URL(Constants.DOMAIN).getHost()) || _url.contains("javascript:")) return;
						// The value falls between 100000 and 999999 and works as a cache buster;
						// for example, Math.random() 0.25 gives (2.25 + 1) * 100000 = 325000.
						int num = (int)((Math.random() * 9 + 1)*100000);
						// 为第三方页面注入对应的脚本和样式
						String js = "var script = document.createElement('script');";
						js += "script.type = 'text/javascript';";
						js += "script.src = '" + Constants.DOMAIN + "public/third/" + host + ".js?t=" + num + "';";
						js += "var head=document.getElementsByTagName('head')[0];";
						js += "head.appendChild(script);";
						js += "var css = document.createElement('link');";
						js += "css.type = 'text/css';";
						js += "css.rel = 'stylesheet';";
						js += "css.href = '" + Constants.DOMAIN + "public/third/" + host + ".css?t=" + num + "';";
						js += "head.appendChild(css);";
						view.loadUrl("javascript:" + js);
					}catch (Exception e){
						e.printStackTrace();
					}
                } else {
					progressBar_circle.show();
				}
			}
		});
		fwwebview.CommonSetting();
		synCookies(this, Constants.DOMAIN, "gVB9Ha_auth" + "=" + appData.getString("auth"));
		synCookies(this, Constants.DOMAIN, "gVB9Ha_areaid" + "=" + appData.getString("area_id"));
		synCookies(this, Constants.DOMAIN, "gVB9Ha_loc_areaid" + "=" + appData.getString("loc_area_id"));
		synCookies(this, Constants.DOMAIN, "gVB9Ha_pos" + "=" + appData.getString("loc_pos"));
		fwwebview.loadUrl(url);
	}

	/**
	 * The "types" page setting decides the flow: "image,video" counts 2 and shows the image/video
	 * popup, while a single type or none opens the selector directly.
	 */
	private void openFileChooseProcess(final ValueCallback<Uri> uploadFile1, final ValueCallback<Uri[]> uploadFiles1) {
		/**
		 * 打开文件选择窗口
         * 允许 video，图片
		 */
		final String type = fwwebview.getPageSetting("types");
		int types = 0;
		if(type.indexOf("image") >= 0){
			types++;
		}
		if(type.indexOf("video") >= 0){
			types++;
		}
		final PictureSelecter pictureSelecter = new PictureSelecter(this, new PictureConfig.OnSelectResultCallback() {

			@Override
			public void onSelectSuccess(List<LocalMedia> resultList) {
				// 将选择的文件回传给网页
				if (resultList != null) {
					// The captured callbacks are put back first, because onResume may have set the
					// fields to null in the meantime.
					uploadFile = uploadFile1;
					uploadFiles = uploadFiles1;
					if (uploadFile != null) {
						// A single-Uri callback gets only the first item's original path, never
						// its cropped path.
						uploadFile.onReceiveValue(Uri.fromFile(new File(resultList.get(0).getPath())));
						uploadFile = null;
					}
					if (uploadFiles != null) {
						Uri[] res = new Uri[resultList.size()];
						for (int i = 0; i < resultList.size(); i++) {
							// When the page setting "crop" is "true", each returned Uri points at
							// the cropped file instead of the original.
							if(fwwebview.getPageSetting("crop").equals("true") ){
								res[i] = Uri.fromFile(new File(resultList.get(i).getCutPath()));
							}else {
								res[i] = Uri.fromFile(new File(resultList.get(i).getPath()));
							}
						}
						uploadFiles.onReceiveValue(res);
						uploadFiles = null;
					}
				}
			}
		});
		// The page settings are applied before the popup buttons override "type" with image or
		// video.
		pictureSelecter.setting(fwwebview.getPageSettings());

		if(types == 2){
			final PopupWindow popupWindow;
			// An array so the inner listeners can change it; it is set before dismiss so that
			// onDismiss does not treat a pick as a cancel.
			final boolean[] picking = {false};
			View popView = View.inflate(this, R.layout.popmenu, null);
			Button btn_image = (Button) popView.findViewById(R.id.btn_image);
			Button btn_video = (Button) popView.findViewById(R.id.btn_video);
			Button bt_cancle = (Button) popView.findViewById(R.id.btn_pop_cancel);

			//获取屏幕的宽、高
			int width = getResources().getDisplayMetrics().widthPixels;
			// Example: a 1920-pixel-high screen gives 1920 * 1 / 3 = 640 pixels.
			int height = getResources().getDisplayMetrics().heightPixels*1/3;
			//设置弹窗的宽度,高度
			popupWindow = new PopupWindow(popView, width, height);
			popupWindow.setAnimationStyle(R.anim.fade_in_menu);
			// Focusable and outside-touchable let the back key and outside taps close the popup,
			// and onDismiss treats that as a cancel.
			popupWindow.setFocusable(true);
			popupWindow.setOutsideTouchable(true);

			btn_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					picking[0] = true;
					pictureSelecter.setting("type","image");
					pictureSelecter.open();
					popupWindow.dismiss();
				}
			});
			btn_video.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					picking[0] = true;
					pictureSelecter.setting("type","video");
					pictureSelecter.open();
					popupWindow.dismiss();
				}
			});
			//取消弹窗
			bt_cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					if (uploadFiles != null) {
						uploadFiles.onReceiveValue(null);
						uploadFiles = null;
					}
					if (uploadFile != null) {
						uploadFile.onReceiveValue(null);
						uploadFile = null;
					}
				}
			});

			//监听消失，为了移除背景阴影
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
				@Override
				public void onDismiss() {
					// Undoes the 0.5 dimming applied before the popup was shown.
					WindowManager.LayoutParams lp = getWindow().getAttributes();
					lp.alpha = 1.0f;
					getWindow().setAttributes(lp);
					// 未选图片或视频就关闭（点外部、返回键）时，同取消
					if (!picking[0]) {
						bt_cancle.performClick();
					}
				}
			});
			//加一个背景阴影
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.alpha = 0.5f;
			getWindow().setAttributes(lp);
			// Centred on screen and moved 50 pixels down.
			popupWindow.showAtLocation(popView, Gravity.CENTER, 0, 50);
		}else{
			pictureSelecter.open();
		}
	}


	/**
	 * Only one JavaScript call runs per resume, in this order: a stored bind code, then a stored
	 * data callback, otherwise reload_data with the token. Each stored value is cleared after use.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(fwwebview != null){
			String code = baseApp.getWeixincode();
			String setdatacallback = baseApp.getSetDataCallback();
			if (!SPStringUtils.isEmpty(code)) {
				// JSONObject.quote turns the code into an escaped JavaScript string literal.
				fwwebview.loadUrl("javascript:weixinBindCode(" + JSONObject.quote(code) + ");");
				baseApp.setWeixincode("");
			} else if(!SPStringUtils.isEmpty(setdatacallback)) {
				String setdatadata = baseApp.getSetDataData();
				// The callback name and its data are inserted into the script as they are stored.
				fwwebview.loadUrl("javascript:" + setdatacallback + "(" + setdatadata + ");");
				baseApp.setSetData("", "");
			} else {
				fwwebview.loadUrl("javascript:reload_data(" + JSONObject.quote(baseApp.__get_token()) + ");");
			}
		}
		// A chooser still pending on resume is answered with null so the page's file input is
		// released.
		if (uploadFile != null) {
			uploadFile.onReceiveValue(null);
			uploadFile = null;
		}
		if (uploadFiles != null) {
			uploadFiles.onReceiveValue(null);
			uploadFiles = null;
		}
	}

	/**
	 * Registers the receiver again, since onStop unregistered it.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		initView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// BASE_URL is the fallback when no usable "url" extra is passed.
		url = Constants.BASE_URL;
		Bundle b = getIntent().getExtras();
		/**
		 * 隐藏顶部标题栏
		 */
		hideTitleBar = b != null && b.getBoolean("hideTitleBar",false);
		Log.e("webview", String.valueOf(hideTitleBar));
		if (b != null && b.containsKey("url") && !TextUtils.isEmpty(b.getString("url"))) {
			url = b.getString("url");
		}
		/**
		 * 从消息中心进入时
		 * 关闭之前的所有界面
		 */
		if(url.contains("merchant/mcenter/message") || url.contains("user/center/message")) {
			// Message-center URLs finish every tracked activity and clear the list, leaving this
			// activity as the only entry.
			for(Activity act : baseApp.getActivities()){
				act.finish();
			}
			baseApp.clearActivities();
			baseApp.setActivities(this);
		} else {
			baseApp.setActivities(this);
		}
		setContentView(R.layout.activity_webview);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		findViewById();
		initView();
	}

	/**
	 * Uses BaseActivity's registerReceiver with three action names; only "app.activity.finish" has
	 * handling in receiver.
	 */
	@Override
	protected void initView() {
		registerReceiver(receiver,
				"app.activity.finish",
				"app.action.refresh.data",
				"app.action.crop_data");
		has_register = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the web history first, and the default handling runs only when there is no
		// earlier page.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && fwwebview.canGoBack()) {
			fwwebview.goBack(); // goBack()表示返回WebView的上一页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 扫码结果回传给网页
		if(requestCode == 998) {
			if(resultCode == RESULT_OK){
				final String url = data.getStringExtra("result");
				fwwebview.loadUrl("javascript:scan_result(" + JSONObject.quote(url) + ")");
				return;
			}
		}
	}
}
