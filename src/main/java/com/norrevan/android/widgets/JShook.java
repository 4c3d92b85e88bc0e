/*
 * Bridges a web page's JavaScript to native Android features: the WebView calls the
 * @JavascriptInterface methods, which open activities, change login state held in the application
 * object, create or join live rooms, start WeChat payment, share to WeChat, QQ and Weibo, report
 * device location and store small files. Most methods take one string that CommonTools.parseParam
 * turns into a key/value map, while the file methods parse JSON. Results go back to the page by
 * posting a Runnable on the owning FwWebView that loads a "javascript:" URL naming a page
 * function. WeChat and Weibo sharing runs in steps: a share method stores its values and a target
 * code in fields, asyncGet fetches the thumbnail, and the Handler builds the SDK request from
 * those fields. The context must be an Activity, since the constructor and many methods cast it.
 */
package com.norrevan.android.widgets;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.Poi;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.model.LatLng;
import com.norrevan.android.BaseApplication;
import com.norrevan.android.R;
import com.norrevan.android.activity.common.SPSearchCommonActivity_;
import com.norrevan.android.config.Constants;
import com.norrevan.android.live.LiveCache;
import com.norrevan.android.live.activity.LiveRoomActivity;
import com.norrevan.android.live.activity.QRCodeScanActivity;
import com.norrevan.android.live.liveStreaming.PublishParam;
import com.norrevan.android.live.server.LiveServerHttpClient;
import com.norrevan.android.live.server.entity.RoomInfoEntity;
import com.norrevan.android.ui.AreaActivity;
import com.norrevan.android.ui.HomeActivity;
import com.norrevan.android.ui.ImageviewActivity;
import com.norrevan.android.ui.LoginActivity;
import com.norrevan.android.ui.MapActivity;
import com.norrevan.android.ui.UserActivity;
import com.norrevan.android.ui.VideoplayerActivity;
import com.norrevan.android.ui.WebviewActivity;
import com.norrevan.android.utils.CommonTools;
import com.norrevan.android.utils.LocationInterface;
import com.norrevan.android.utils.Update;
import com.norrevan.android.utils.Util;
import com.netease.nim.uikit.common.ui.dialog.DialogMaker;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Implements WbShareCallback so that Weibo share outcomes can be reported to the user as toasts
 * through the three callbacks near the end of the class.
 */
class JShook implements WbShareCallback{
    Context context;
    BaseApplication baseApplication;
    IWXAPI wx_api;
    /**
     * Reset to false at the start of bLive and bView, and set to true only when the user cancels
     * the bLive progress dialog; both server callbacks check it before opening a room, so a reply
     * that arrives after a cancel does not start the room screen.
     */
    boolean cancelEnterRoom = false;
    /**
     * The WebView this bridge serves; methods post Runnables on it to run script callbacks and
     * title-bar changes on its thread.
     */
    FwWebView page;
    WbShareHandler shareHandler;

    Tencent tencent;
    /**
     * Shared by shareQq and shareQzone; it toasts the completion object's text, the SDK error
     * message, or a fixed cancel message.
     */
    private IUiListener iUiListener  = new IUiListener() {
        @Override
        public void onComplete(Object o) {
            CommonTools.showShortToast(context,o.toString());
        }

        @Override
        public void onError(UiError uiError) {
            CommonTools.showShortToast(context,uiError.errorMessage);
        }

        @Override
        public void onCancel() {
            CommonTools.showShortToast(context,"您取消了分享");
        }
    };

    /**
     * These four fields carry the latest share request from a share method to the Handler; a later
     * share call overwrites them, and the Handler reads whatever values they hold when it runs,
     * not the values of the call that queued the message.
     */
    String share_title = "";
    String share_url = "";
    String share_desc = "";
    String share_img = "";
    /**
     * Target code copied into Message.what by asyncGet: 0 for a WeChat chat, 1 for the WeChat
     * timeline, 4 for Weibo; any other value falls to the Handler's default case and nothing is
     * sent.
     */
    int what = 0;
    /**
     * Receives the message posted by asyncGet, whose obj is either image bytes to use as the
     * thumbnail or null when there is none.
     */
    private Handler handler  = new Handler() {
        public void handleMessage(Message message) {

            // Values come from the shared fields at handling time; the message itself carries only
            // the target code and the image bytes.
            String title = share_title;
            String url    = share_url;
            String desc    = share_desc;
            String img    = share_img;

            switch (message.what){
                // Codes 1 and 0 build the same WeChat webpage message; they differ only in the
                // scene chosen further down.
                case 1:
                case 0:
                    WXWebpageObject webpage = new WXWebpageObject();
                    webpage.webpageUrl = url;
                    WXMediaMessage msg = new WXMediaMessage(webpage);
                    msg.title = title;
                    msg.description = desc;

                    if(message.obj != null){
                        // If the bytes are not a decodable image, decodeByteArray gives null and
                        // the message is sent without a thumbnail.
                        Bitmap bmp = BitmapFactory.decodeByteArray((byte[])message.obj, 0, ((byte[])message.obj).length);
                        if(bmp != null){
                            // The thumbnail is forced to 120x120 whatever the source aspect ratio;
                            // the full-size bitmap is recycled right after because only the scaled
                            // copy is used.
                            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                            bmp.recycle();
                            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
                        }
                    }
                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    req.transaction = Util.buildTransaction("webpage");
                    req.message = msg;
                    // Code 0 maps to WXSceneSession (a chat), and code 1 maps to WXSceneTimeline.
                    req.scene = message.what == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
                    wx_api.sendReq(req);
                    break;
                // The Weibo path passes the full decoded bitmap to setThumbImage with no scaling,
                // unlike the 120x120 WeChat thumbnail.
                case 4:
                    //新浪微博分享
                    WebpageObject mediaObject = new WebpageObject();
                    // A fresh GUID is generated for each share, so repeated shares of the same
                    // page get distinct identifiers.
                    mediaObject.identify = Utility.generateGUID();
                    mediaObject.title = title;
                    mediaObject.description = desc;
                    // 设置缩略图
                    if(message.obj != null){
                        Bitmap bmp = BitmapFactory.decodeByteArray((byte[])message.obj, 0, ((byte[])message.obj).length);
                        mediaObject.setThumbImage(bmp);
                    }

                    // 设置其他数据
                    mediaObject.actionUrl = url;
                    mediaObject.defaultText = title;
                    WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
                    weiboMessage.mediaObject = mediaObject;
                    shareHandler.shareMessage(weiboMessage, false);
                    break;
                default:
                    break;
            }
        };
    };
    /**
     * Creates the QQ, Weibo and WeChat SDK handles once for each bridge and initializes the Baidu
     * map SDK with the application context. The cast at 176 means the context has to be an
     * Activity.
     */
    JShook(Context c,BaseApplication baseApp,FwWebView page){
        context = c;
        this.page = page;
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID",context);

        // Weibo registration uses the application context, and the AuthInfo lists the redirect URL
        // and the requested permission scopes as one comma-separated string.
        WbSdk.install(context.getApplicationContext(),
                new AuthInfo(context,"YOUR_WEIBO_APP_KEY","https://www.mall.example","email,direct_messages_read,direct_messages_write,"
                        + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                        + "follow_app_official_microblog,"
                        + "invitation_write"));

        Activity cur_activity = (Activity) context;
        // Inside UserActivity, the Weibo handler and the WeChat API are bound to the static
        // HomeActivity.instance instead of the current screen, so that field must already be set
        // when this bridge is built there.
        if(cur_activity instanceof UserActivity){
            shareHandler = new WbShareHandler(HomeActivity.instance);
            wx_api = WXAPIFactory.createWXAPI(HomeActivity.instance, "YOUR_WX_APP_ID");
        } else {
            shareHandler = new WbShareHandler(cur_activity);
            wx_api = WXAPIFactory.createWXAPI(cur_activity,"YOUR_WX_APP_ID");
        }

        // Both SDKs are registered here, before any sendReq or shareMessage call that the
        // JavaScript methods make later.
        shareHandler.registerApp();
        wx_api.registerApp("YOUR_WX_APP_ID");
        baseApplication = baseApp;
        //初始化百度地图
        SDKInitializer.initialize(baseApp.getApplicationContext());
    }
    /**
     * Asks WeChat for an authorization code with the userinfo scope; the state string tags the
     * request so that whoever receives the response can recognize it, and this class does not
     * handle that response.
     */
    @JavascriptInterface
    public void weixin_bind(){
        // Stops with a toast when the API is absent or WeChat is not installed, so no request is
        // sent to a missing app.
        if(wx_api == null || (wx_api != null && !wx_api.isWXAppInstalled())){
            CommonTools.showShortToast(context,"您未安装微信，请安装微信先");
            return;
        }

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "com_norrevan_android_weixin_bind";
        wx_api.sendReq(req);
    }
    /**
     * Fetches WeChat prepay parameters for order_sn from the server and hands them to WeChat. The
     * HTTP GET runs synchronously on the thread that called this method, and the login token comes
     * from the application's stored data.
     */
    @JavascriptInterface
    public void weipay(String datas){
        Map<String, String> pp = CommonTools.parseParam(datas);
        String order_sn = pp.get("order_sn");
        String extData = pp.get("ext_data");
        String url = Constants.WEIPAY_URL + "?client=android&order_sn=" + order_sn + "&token=" + baseApplication.get_appdata().getString("token");

        try {
           byte[] buf = Util.httpGet(url);

            if(buf != null && buf.length > 0){
                String content = new String(buf);
                JSONObject json = new JSONObject(content);
               // A reply with a "retcode" key counts as an error and its "retmsg" is shown;
               // otherwise all seven prepay keys must exist. For example, a reply lacking "sign"
               // throws a JSONException, which the catch below reports with the exception message.
               if(json != null && !json.has("retcode")){
                    PayReq req = new PayReq();
                    req.appId		= json.getString("appid");
                    req.partnerId		= json.getString("partnerid");
                    req.prepayId		= json.getString("prepayid");
                    req.packageValue	= json.getString("package");
                    req.nonceStr		= json.getString("noncestr");
                    req.timeStamp		= json.getString("timestamp");
                    req.sign            = json.getString("sign");
                    wx_api.sendReq(req);
                }else{
                    CommonTools.showShortToast(context,"发起支付失败：" + json.getString("retmsg"));
                }
            }else{
                CommonTools.showShortToast(context,"发起支付失败");
            }
        }catch (Exception e) {
            CommonTools.showShortToast(context,"发起支付失败：" + e.getMessage());
        }
    }
    @JavascriptInterface
    public void copy(String content){
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content.trim());
        CommonTools.showShortToast(context,"复制成功");
    }
    @JavascriptInterface
    public void openWindow(String url){
        boolean hideTitleBar = false;
        if(
                url.contains("items/module/show") ||
                        url.contains("items/module/lists") ||
                        url.contains("items/module/merchant") ||
                        url.contains("items/module/index")||
                        url.contains("sns/index/home")||
                        url.contains("merchant/mcenter/index")||
                        url.contains("api/city/change")
                ){
            hideTitleBar = true;
        }
        CommonTools.openWebview(context,url,hideTitleBar);
    }
    @JavascriptInterface
    public void openWindowFull(String url){
        CommonTools.openWindowFull(context,url);
    }
    @JavascriptInterface
    public void closeWindow(){
       ((Activity) context).finish();
    }
    @JavascriptInterface
    public void openWindowSetting(String url){
        if (url.length() == 0)
            return;

        Intent intent = new Intent();
        Bundle tmp_bundle = new Bundle();
        tmp_bundle.putString("url", url);
        intent.putExtras(tmp_bundle);
        intent.setClass(context, WebviewActivity.class);
        ((Activity) context).startActivityForResult(intent, 1);
        ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    @JavascriptInterface
    public void openSearch(){
        Intent intent = new Intent(context, SPSearchCommonActivity_.class);
        context.startActivity(intent);
    }
    @JavascriptInterface
    public void logOut(){
        baseApplication.__set_username("");
        baseApplication.__set_lasstime(new Long(0));
        baseApplication.__set_token("");
        baseApplication.setAuth("");
        baseApplication.setMerchant("0");
        baseApplication.__save_login_info();

        Intent mIntent = new Intent();
        mIntent.putExtra("has_logout", true);
        ((Activity) context).setResult(1,mIntent);
        ((Activity) context).finish();
    }
    @JavascriptInterface
    public void login(){
        Intent intent = new Intent();
        intent.setClass(context,LoginActivity.class);
        ((Activity) context).startActivityForResult(intent, 999);
        ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    @JavascriptInterface
    public void videoPlay(String datas){
        Map<String, String> pp = CommonTools.parseParam(datas);
        String url = pp.get("url");
        String title = pp.get("title");
        String thumb = pp.get("thumb");

        if (!"".equals(url)) {
            if ("".equals(title))
                title = "视频播放";
            Intent intent = new Intent(context, VideoplayerActivity.class);
            intent.putExtra("url", url);
            intent.putExtra("title", title);
            intent.putExtra("thumb", thumb);
            ((Activity) context).startActivity(intent);

        }
    }
    @JavascriptInterface
    public void imgPreview(String datas){
        System.out.println(datas);
        Map<String, String> pp = CommonTools.parseParam(datas);
        String imgs = pp.get("imgs");
        String position = pp.get("position");
        if (!imgs.equals("")) {
            String img[] = imgs.split("\\^");
            // A string of separators only, such as "^", splits into an empty array because
            // String.split drops trailing empty strings, so no viewer opens.
            if (img.length != 0) {
                Intent intent = new Intent(context, ImageviewActivity.class);
                Bundle b = new Bundle();
                b.putStringArray("imgs", img);
                b.putInt("position", Integer.parseInt(position));
                intent.putExtras(b);

                ((Activity) context).startActivity(intent);
            }
        }
    }
    @JavascriptInterface
    public void Call(String tel) {
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        ((Activity) context).startActivity(intent);

    }
    @JavascriptInterface
    public void bLive(){
        cancelEnterRoom = false;

        DialogMaker.showProgressDialog(context, null, "创建房间中", true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelEnterRoom = true;
            }
        }).setCanceledOnTouchOutside(false);

        LiveServerHttpClient.getInstance().createRoom((Activity)context, new LiveServerHttpClient.LiveServerHttpCallback<RoomInfoEntity>() {
            @Override
            public void onSuccess(RoomInfoEntity roomInfoEntity) {
                // The numeric room id is turned into a string by concatenation, the form
                // LiveRoomActivity.startLive takes here.
                String roomId = "" + roomInfoEntity.getRoomid();
                String push_url = roomInfoEntity.getPushUrl();

                LiveCache.setRoomInfoEntity(roomInfoEntity);// 缓存RoomInfo
                PublishParam publishParam = new PublishParam();
                publishParam.pushUrl = push_url;
                publishParam.definition = "LD";
                publishParam.openVideo = true;
                publishParam.openAudio = true;
                publishParam.useFilter = true;
                publishParam.faceBeauty = false; // 关闭美颜
                if (!cancelEnterRoom) {
                    LiveRoomActivity.startLive(context, roomId, publishParam);
                }

                DialogMaker.dismissProgressDialog();
            }

            @Override
            public void onFailed(int code, String errorMsg) {
                CommonTools.showShortToast(context, errorMsg);
                DialogMaker.dismissProgressDialog();
            }
        });
    }
    @JavascriptInterface
    public void bView(String datas){
        Map<String, String> pp = CommonTools.parseParam(datas);
        int mode = pp.containsKey("mode") ? ("1".equals(pp.get("mode")) ? 1 : 0) : 0;
        String value = pp.get("value");
        cancelEnterRoom = false;
        // A final copy of mode lets the anonymous callback read it.
        final int currentMode = mode;
        LiveServerHttpClient.getInstance().getRoomInfo(mode, value, new LiveServerHttpClient.LiveServerHttpCallback<RoomInfoEntity>() {
            @Override
            public void onSuccess(RoomInfoEntity roomInfoEntity) {
                DialogMaker.dismissProgressDialog();
                LiveCache.setRoomInfoEntity(roomInfoEntity);// 缓存RoomInfo
                // Only status 1 or 3 counts as live; any other status shows a toast and opens
                // nothing.
                if (!(roomInfoEntity.getStatus() == 1 || roomInfoEntity.getStatus() == 3)) {
                    CommonTools.showShortToast(context, "当前房间, 不在直播中");
                } else {
                    if (!cancelEnterRoom) {
                        if(currentMode == 0){
                            LiveRoomActivity.startAudience(context, roomInfoEntity.getRoomid() + "", roomInfoEntity.getRtmpPullUrl(), true);
                        }else {
                            LiveRoomActivity.startAudience(context, roomInfoEntity.getRoomid() + "", value, true);
                        }
                    }
                }
            }

            @Override
            public void onFailed(int code, String errorMsg) {
                CommonTools.showShortToast(context, errorMsg);
                DialogMaker.dismissProgressDialog();
            }
        });
    }
    @JavascriptInterface
    public void Alert(String message) {
        CommonTools.showShortToast(context,message);
    }
    @JavascriptInterface
    public void setUser(String data) {
        Map<String, String> returns = CommonTools.parseParam(data);
        baseApplication.__set_username(returns.get("username"));
        baseApplication.__set_userid(returns.get("userid"));
        baseApplication.__set_token(returns.get("token"));
        baseApplication.setAuth(returns.get("auth"));
        baseApplication.__set_lasstime(Long.parseLong(returns.get("lasttime")));
        baseApplication.setMerchant(returns.get("merchant"));
        baseApplication.__save_login_info();
    }

    @JavascriptInterface
    public void Toast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
    @JavascriptInterface
    public void forAreaResult(String datas){
        Map<String, String> pp = CommonTools.parseParam(datas);
        String area_name = pp.get("area_name");
        String area_id = pp.get("area_id");
        Intent mIntent = new Intent();
        mIntent.putExtra("area_name", area_name);
        mIntent.putExtra("area_id", area_id);

        ((Activity) context).setResult(997, mIntent);
        ((Activity) context).finish();
    }
    @JavascriptInterface
    public void showAreaResult(){
        ((Activity) context).startActivityForResult(new Intent(context, AreaActivity.class), 997);
    }
    @JavascriptInterface
    public void setDataT(String datas){
        Map<String, String> pp = CommonTools.parseParam(datas);
        String callback = pp.get("callback");
        String data = pp.get("data");
        baseApplication.setSetData(callback,data);
    }
    @JavascriptInterface
    public void getVersion() {

        final FwWebView fwWebView = page;
        fwWebView.post(new Runnable() {
            @Override
            public void run() {
                String data = "{versionClient:\"Android\",versionCode:\"" + CommonTools.getVersionCode(context) + "\",versionName:\"" + CommonTools.getVersionName(context) + "\"}";
                fwWebView.loadUrl("javascript:showVersion(" + data + ")");
            }
        });
    }
    @JavascriptInterface
    public void update() {
        String mSavePath = Constants.BASE_PATH;
        //检查软件更新
        Update update = new Update(context, Constants.CHECK_UPDATE_URL, mSavePath);
        update.checkUpdate(true);
    }
    @JavascriptInterface
    public void setPageSetting(String setting){
        final FwWebView fwWebView = page;

        fwWebView.setPageSetting(setting);

    }
    @JavascriptInterface
    public void shareQq(String datas){
        Map<String,String> pp = CommonTools.parseParam(datas);
        String title = pp.get("title");
        String url = pp.get("url");
        String desc = pp.get("desc");
        String img = pp.get("img");

        Bundle params = new Bundle();
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY,desc);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL,img);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME, Constants.APP_NAME);
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        tencent.shareToQQ((Activity) context, params,iUiListener);
    }
    @JavascriptInterface
    public void shareQzone(String datas){
        Map<String,String> pp = CommonTools.parseParam(datas);
        String title = pp.get("title");
        String url = pp.get("url");
        String desc = pp.get("desc");
        String img = pp.get("img");

        Bundle params = new Bundle();
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, url);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY,desc);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL,img);
        params.putInt("cflag", 1);
        tencent.shareToQQ((Activity) context, params,iUiListener);
    }
    /**
     * Sends the Handler exactly one message per call, tagged with the current target code. With no
     * image URL the message is sent at once with a null obj; a network failure also gives null; a
     * non-success HTTP status gives the bundled share_logo drawable encoded as bytes; a success
     * gives the response body bytes. The OkHttp callbacks run on OkHttp's own threads, and
     * sendMessage hands the work to the Handler.
     */
    private void asyncGet(){
        if(share_img != null && !share_img.equals("")) {
            OkHttpClient client = new OkHttpClient();
            //创建一个Request
            final Request request = new Request.Builder().get().url(share_img).build();

            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    Message message = handler.obtainMessage();
                    message.what = what;
                    message.obj = null;
                    handler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Message message = handler.obtainMessage();
                    message.what = what;
                    if (response.isSuccessful()) {
                        // ResponseBody.bytes() reads the whole body and closes it, so this branch
                        // needs no separate close.
                        message.obj = response.body().bytes();
                    }else{
                        // An unsuccessful response is closed here because its body is never read.
                        response.close();
                        message.obj = Util.bmpToByteArray(BitmapFactory.decodeResource(context.getResources(), R.drawable.share_logo), true);
                    }
                    handler.sendMessage(message);
                }
            });
        }else{
            Message message = handler.obtainMessage();
            message.what = what;
            message.obj = null;
            handler.sendMessage(message);
        }
    }
    @JavascriptInterface
    public void shareWxTimeline(String datas){
        Map<String,String> pp = CommonTools.parseParam(datas);
        share_title = pp.get("title");
        share_url = pp.get("url");
        share_desc = pp.get("desc");
        share_img = pp.get("img");

        what = 1;
        asyncGet();
    }
    @JavascriptInterface
    public void shareWxFriend(String datas){
        Map<String,String> pp = CommonTools.parseParam(datas);
        share_title = pp.get("title");
        share_url = pp.get("url");
        share_desc = pp.get("desc");
        share_img = pp.get("img");

        what = 0;
        asyncGet();
    }

    @Override
    public void onWbShareSuccess() {
        CommonTools.showShortToast(context,"分享成功");
    }

    @Override
    public void onWbShareFail() {
        CommonTools.showShortToast(context,"分享失败");
    }

    @Override
    public void onWbShareCancel() {
        CommonTools.showShortToast(context,"取消了分享");
    }
    @JavascriptInterface
    public void shareSinaWb(String datas){
        Map<String,String> pp = CommonTools.parseParam(datas);
        share_title = pp.get("title");
        share_url = pp.get("url");
        share_desc = pp.get("desc");
        share_img = pp.get("img");

        what = 4;
        asyncGet();

    }
    @JavascriptInterface
    public void map(String datas){
        Map<String,String> pp = CommonTools.parseParam(datas);
        double lat = Double.parseDouble(pp.get("lat"));
        double lon = Double.parseDouble(pp.get("lng"));
        String addr = pp.get("addr");
        String name = pp.get("name");

        LatLng pt_end = new LatLng(lat,lon);

        Bundle b = new Bundle();
        b.putBoolean("show_map",true);
        b.putString("addr",addr);
        b.putString("name",name);

        b.putDouble("end_pos_lat",pt_end.latitude);
        b.putDouble("end_pos_lon",pt_end.longitude);

        Intent intent = new Intent();
        intent.putExtras(b);
        intent.setClass(context, MapActivity.class);
        ((Activity) context).startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }
    @JavascriptInterface
    public void getLocaction(){

        final FwWebView fwWebView = page;
        LocationInterface locationInterface = new LocationInterface(context);
        locationInterface.start(new BDAbstractLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                //此处的BDLocation为定位结果信息类，通过它的各种get方法可获取定位相关的全部结果

                String loc = "{";
                // A null result or a server error yields just "{}", so the page gets an empty
                // object with no "state" key.
                if (location != null && location.getLocType() != BDLocation.TypeServerError) {

                    loc += "\"time\":\"" + location.getTime() + "\",";
                    loc += "\"loctype\":\"" + String.valueOf(location.getLocType()) + "\",";
                    //获取定位类型、定位错误返回码，具体信息可参照类参考中BDLocation类中的说明
                    loc += "\"latitude\":\"" + String.valueOf(location.getLatitude()) + "\",";
                    //获取纬度信息
                    loc += "\"lontitude\":\"" + String.valueOf(location.getLongitude()) + "\",";
                    //获取经度信息
                    loc += "\"radius\":\"" + String.valueOf(location.getRadius()) + "\",";
                    //获取定位精准度
                    loc += "\"countrycode\":\"" + location.getCountryCode() + "\",";
                    //获取地址信息
                    loc += "\"country\":\"" + location.getCountry() + "\",";
                    loc += "\"province\":\"" + location.getProvince() + "\",";
                    loc += "\"citycode\":\"" + location.getCityCode() + "\",";
                    loc += "\"city\":\"" + location.getCity() + "\",";
                    loc += "\"district\":\"" + location.getDistrict() + "\",";
                    loc += "\"street\":\"" + location.getStreet() + "\",";
                    loc += "\"addr\":\"" + location.getAddrStr() + "\",";

                    loc += "\"locationdescribe\":\"" + location.getLocationDescribe() + "\",";
                    // Every POI name is followed by ";", so two POIs named A and B give "A;B;" and
                    // no POIs give an empty string.
                    StringBuffer sb = new StringBuffer(256);

                    if (location.getPoiList() != null && !location.getPoiList().isEmpty()) {
                        for (int i = 0; i < location.getPoiList().size(); i++) {
                            Poi poi = location.getPoiList().get(i);
                            sb.append(poi.getName() + ";");
                        }
                    }
                    loc += "\"poi\":\"" + sb + "\",";
                    // A "describe" text is added only for the location types tested here; for any
                    // other type the object has no "describe" key, while "state" is still
                    // "success".
                    if (location.getLocType() == BDLocation.TypeGpsLocation) {

                        loc += "\"describe\":\"gps定位成功\",";

                    } else if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
                        loc += "\"describe\":\"网络定位成功\",";

                    } else if (location.getLocType() == BDLocation.TypeOffLineLocation) {

                        loc += "\"describe\":\"离线定位成功，离线定位结果也是有效的\",";
                    } else if (location.getLocType() == BDLocation.TypeServerError) {

                        loc += "\"describe\":\"服务端网络定位失败，可以反馈IMEI号和大体定位时间到loc-bugs@baidu.com，会有人追查原因\",";
                    } else if (location.getLocType() == BDLocation.TypeNetWorkException) {

                        loc += "\"describe\":\"网络不同导致定位失败，请检查网络是否通畅\",";
                    } else if (location.getLocType() == BDLocation.TypeCriteriaException) {

                        loc += "\"describe\":\"无法获取有效定位依据导致定位失败，一般是由于手机的原因，处于飞行模式下一般会造成这种结果，可以试着重启手机\",";
                    }
                    loc += "\"state\":\"success\"";
                }
                loc += "}";

                final String locations = loc;
                // Stopping before the post ends the request after this first result; the string is
                // copied to a final local so the posted Runnable can read it.
                locationInterface.stop();
               fwWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        fwWebView.loadUrl("javascript:setLocation(" + locations + ")");
                    }
                });
            }
            @Override
            public void onConnectHotSpotMessage(String s, int i) {

            }
        });
    }
    @JavascriptInterface
    public void hideTitleBar() {
        final FwWebView fwWebView = page;
        fwWebView.post(new Runnable() {
            @Override
            public void run() {
                fwWebView.hideTitleBar();
            }
        });
    }
    @JavascriptInterface
    public void setBarTitle(String datas) {
        Map<String,String> pp = CommonTools.parseParam(datas);
        final String title = pp.get("title");
        final FwWebView fwWebView = page;

        fwWebView.post(new Runnable() {
            @Override
            public void run() {
                fwWebView.setPagetitle(title);
            }
        });
    }
    @JavascriptInterface
    public void showCa() {
    }

    @JavascriptInterface
    public void Scan(){
        Intent intent = new Intent();
        intent.setClass(context,QRCodeScanActivity.class);
        ((Activity) context).startActivityForResult(intent,998);
        ((Activity) context).overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @JavascriptInterface
    public void setItemObj(String data){
        JSONObject tmp_data = null;
        try {
            tmp_data = new JSONObject(data);
            String key = tmp_data.getString("key");
            String value = tmp_data.getString("data");
            if(!TextUtils.isEmpty(key)){
                FileOutputStream fos = context.openFileOutput(key + ".json", Context.MODE_PRIVATE);
                fos.write(value.getBytes());
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void clearItem(String datas) {
        JSONObject tmp_data = null;
        try {
            tmp_data = new JSONObject(datas);
            String key = tmp_data.getString("key");
            String value = tmp_data.getString("data");
            if(!TextUtils.isEmpty(key)){
                FileOutputStream fos = context.openFileOutput(key + ".json", Context.MODE_PRIVATE);
                fos.write(value.getBytes());
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void getItem(String datas){
        Map<String,String> pp = CommonTools.parseParam(datas);
        final String key = pp.get("key");
        final String callback = pp.get("callback");
        final String paras = pp.get("paras");

        final FwWebView fwWebView = page;

        try {

            FileInputStream inStream = context.openFileInput(key + ".json");
            byte[] buffer = new byte[1024];
            StringBuilder sb = new StringBuilder();
            int hasRead = 0;
            while ((hasRead = inStream.read(buffer)) != -1) {
                sb.append(new String(buffer, 0, hasRead));
            }
            inStream.close();

            final String data = sb.toString();

            fwWebView.post(new Runnable() {
                @Override
                public void run() {
                    fwWebView.loadUrl("javascript:" + callback + "(" + JSONObject.quote(key) + "," + paras + JSONObject.quote(data) + ")");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void pageCacheObj(String data){
        JSONObject tmp_data = null;
        try {
            tmp_data = new JSONObject(data);
            String key = tmp_data.getString("key");
            String value = tmp_data.getString("page");
            if(!TextUtils.isEmpty(key)){
                FileOutputStream fos = context.openFileOutput(key + ".html", Context.MODE_PRIVATE);
                fos.write(value.getBytes());
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void getPushServiceIsRunning() {
        boolean  isRunning = CommonTools.isServiceRunning(context,"com.norrevan.android.service.UmengPushIntentService");
        System.out.println(isRunning);
        if (isRunning) {
                final FwWebView fwWebView = page;
                fwWebView.post(new Runnable() {
                    @Override
                    public void run() {
                        fwWebView.loadUrl("javascript:pushServiceIsRunning()");
                    }
                });
        }
    }
}
