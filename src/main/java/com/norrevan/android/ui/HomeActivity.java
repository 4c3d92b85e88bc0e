package com.norrevan.android.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.norrevan.android.AppManager;
import com.norrevan.android.BaseApplication;
import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.service.UmengPushIntentService;
import com.norrevan.android.utils.Update;
import com.norrevan.android.widgets.ImportMenuView;
import com.norrevan.android.widgets.RippleLayout;
import com.netease.nim.uikit.permission.MPermission;
import com.netease.nim.uikit.permission.annotation.OnMPermissionDenied;
import com.netease.nim.uikit.permission.annotation.OnMPermissionGranted;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 主activity tab
 */
@SuppressWarnings("deprecation")
public class HomeActivity extends TabActivity {

    public static final String TAG = HomeActivity.class.getSimpleName();

    /**
     * 首页
     */
    public static final String TAB_HOME = "HOME_ACTIVITY";
    /**
     * 我的
     */
    public static final String TAB_USER = "USER_ACTIVITY";
    /**
     * 订单
     */
    public static final String TAB_ORDER = "ORDER_ACTIVITY";
    /**
     * 服务
     */
    public static final String TAB_SERVICE = "SERVICE_ACTIVITY";
    /**
     * 账号
     */
    public static final String TAB_Login = "LOGIN_ACTIVITY";
    public static final String TAB_Merchant = "Mcenter_ACTIVITY";
    private final int BASIC_PERMISSION_REQUEST_CODE = 110;
    public static Activity instance;
    /**
     * tab对象
     */
    private TabHost mTabHost;
    /**
     * 菜单和内容布局
     */
    private LinearLayout __layout_footer_menu_home, __layout_footer_menu_more, __layout_footer_menu_order, __layout_footer_menu_service;

    private RelativeLayout __layout_footer_menu_user;

    /**
     * 菜单和内容画面对象
     */
    private TextView __text_lfm_home_icon, __text_lfm_home_text, __text_lfm_more_icon, __text_lfm_order_icon, __text_lfm_order_text, __text_lfm_service_icon, __text_lfm_service_text,
            __text_lfm_user_icon, __text_lfm_user_text;
    private LinearLayout __btn_has_msg;
    protected Typeface iconfont = null;

    /**
     * 登陆页启动背景辅助对象
     */
    private Button skip_text = null;
    private RelativeLayout __splash;
    private Timer timer;
    private int TimeDelay = 0;
    String boot_page_switch_text = "";

    private Button __btn_ad = null;
    private Bundle openUrlBundle = new Bundle();

    public BaseApplication baseApp;
    ImportMenuView menuView;
    public static RippleLayout ripple;
    private boolean bWritePermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);

        setContentView(R.layout.activity_home);
        if (savedInstanceState != null) {// "内存重启"时调用
            setIntent(new Intent());
        }
        baseApp = (BaseApplication) getApplication();
        findViewById();
        initView();
        //友盟推送
        PushAgent pushAgent = PushAgent.getInstance(getApplicationContext());
        pushAgent.setPushIntentServiceClass(UmengPushIntentService.class);
        pushAgent.onAppStart();

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            if (extras != null && extras.containsKey("open_url") && !"".equals(extras.getString("open_url"))) {
                Intent intent = new Intent();
                Bundle tmp_bundle = new Bundle();
                tmp_bundle.putString("url", extras.getString("open_url"));
                intent.putExtras(tmp_bundle);
                intent.setClass(this, WebviewActivity.class);
                this.startActivity(intent);
            }
        }

        ripple = (RippleLayout) findViewById(R.id.more2);

        menuView = (ImportMenuView) findViewById(R.id.main_activity_import_menu);
        menuView.setEnabled(false);
        menuView.setApp(baseApp);
        ripple.setRippleFinishListener(new RippleLayout.RippleFinishListener() {
            @Override
            public void rippleFinish(int layoutId) {
                if (layoutId == R.id.more2) {
                    menuView.setVisibility(View.VISIBLE);
                    menuView.setEnabled(true);
                    menuView.setFocusable(true);
                    //隐藏控件消失动画
                    menuView.rl_closeVisiableAnimation();
                    //Item弹出动画
                    menuView.animation(HomeActivity.this);
                    menuView.bringToFront();
                }
            }
        });

        instance = this;


        checkWritePermission();
        update();

    }

    /**
     * 权限申请回调
     */
    @OnMPermissionGranted(BASIC_PERMISSION_REQUEST_CODE)
    public void onBasicPermissionSuccess() {
        bWritePermission = true;
    }

    @OnMPermissionDenied(BASIC_PERMISSION_REQUEST_CODE)
    public void onBasicPermissionFailed() {
        bWritePermission = false;
    }

    private boolean checkWritePermission() {
        boolean permissionGranted = false;
        if(bWritePermission) {
            permissionGranted = true;
        } else {
            requestBasicPermission();
        }
        return permissionGranted;
    }

    private void requestBasicPermission() {
        MPermission.with(HomeActivity.this)
                .setRequestCode(BASIC_PERMISSION_REQUEST_CODE)
                .permissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_CONTACTS)
                .request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        findViewById();
        initView();
        update();
    }

    /**
     * 安卓对象、画面对象等初始化
     */
    private void findViewById() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();

        iconfont = Typeface.createFromAsset(getAssets(), "iconfont/iconfont.ttf");
        __text_lfm_home_icon = (TextView) findViewById(R.id.__text_lfm_home_icon);
        __text_lfm_home_text = (TextView) findViewById(R.id.__text_lfm_home_text);
        __text_lfm_service_icon = (TextView) findViewById(R.id.__text_lfm_service_icon);
        __text_lfm_service_text = (TextView) findViewById(R.id.__text_lfm_service_text);
        __text_lfm_order_icon = (TextView) findViewById(R.id.__text_lfm_order_icon);
        __text_lfm_order_text = (TextView) findViewById(R.id.__text_lfm_order_text);
        __text_lfm_user_icon = (TextView) findViewById(R.id.__text_lfm_user_icon);
        __text_lfm_user_text = (TextView) findViewById(R.id.__text_lfm_user_text);
        __text_lfm_more_icon = (TextView) findViewById(R.id.__text_lfm_more_icon);
        __text_lfm_home_icon.setTypeface(iconfont);
        __text_lfm_service_icon.setTypeface(iconfont);
        __text_lfm_order_icon.setTypeface(iconfont);
        __text_lfm_user_icon.setTypeface(iconfont);
        __text_lfm_more_icon.setTypeface(iconfont);

        mTabHost = getTabHost();// 初始化选项卡控件

        __layout_footer_menu_home = (LinearLayout) findViewById(R.id.__layout_footer_menu_home);
        __layout_footer_menu_order = (LinearLayout) findViewById(R.id.__layout_footer_menu_order);
        __layout_footer_menu_service = (LinearLayout) findViewById(R.id.__layout_footer_menu_service);
        __layout_footer_menu_user = (RelativeLayout) findViewById(R.id.__layout_footer_menu_user);
        __layout_footer_menu_more = (LinearLayout) findViewById(R.id.__layout_footer_menu_more);
        __btn_has_msg = (LinearLayout) findViewById(R.id.__btn_has_msg);
        __btn_ad = (Button) findViewById(R.id.__btn_ad);
        skip_text = (Button) findViewById(R.id.__btn_skip);
        __splash = (RelativeLayout) findViewById(R.id.splash);
    }

    /**
     * 画面初始化
     */
    private void initView() {
        //菜单和内容初始化设置
        Intent i_home = new Intent(this, IndexActivity.class);
        Intent i_service = new Intent(this, CategoryActivity.class);
        Intent i_order = new Intent(this, OrderActivity.class);
        Intent i_user = new Intent(this, UserActivity.class);
        Intent i_login = new Intent(this, LoginActivity.class);
        if (mTabHost.getTabWidget().getTabCount() == 0) {
            mTabHost.addTab(mTabHost.newTabSpec(TAB_HOME).setIndicator(TAB_HOME)
                    .setContent(i_home));
            mTabHost.addTab(mTabHost
                    .newTabSpec(TAB_SERVICE).setIndicator(TAB_SERVICE)
                    .setContent(i_service));
            mTabHost.addTab(mTabHost.newTabSpec(TAB_ORDER).setIndicator(TAB_ORDER)
                    .setContent(i_order));
            mTabHost.addTab(mTabHost.newTabSpec(TAB_USER).setIndicator(TAB_USER)
                    .setContent(i_user));
            mTabHost.addTab(mTabHost
                    .newTabSpec(TAB_Login)
                    .setIndicator(TAB_Login)
                    .setContent(i_login));
        }
        mTabHost.setCurrentTabByTag(TAB_HOME);

        __layout_footer_menu_home.setOnClickListener(onFooterMenuClick);
        __layout_footer_menu_order.setOnClickListener(onFooterMenuClick);
        __layout_footer_menu_service.setOnClickListener(onFooterMenuClick);
        __layout_footer_menu_user.setOnClickListener(onFooterMenuClick);


        TimeDelay = Integer.parseInt(getResources().getString(R.string.boot_page_switch_time));
        boot_page_switch_text = getResources().getString(R.string.boot_page_switch_text);
        skip_text.setText(String.format(boot_page_switch_text, String.valueOf(TimeDelay)));
        __splash.bringToFront();

        timer.schedule(new TimerTask() {

            @Override
            public void run() {//每隔1000毫秒时间就会调用一次run()方法
                runOnUiThread(new Runnable() {
                    public void run() {
                        TimeDelay--;
                        skip_text.setText(String.format(boot_page_switch_text, String.valueOf(TimeDelay)));
                        if (TimeDelay <= 1) {
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                                timer = null;
                            }
                            __splash.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }, 1000, 1000);

        skip_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                timer.cancel();
                __splash.setVisibility(View.GONE);
            }
        });
        __btn_ad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Button tmp_btn = (Button) v;
                String tags = String.valueOf(tmp_btn.getTag());
                if (tags != null && !"null".equals(tags) && !"".equals(tags)) {
                    timer.cancel();
                    openUrlBundle.putString("url", tags);
                    intent.putExtras(openUrlBundle);
                    intent.setClass(HomeActivity.this, WebviewActivity.class);
                    HomeActivity.this.startActivity(intent);
                }
            }
        });
    }

    private View.OnClickListener onFooterMenuClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.__layout_footer_menu_home: {

                    switchMenu(TAB_HOME);
                }
                break;
                case R.id.__layout_footer_menu_service: {
                    switchMenu(TAB_SERVICE);
                }
                break;
                case R.id.__layout_footer_menu_order: {
                    switchMenu(TAB_ORDER);
                }
                break;
                case R.id.__layout_footer_menu_user: {
                    switchMenu(TAB_USER);
                }
                break;
            }
        }
    };

    /**
     * 菜单和内容切换
     *
     * @param tag
     */
    public void switchMenu(String tag) {
        __text_lfm_home_icon.setTextColor(getResources().getColor(R.color.light_black));
        __text_lfm_home_icon.setText(getResources().getString(R.string.icon_home_light));
        __text_lfm_home_text.setTextColor(getResources().getColor(R.color.light_black));

        __text_lfm_service_icon.setTextColor(getResources().getColor(R.color.light_black));
        __text_lfm_service_icon.setText(getResources().getString(R.string.icon_createtask));
        __text_lfm_service_text.setTextColor(getResources().getColor(R.color.light_black));
        __text_lfm_order_icon.setTextColor(getResources().getColor(R.color.light_black));
        __text_lfm_order_icon.setText(getResources().getString(R.string.icon_orde1));
        __text_lfm_order_text.setTextColor(getResources().getColor(R.color.light_black));
        __text_lfm_user_icon.setTextColor(getResources().getColor(R.color.light_black));
        __text_lfm_user_icon.setText(getResources().getString(R.string.icon_my_light));
        __text_lfm_user_text.setTextColor(getResources().getColor(R.color.light_black));

        switch (tag) {
            case TAB_HOME: {// 首页
                mTabHost.setCurrentTabByTag(TAB_HOME);
                __text_lfm_home_icon.setTextColor(getResources().getColor(R.color.main));
                __text_lfm_home_icon.setText(getResources().getString(R.string.icon_home_fill_light));
                __text_lfm_home_text.setTextColor(getResources().getColor(R.color.main));
            }
            break;
            case TAB_SERVICE: {// 分类服务
                mTabHost.setCurrentTabByTag(TAB_SERVICE);
                __text_lfm_service_icon.setTextColor(getResources().getColor(R.color.main));
                __text_lfm_service_icon.setText(getResources().getString(R.string.icon_createtask));
                __text_lfm_service_text.setTextColor(getResources().getColor(R.color.main));
            }
            break;
            case TAB_ORDER: {// 订单
                mTabHost.setCurrentTabByTag(TAB_ORDER);
                __text_lfm_order_icon.setTextColor(getResources().getColor(R.color.main));
                __text_lfm_order_icon.setText(getResources().getString(R.string.icon_order_fill));
                __text_lfm_order_text.setTextColor(getResources().getColor(R.color.main));
            }
            break;
            case TAB_USER: {// 个人中心
                mTabHost.setCurrentTabByTag(TAB_USER);
                __text_lfm_user_icon.setTextColor(getResources().getColor(R.color.main));
                __text_lfm_user_icon.setText(getResources().getString(R.string.icon_my_fill_light));
                __text_lfm_user_text.setTextColor(getResources().getColor(R.color.main));
            }
            break;
        }
    }

    /**
     * 获取API数据后更新工作
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            //根据未读消息数显示或隐藏提示
            int rows = msg.getData().getInt("rows");
            if (rows > 0) {
                __btn_has_msg.setVisibility(View.VISIBLE);
            } else {
                __btn_has_msg.setVisibility(View.GONE);
            }
        }
    };

    /**
     * 获取最新消息
     */
    public void messages() {

        FormBody.Builder params = new FormBody.Builder();

        params.add("token", baseApp.__get_token());

        OkHttpClient mOkHttpClient = new OkHttpClient();
        //创建一个请求对象
        Request request = new Request.Builder()
                .url(Constants.MSG_URL)
                .post(params.build())
                .build();
        //发送请求获取响应
        Call call = mOkHttpClient.newCall(request);

        //异步执行请求
        try {
            call.enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    System.out.println(call.request().toString());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String content = response.body().string();

                    try {
                        //解析获得的json
                        JSONObject json = new JSONObject(content);
                        if (json != null && json.has("rows")) {
                            int rows = Integer.parseInt(json.getString("rows"));
                            Message msg = new Message();
                            msg.what = 1;
                            Bundle data = new Bundle();
                            data.putInt("rows", rows);
                            msg.setData(data);
                            handler.sendMessage(msg);
                        } else {
                            handler.sendEmptyMessage(1);
                        }
                    } catch (Exception e) {
                        System.out.println(e.toString());
                        e.printStackTrace();
                    }

                }
            });

        } catch (Exception e) {
            System.out.println(e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        messages();
        // 根据首页的Tab标签设置页面底部菜单的TextView的选中状态
        switch (mTabHost.getCurrentTabTag()) {
            case TAB_HOME: {
                __text_lfm_home_icon.setTextColor(getResources().getColor(R.color.main));
                __text_lfm_home_icon.setText(getResources().getString(R.string.icon_home_fill_light));
                __text_lfm_home_text.setTextColor(getResources().getColor(R.color.main));

            }
            break;
            case TAB_SERVICE: {
                __text_lfm_service_icon.setTextColor(getResources().getColor(R.color.main));
                __text_lfm_service_icon.setText(getResources().getString(R.string.icon_createtask));
                __text_lfm_service_text.setTextColor(getResources().getColor(R.color.main));
            }
            break;
            case TAB_ORDER: {
                __text_lfm_order_icon.setTextColor(getResources().getColor(R.color.main));
                __text_lfm_order_icon.setText(getResources().getString(R.string.icon_order_fill));
                __text_lfm_order_text.setTextColor(getResources().getColor(R.color.main));
            }
            break;
            case TAB_USER: {
                __text_lfm_user_icon.setTextColor(getResources().getColor(R.color.main));
                __text_lfm_user_icon.setText(getResources().getString(R.string.icon_my_fill_light));
                __text_lfm_user_text.setTextColor(getResources().getColor(R.color.main));
            }
            break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        return true;
    }

    /**
     * 获取屏幕按键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 检查更新
     */
    private void update() {

        String mSavePath = Constants.BASE_PATH;
        Update updateManager = new Update(this, Constants.CHECK_UPDATE_URL, mSavePath);
        updateManager.checkUpdate();

    }

    protected void showAlertDialog(String title, String message,
                                   String positiveText, DialogInterface.OnClickListener onPositiveClickListener,
                                   String negativeText, DialogInterface.OnClickListener onNegativeClickListener) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message)
                .setPositiveButton(positiveText, onPositiveClickListener)
                .setNegativeButton(negativeText, onNegativeClickListener)
                .show();
    }
}
