/*
 * Drives the login screen: an account and password form plus QQ, Weibo and WeChat sign-in, all of
 * which end in userlogin, which posts one parameter map to the login URL. Each third-party path
 * stores its provider id in the matching *_openid field and sets login_from before calling
 * userlogin(false), while the form path fills username and password and calls userlogin(true).
 * WeChat spans several calls: the SDK request leaves the screen, onResume later reads a code from
 * baseApp, a worker thread trades it for a unionid, and the handler passes that back to the main
 * thread. A successful reply writes the session into baseApp, returns result 999 and closes the
 * screen.
 */
package com.norrevan.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.module.Result_Module;
import com.norrevan.android.ui.base.BaseActivity;
import com.norrevan.android.utils.CommonTools;
import com.norrevan.android.utils.OkHttpUtil;
import com.norrevan.android.utils.PhoneUtils;
import com.google.gson.Gson;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    private Button __btn_back, __btn_close, __btn_register;
    private Button __btn_login_qq, __btn_login_weixin, __btn_login_weibo;

    private TextView __text_page_title;
    private EditText loginaccount;
    private EditText loginpassword;
    private Button find_password;
    private Button loginBtn;
    private ToggleButton isShowPassword;
    public String username;

    /**
     * The provider ids and login_from start as null and are set only by the matching login
     * callback, so until then userlogin puts null into its map and the register URL carries the
     * text null for them. token is only read in this class; when it is non-empty, userlogin(true)
     * accepts an empty password.
     */
    public String password, login_from, token, qq_openid, weibo_openid, weixin_openid;
    private LinearLayout __layout_login_qq;
    private Tencent tencent;
    private SsoHandler mSsoHandler;
    private IWXAPI wx_api;

    private TextView __login_tip;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so getAccess_token's worker thread can post the unionid here and userlogin
     * then starts on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String unionid = msg.getData().getString("unionid");
            weixin_openid = unionid;
            // weixin_openid carries the unionid from the token reply, not the openid, and
            // login_from tells the server which of the three id fields to use.
            login_from = "weixin_openid";
            userlogin(false);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The SDK objects are created before findViewById, because the button listeners attached
        // there use tencent, mSsoHandler and wx_api.
        tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        // The Weibo SDK is installed with an app key, a redirect address and a comma-separated
        // list of requested scopes.
        WbSdk.install(this, new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "https://www.shop.example", "email," +
                "direct_messages_read," +
                "direct_messages_write," +
                "friendships_groups_read," +
                "friendships_groups_write," +
                "statuses_to_me_read," +
                "follow_app_official_microblog," + "invitation_write"));

        // The handler is bound to this activity, and its result comes back through
        // onActivityResult, which forwards it to authorizeCallBack.
        mSsoHandler = new SsoHandler(this);

        wx_api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
        // The app is registered with WeChat here so that the later sendReq from the WeChat button
        // is accepted.
        wx_api.registerApp("YOUR_WEIXIN_APP_ID");

        // findViewById must run before initView, because initView dereferences every view field
        // that it fills.
        findViewById();
        initView();
    }

    @Override
    protected void findViewById() {
        __btn_back = (Button) this.findViewById(R.id.__btn_back);
        __btn_close = (Button) this.findViewById(R.id.__btn_close);
        __text_page_title = (TextView) findViewById(R.id.__text_page_title);
        __login_tip = (TextView) findViewById(R.id.__login_tip);


        loginaccount = (EditText) findViewById(R.id.loginaccount);
        loginpassword = (EditText) findViewById(R.id.loginpassword);
        isShowPassword = (ToggleButton) findViewById(R.id.isShowPassword);
        loginBtn = (Button) findViewById(R.id.login);
        loginBtn.setBackgroundColor(getResources().getColor(R.color.main));

        __btn_register = (Button) findViewById(R.id.__btn_register);
        find_password = (Button) findViewById(R.id.find_password);

        __btn_login_qq = (Button) findViewById(R.id.__btn_login_qq);
        __btn_login_weixin = (Button) findViewById(R.id.__btn_login_weixin);
        __btn_login_weibo = (Button) findViewById(R.id.__btn_login_weibo);

        __btn_login_qq.setOnClickListener(new View.OnClickListener() {

            @SuppressWarnings("static-access")
            @Override
            public void onClick(View v) {
                // A QQ login starts only when the Tencent session is not valid; if the session is
                // still valid, the click does nothing.
                if (!tencent.isSessionValid()) {
                    tencent.login(LoginActivity.this, "all", loginListener);
                }
            }
        });

        __btn_login_weibo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Success, cancel and failure all arrive in SelfWbAuthListener once
                // onActivityResult forwards the Weibo result.
                mSsoHandler.authorize(new SelfWbAuthListener());
            }

        });

        __btn_login_weixin.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (wx_api == null || !wx_api.isWXAppInstalled()) {
                    CommonTools.showShortToast(LoginActivity.this, "您未安装微信，请安装微信先");
                } else {
                    // The request hands off to the WeChat app, and no result comes back to this
                    // listener. This class next sees the outcome in onResume, once baseApp's
                    // WeChat flag is set.
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    req.state = "com_norrevan_android_weixin_login";
                    wx_api.sendReq(req);
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the exchange, so a later resume does not send the same code
        // again.
        if (baseApp.getWexinlogin()) {
            baseApp.setWeixinlogin(false);
            final String code = baseApp.getWeixincode();
            getAccess_token(code);
        }
    }

    // 通过code获取access_token
    private void getAccess_token(final String code) {
        // The code is appended as it arrives, with no encoding, and the reply is expected to be
        // JSON holding openid, access_token and unionid.
        final String path = "https://api.weixin.qq.com/sns/oauth2/access_token?" +
                "appid=" + "YOUR_WEIXIN_APP_ID" +
                "&secret=" + "YOUR_WEIXIN_APP_SECRET" +
                "&code=" + code +
                "&grant_type=authorization_code";
        // getSyncString blocks on the network, and Android rejects network calls on the main
        // thread, so the exchange runs on a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String res = OkHttpUtil.getSyncString(path);
                    JSONObject jsonObject = new JSONObject(res);
                    if (jsonObject != null) {
                        // getString throws when openid or access_token is absent, so a reply
                        // lacking either one falls into the catch and shows 登录失败. The returned
                        // values are not kept.
                        jsonObject.getString("openid").toString().trim();
                        jsonObject.getString("access_token").toString().trim();
                        String unionid = jsonObject.get("unionid").toString().trim();

                        Bundle b = new Bundle();
                        b.putString("unionid", unionid);
                        Message msg = new Message();
                        msg.setData(b);
                        // The unionid travels in the message's Bundle under the same key that
                        // handleMessage reads back.
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Toasts must be shown from the UI thread, so the failure message is posted
                    // back with runOnUiThread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            CommonTools.showShortToast(LoginActivity.this, "登录失败");
                        }
                    });
                }
            }
        }).start();
    }

    // 通过access_token和openid获取用户的昵称和性别信息
    private void getUserMesg(String access_token, String openid) {
        // The request blocks, so a caller has to be off the main thread. The three reads only
        // check that nickname, a numeric sex and headimgurl are present, and any failure is
        // printed and then swallowed.
        String path = "https://api.weixin.qq.com/sns/userinfo?" +
                "access_token=" + access_token +
                "&openid=" + openid;

        try {
            String res = OkHttpUtil.getSyncString(path);
            JSONObject jsonObject = new JSONObject(res);
            if (jsonObject != null) {
                jsonObject.getString("nickname");
                Integer.parseInt(jsonObject.get("sex").toString());
                jsonObject.getString("headimgurl");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The same listener instance is passed to tencent.login and to Tencent.onActivityResultData,
     * so both paths reach doComplete only after BaseUiListener's empty-response checks.
     */
    IUiListener loginListener = new BaseUiListener() {
        @Override
        protected void doComplete(JSONObject values) {
            try {
                // If openid is missing, getString throws and the empty catch ends the login with
                // no message.
                qq_openid = values.getString("openid");
                login_from = "qq_openid";

                userlogin(false);
            } catch (Exception e) {

            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // QQ login / app bar request codes
        if (requestCode == 11101 || requestCode == 10102) {
            // The SDK parses the returned intent and calls loginListener's onComplete, onError or
            // onCancel.
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
        // The Weibo result has to reach authorizeCallBack, or SelfWbAuthListener never fires.
        if (requestCode == 32973 && mSsoHandler != null) {//sina weibo
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initView() {
        __btn_back.setTypeface(iconfont);
        __btn_back.setOnClickListener(this);

        // On this page only the back arrow is shown, and it finishes the activity through onClick.
        __btn_back.setVisibility(View.VISIBLE);
        __btn_close.setVisibility(View.GONE);
        __btn_back.setOnClickListener(this);
        __text_page_title.setText("用户登录");

        __btn_login_qq.setTypeface(iconfont);
        __btn_login_weixin.setTypeface(iconfont);
        __btn_login_weibo.setTypeface(iconfont);

        __btn_register.setOnClickListener(this);
        find_password.setOnClickListener(this);

        // Switching between the visible and hidden password variations keeps the field as
        // TYPE_CLASS_TEXT and changes only whether the characters are masked.
        isShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {
                    loginpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    loginpassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }
            }
        });

        loginBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only the back, register, find-password and login buttons use this listener. The three
        // third-party buttons have their own listeners set in findViewById.
        switch (v.getId()) {
            case R.id.__btn_back:
                this.finish();
                break;

            case R.id.__btn_register:
                // The register page receives the device IMEI, the push channel and any provider id
                // already set by a third-party login, and then this screen closes without
                // returning a result.
                CommonTools.openWebview(this, Constants.REGISTER_URL
                        + "?" + "imei=" + PhoneUtils.get_imei(this)
                        + "&login_from=" + login_from
                        + "&weixin_openid=" + weixin_openid
                        + "&weibo_openid=" + weibo_openid
                        + "&qq_openid=" + qq_openid
                        + "&push_channelid=" + baseApp.getPush_channelid()
                        + "&device_type=android");
                this.finish();
                break;

            case R.id.find_password:
                CommonTools.openWebview(this, Constants.FORGET_PASSWORD_URL);
                break;

            case R.id.login:
                // Both values are read at click time; userlogin validates them, and empty strings
                // are rejected there.
                username = loginaccount.getText().toString();
                password = loginpassword.getText().toString();
                userlogin(true);
                break;

            default:

                break;
        }

    }

    /**
     * Records whether the current request came from the form, so that a failed reply is shown as a
     * toast for the form and as the inline tip for a third-party login.
     */
    boolean btn_login = false;

    /**
     * Builds one parameter map for every login path. The three provider ids and login_from are
     * always sent, the credentials and login=1 are added only when login is true, and then device
     * and push fields are added before the asynchronous post.
     */
    public void userlogin(Boolean login) {

        Map<String, String> params = new HashMap<String, String>();
        Map<String, String> headers = new HashMap<String, String>();

        params.put("qq_openid", qq_openid);
        params.put("weibo_openid", weibo_openid);
        params.put("weixin_openid", weixin_openid);

        // The flag is reset on each call, so a third-party attempt made after a form attempt shows
        // its failure in the inline tip.
        btn_login = false;
        params.put("login_from", login_from);

        if (login) {
            if (username == null || username.isEmpty()) {
                this.DisplayToast("手机号不能为空!");
                return;
            }

            // A password may be empty only if token is non-empty. For example, username "138…"
            // with password "" and token "abc" passes, but with token null it shows 密码不能为空 and
            // nothing is sent.
            if (password == null || password.isEmpty()) {
                if (token == null || token.isEmpty()) {
                    this.DisplayToast("密码不能为空!");
                    return;
                }
            }

            params.put("username", username);
            params.put("password", password);
            params.put("login", "1");
            btn_login = true;
        }

        // These device and push fields come from baseApp and go out on every request, whichever
        // login path started it.
        params.put("imei", PhoneUtils.get_imei(this));
        params.put("token", token);
        params.put("push_appid", baseApp.getPush_appid());
        params.put("push_userid", baseApp.getPush_userid());
        params.put("push_channelid", baseApp.getPush_channelid());
        params.put("push_code", baseApp.getPush_code());
        params.put("device_type", "android");
        params.put("ajax", "1");

        OkHttpUtil.postAsync(Constants.LOGIN_URL, new OkHttpUtil.ResultCallback() {
            @Override
            public void onError(Call call, Exception e) {
                e.printStackTrace();
                CommonTools.showShortToast(LoginActivity.this, "登录失败");
            }

            @Override
            public void onResponse(byte[] response) {
                // The bytes are decoded with the platform default charset before Gson maps them to
                // Result_Module.
                String res = new String(response);
                Gson gson = new Gson();
                Result_Module result = gson.fromJson(res, Result_Module.class);
                if (result.get_state().equals("success")) {
                    // get_info is parsed into key/value pairs. Long.parseLong throws
                    // NumberFormatException if lasttime is missing or not numeric, which would
                    // stop the session update partway.
                    Map<String, String> returns = CommonTools.parseParam(result.get_info());
                    baseApp.setMerchant(returns.get("merchant"));
                    baseApp.__set_userid(returns.get("userid"));
                    baseApp.__set_username(returns.get("username"));
                    baseApp.__set_lasstime(Long.parseLong(returns.get("lasttime")));
                    baseApp.__set_token(returns.get("token"));
                    baseApp.setAuth(returns.get("auth"));
                    baseApp.__save_login_info();
                    baseApp.__set_has_login(true);

                    Intent mIntent = new Intent();
                    mIntent.putExtra("has_login", true);
                    // The caller can detect a completed login through result code 999 and the
                    // has_login extra.
                    LoginActivity.this.setResult(999, mIntent);

                    LoginActivity.this.finish();
                } else {
                    // For example, a QQ login that the server rejects puts the server's message
                    // into __login_tip, while a rejected form login shows the same message as a
                    // toast.
                    if (btn_login == false) {
                        __login_tip.setText(result.get_info());
                        __login_tip.setVisibility(View.VISIBLE);
                    } else {
                        CommonTools.showShortToast(LoginActivity.this, result.get_info());
                    }

                }
            }
        }, params, headers);
    }

    /**
     * onComplete rejects a null response and an empty JSON object with a failure toast, and passes
     * anything else to doComplete. The cast assumes the SDK delivers a JSONObject.
     */
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {

            if (null == response) {
                CommonTools.showShortToast(LoginActivity.this, "登录失败");
                return;
            }
            JSONObject jsonResponse = (JSONObject) response;
            if (null != jsonResponse && jsonResponse.length() == 0) {
                CommonTools.showShortToast(LoginActivity.this, "登录失败");
                return;
            }

            doComplete((JSONObject) response);
        }

        /**
         * Does nothing by default, and loginListener overrides it to start the QQ login request.
         */
        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            // The SDK's error detail is shown as it is, with nothing added.
            CommonTools.showShortToast(LoginActivity.this, e.errorDetail);
        }

        @Override
        public void onCancel() {
            CommonTools.showShortToast(LoginActivity.this, "您取消了登录");
        }

    }

    private class SelfWbAuthListener implements WbAuthListener {
        @Override
        public void onSuccess(final Oauth2AccessToken token) {
            // Moves work to the UI thread, so the fields and userlogin are updated there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An invalid token ends the attempt without any message; only a valid one
                    // supplies the uid used as weibo_openid.
                    if (token.isSessionValid()) {

                        weibo_openid = token.getUid();
                        login_from = "weibo_openid";

                        userlogin(false);
                    }
                }
            });
        }

        @Override
        public void cancel() {
            CommonTools.showShortToast(LoginActivity.this, "您取消了登录");
        }

        @Override
        public void onFailure(WbConnectErrorMessage errorMessage) {
            CommonTools.showShortToast(LoginActivity.this, errorMessage.getErrorMessage());
        }
    }
}
