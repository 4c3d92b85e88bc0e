/*
 * Hosts a full-screen web page in an FwWebView and links it to native features. Payment links are
 * offered to PayTask before loading, requests for sns.js are served from bundled assets, and page
 * file inputs open a PictureSelecter. onCreate picks the start URL, then findViewById configures
 * the view, syncs login and location cookies, and loads the page. The two chooser callback fields
 * are shared by the chrome client, the selection callback, onResume, the menu's cancel button and
 * the broadcast receiver; each path that ends a request gives the page a value or null and clears
 * the field. The receiver is registered in initView and unregistered in onStop, so onRestart
 * registers it again.
 */
package com.norrevan.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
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
import com.norrevan.android.utils.Util;
import com.norrevan.android.widgets.FwWebView;
import com.norrevan.android.widgets.LoadingDialog;
import com.norrevan.android.widgets.PictureSelecter;
import com.norrevan.picture.lib.model.PictureConfig;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;

public class FullwebActivity extends BaseActivity{
	private FwWebView fwwebview =null;
	
	private String url = "";
	WebView webview = null;
	private TextView pagetitle = null;
	private LoadingDialog progressBar_circle = null;


	/**
	 * Callback from the older openFileChooser overloads; it takes a single Uri, or null when the
	 * choice is abandoned.
	 */
	private ValueCallback<Uri> uploadFile;
	/**
	 * Callback from onShowFileChooser; it takes an array of Uris, or null when the choice is
	 * cancelled.
	 */
	private ValueCallback<Uri[]> uploadFiles;
	
	private boolean isAdd= false;

	private Uri camera_save_image = null;
	private Uri image_crop = null;
	
	@Override
	protected void onStop() {
		super.onStop();
		// Unregistering a receiver that is not registered throws, so the exception is caught and
		// logged rather than breaking the stop.
		try {
			unregisterReceiver(receiver);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void findViewById() {
		fwwebview = (FwWebView) this.findViewById(R.id.webview);
		pagetitle = fwwebview.getPagetitle();
		progressBar_circle  = fwwebview.getProgressBar_circle();
		fwwebview.setClickable(true);
		fwwebview.setUseWideViewPort(true);// 设置此属性，可任意比例缩放
		fwwebview.setSupportZoom(true);//表示支持缩放
		fwwebview.setBuiltInZoomControls(true);
		fwwebview.setJavaScriptEnabled(true);
		fwwebview.addJavascriptInterface();
		fwwebview.setCacheMode(WebSettings.LOAD_DEFAULT);// 默认缓存模式
		fwwebview.CommonSetting();
		
		fwwebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				// Every navigation is first offered to PayTask. When PayTask does not claim the
				// URL, the same view loads it. True is returned either way, so the link is never
				// handed to another app.
				PayTask task = new PayTask(FullwebActivity.this);
				boolean isIntercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
					
					@Override
					public void onPayResult(final H5PayResultModel result) {

						// A payment result with no return URL ends here. Otherwise the return URL
						// is fetched with &ajax=1 appended. A toast is shown only when the JSON
						// reply has state equal to success; fetch or parse errors are logged.
						String url = result.getReturnUrl();
						if(TextUtils.isEmpty(url)) return ;
						
						try {
							byte[] buf = Util.httpGet(url+ "&ajax=1");
							if (buf != null && buf.length > 0) {
								String content = new String(buf);
								JSONObject json = new JSONObject(content);
								if (json!= null && "success".equals(json.get("state"))) {
									CommonTools.showShortToast(FullwebActivity.this, "支付成功");
								}
								
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				});

				if (!isIntercepted) {
					view.loadUrl(url);
				}
				
				return true;
			}
			
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				
				WebResourceResponse resp = null;
				// Below Honeycomb, resp stays null, which lets the view load the request normally.
				// From Honeycomb on, any URL containing sns.js is answered with the bundled asset
				// of that name. If the asset cannot be opened, the default response from super is
				// kept.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					resp = super.shouldInterceptRequest(view, url);
					if (url.contains("sns.js")) {
						try {
							// 更改为本地代码
							resp = new WebResourceResponse("text/javascript", "UTF-8", getAssets().open("sns.js"));
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				return resp;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}


		});
		
		fwwebview.setWebChromeClient(new WebChromeClient(){
			// The three legacy overloads each store the single-file callback and start the same
			// chooser flow as onShowFileChooser.
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType){
				Log.i("test", "openFileChooser 1");
				uploadFile = uploadMsg;
				openFileChooseProcess(uploadFile,uploadFiles);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsgs) {
				Log.i("test", "openFileChooser 2");
				uploadFile = uploadMsgs;
				openFileChooseProcess(uploadFile,uploadFiles);
			}

			@Override
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				Log.i("test", "openFileChooser 3");
				uploadFile = uploadMsg;
				openFileChooseProcess(uploadFile,uploadFiles);
			}

			@Override
			public boolean onShowFileChooser(WebView webView,
					ValueCallback<Uri[]> filePathCallback,
					FileChooserParams fileChooserParams) {
				// Returning true tells the view this request is handled, so filePathCallback must
				// later receive a value or null.
				Log.i("test", "openFileChooser 4:"+filePathCallback.toString());
				uploadFiles = filePathCallback;
				openFileChooseProcess(uploadFile,uploadFiles);
				return true;
			}


			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				if (pagetitle != null) {
					pagetitle.setText(title);
				}
			}

			@Override
			public void onCloseWindow(WebView webView) {
				super.onCloseWindow(webView);
				FullwebActivity.this.finish();
			}

			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				// The loading dialog stays visible for every progress value below 100.
				if (newProgress == 100) {
					progressBar_circle.hide();
				} else {
					progressBar_circle.show();
				}
			}
		});
		fwwebview.CommonSetting();
		// Each value from appData is written as a cookie for Constants.DOMAIN before loadUrl, so
		// the first page request already carries the login and area data.
		synCookies(this, Constants.DOMAIN, "gVB9Ha_auth="+appData.getString("auth"));
		synCookies(this, Constants.DOMAIN, "gVB9Ha_areaid="+appData.getString("area_id"));
		synCookies(this, Constants.DOMAIN, "gVB9Ha_loc_areaid="+appData.getString("loc_area_id"));
		synCookies(this, Constants.DOMAIN, "gVB9Ha_pos="+appData.getString("loc_pos"));
		fwwebview.loadUrl(url);
		
	}
	private void openFileChooseProcess(final ValueCallback<Uri> uploadFile,final  ValueCallback<Uri[]> uploadFiles) {
		
		String type = fwwebview.getPageSetting("types");		
		int types = 0;
		if(type.indexOf("image")>=0){
			types+=1;
		}
		if(type.indexOf("video")>=0){
			types+=1;
		}
		
		final PictureSelecter pictureSelecter =new  PictureSelecter(this, new PictureConfig.OnSelectResultCallback(){
			
			@Override
			public void onSelectSuccess(List<LocalMedia> resultList) {
				// The callbacks captured when the chooser opened are written back into the fields
				// first, because onResume or the receiver may have cleared the fields while the
				// selector was showing.
				if(resultList != null) {
					 FullwebActivity.this.uploadFile = uploadFile;
					 FullwebActivity.this.uploadFiles = uploadFiles;
					// The single-Uri callback can take only one file, so only the first selected
					// item is passed.
					if (FullwebActivity.this.uploadFile != null) {
						FullwebActivity.this.uploadFile.onReceiveValue(Uri.fromFile(new File(resultList.get(0).getPath())));
						FullwebActivity.this.uploadFile = null;
					}
					if (FullwebActivity.this.uploadFiles != null) {
						Uri[] res = new Uri[resultList.size()];
						for(int i=0;i<resultList.size();i++){
							// When the page setting crop is true, the cropped file path is used
							// for each item instead of the original path.
							if(FullwebActivity.this.fwwebview.getPageSetting("crop").equals("true")){
								res[i] = Uri.fromFile(new File(resultList.get(i).getCutPath()));
							}else{
								res[i] = Uri.fromFile(new File(resultList.get(i).getPath()));
							}
						}
						FullwebActivity.this.uploadFiles.onReceiveValue(res);
						FullwebActivity.this.uploadFiles = null;
					}
				}
			}});
		
		
		// The selector takes the page's settings; the menu buttons below only override its type
		// before opening it.
		pictureSelecter.setting(FullwebActivity.this.fwwebview.getPageSettings());
		if(types ==2){
			View popView = View.inflate(this, R.layout.popmenu, null);
			Button btn_image =  (Button)popView.findViewById(R.id.btn_image);
			Button btn_video =  (Button)popView.findViewById(R.id.btn_video);
			Button bt_cancle =  (Button)popView.findViewById(R.id.btn_pop_cancel);
			int width = getResources().getDisplayMetrics().widthPixels;
			// The menu spans the full width and a third of the height, for example 640 pixels on a
			// screen 1920 pixels tall.
			int height = 1*(getResources().getDisplayMetrics().heightPixels)/3;
			final PopupWindow popupWindow = new PopupWindow(popView,
					width, height);
			popupWindow.setAnimationStyle(R.anim.fade_in_menu);
			btn_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pictureSelecter.setting("type", "image");
					pictureSelecter.open();
					popupWindow.dismiss();
				}
			});
			btn_video.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pictureSelecter.setting("type", "video");
					pictureSelecter.open();
					popupWindow.dismiss();
				}
			});
			bt_cancle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
					// Cancelling answers any pending callback with null, so the page's file input
					// is released and can be used again.
					if(FullwebActivity.this.uploadFiles!=null){
						FullwebActivity.this.uploadFiles.onReceiveValue(null);
						FullwebActivity.this.uploadFiles = null;
					}
					if(FullwebActivity.this.uploadFile!=null){
						FullwebActivity.this.uploadFile.onReceiveValue(null);
						FullwebActivity.this.uploadFile = null;
					}
				}
			});
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
				@Override
				public void onDismiss() {
					// Restores full opacity; the window is dimmed to half while the menu is shown.
					WindowManager.LayoutParams lp = FullwebActivity.this.getWindow().getAttributes();
					lp.alpha = 1f;
					FullwebActivity.this.getWindow().setAttributes(lp);
				}
			});
			WindowManager.LayoutParams lp = FullwebActivity.this.getWindow().getAttributes();
			lp.alpha = 0.5f;
			FullwebActivity.this.getWindow().setAttributes(lp);
			popupWindow.showAtLocation(popView, Gravity.CENTER, 0, 50);
		}else{
			pictureSelecter.open();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(this.fwwebview!=null){
			// Asks the page to refresh through its reload_data JavaScript function each time the
			// activity comes back to the front.
			this.fwwebview.loadUrl("javascript:reload_data();");
		}
		// A chooser callback still pending at resume is answered with null and cleared.
		if(this.uploadFile!=null){
			this.uploadFile.onReceiveValue(null);
			this.uploadFile = null;
		}
		if(this.uploadFiles!=null){
			this.uploadFiles.onReceiveValue(null);
			this.uploadFiles = null;
		}
		
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// onStop unregistered the receiver, so it is registered again here when the activity comes
		// back.
		initView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The start URL defaults to Constants.BASE_URL and is replaced only by a non-empty url
		// extra. It must be set before findViewById, which ends by loading it.
		url = Constants.BASE_URL;
		Bundle b = getIntent().getExtras();
		if (b != null && b.containsKey("url") && !"".equals(b.getString("url"))) {
			url = b.getString("url");
		}
		
		
		// The layout must be set before findViewById looks up the web view.
		setContentView(R.layout.activity_webview);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		findViewById();
		
		initView();
		
	}

	@Override
	protected void initView() {
		System.out.println(receiver);
		// Listens for three actions, but onReceive acts only on app.activity.finish.
		registerReceiver(receiver, 
				"app.activity.finish", 
				"app.action.refresh.data",
				"app.action.crop_data");
		has_register=true;
		
	}

	boolean has_register = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the page's history first; the activity handles it only when there is
		// no history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && fwwebview.canGoBack()) {
			fwwebview.goBack();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			System.out.println(context);
			System.out.println(intent.getAction());
			// On app.activity.finish, any pending chooser callback is answered with null and
			// cleared; other actions are only logged.
			if (intent.getAction().equals("app.activity.finish")) {
				if (FullwebActivity.this.uploadFile != null) {
					FullwebActivity.this.uploadFile.onReceiveValue(null);
					FullwebActivity.this.uploadFile = null;
				}
				if (FullwebActivity.this.uploadFiles != null) {
					FullwebActivity.this.uploadFiles.onReceiveValue(null);
					FullwebActivity.this.uploadFiles = null;
				}
			}
		}
	};
}
