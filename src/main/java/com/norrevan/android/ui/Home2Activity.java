package com.norrevan.android.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norrevan.android.AppManager;
import com.norrevan.android.BaseApplication;
import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.fragment.SPBaseFragment;
import com.norrevan.android.fragment.SPCategoryFragment;
import com.norrevan.android.fragment.SPHomeFragment;
import com.norrevan.android.fragment.SPPersonFragment;
import com.norrevan.android.fragment.SPSnsFragment;
import com.norrevan.android.http.base.SPFailuredListener;
import com.norrevan.android.http.base.SPSuccessListener;
import com.norrevan.android.http.home.SPHomeRequest;
import com.norrevan.android.live.activity.QRCodeScanActivity;
import com.norrevan.android.model.person.SPRegionModel;
import com.norrevan.android.service.BatteryService;
import com.norrevan.android.service.UmengPushIntentService;
import com.norrevan.android.utils.AppData;
import com.norrevan.android.utils.CommonTools;
import com.norrevan.android.utils.SPDialogUtils;
import com.norrevan.android.utils.Update;
import com.norrevan.android.view.LuckPanLayout;
import com.norrevan.android.view.RotatePan;
import com.norrevan.android.widgets.ImportMenuView;
import com.norrevan.android.widgets.RippleLayout;
import com.netease.nim.uikit.permission.MPermission;
import com.netease.nim.uikit.permission.annotation.OnMPermissionDenied;
import com.netease.nim.uikit.permission.annotation.OnMPermissionGranted;
import com.netease.nim.uikit.permission.annotation.OnMPermissionNeverAskAgain;
import com.netease.nimlib.service.NimService;
import com.squareup.picasso.Picasso;
import com.umeng.message.PushAgent;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Home2Activity extends AppCompatActivity implements LuckPanLayout.AnimationEndListener{
    public static final String TAG = HomeActivity.class.getSimpleName();
    public static final String SELECT_INDEX = "selectIndex";
    public static final String CACHE_SELECT_INDEX = "cacheSelectIndex";
    public static final int INDEX_HOME = 0;
    public static final int INDEX_CATEGORY = 1;
    public static final int INDEX_SNS = 2;
    public static final int INDEX_PERSON = 3;
    private TextView __text_lfm_order_icon,__text_lfm_service_icon,__text_lfm_home_icon,__text_lfm_user_icon,__text_lfm_order_text,__text_lfm_service_text,__text_lfm_home_text,__text_lfm_user_text,__text_lfm_more_icon;
    public static RippleLayout ripple;
    private LinearLayout __layout_footer_menu_order,__layout_footer_menu_service,__layout_footer_menu_more,__layout_footer_menu_home;
    private RelativeLayout __layout_footer_menu_user,__layout_fragmentView;
    private LinearLayout __btn_has_msg;
    private ImageView adBtn;
    private Button close_btn;
    private LuckPanLayout luckPanLayout;
    private ImageView goBtn;
    private RotatePan rotatePan;

    /**
     * 记录首页选中位置
     */
    public int mCurrentSelectIndex;
    ImportMenuView menuView;//底部动态菜单
    FragmentManager mFragmentManager;
    // 首页Fragment
    SPHomeFragment mHomeFragment;
    // 同城Fragment
    SPCategoryFragment mCategoryFragment;
    // 我的Fragment
    SPPersonFragment mPersonFragment;
    // 周边商家动态Fragment
    SPSnsFragment mShopSnsFragment;

    public Home2Activity() {
        super();
    }

    public static Activity instance = null;

    public AppData appData;
    public BaseApplication baseApp;
    private final int BASIC_PERMISSION_REQUEST_CODE = 110;
    protected Typeface iconfont = null;

    private long mExitTime;

    private boolean RunOnCreate(){
        Intent intent = new Intent();
        intent.setClass(this,NimService.class);
        startService(intent);
        return false;
    }

    /**
     * 固定字体缩放比例，不随系统字体大小变化
     * @return
     */
    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        if (res != null && res.getConfiguration().fontScale != 1) {
            Configuration config = res.getConfiguration();
            config.fontScale = 1;
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
        return res;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppManager.getInstance().addActivity(this);
        setContentView(R.layout.activity_home2);
        if (savedInstanceState != null){
            Intent intent = new Intent();
            setIntent(intent);
        }
        baseApp = (BaseApplication) getApplication();
        appData = baseApp.get_appdata();
        findViewById();
        if(savedInstanceState != null){
            mCurrentSelectIndex = savedInstanceState.getInt(CACHE_SELECT_INDEX , INDEX_HOME);
        }else {
            mCurrentSelectIndex = INDEX_HOME;
        }
        mInstance = this;
        initView();

        PushAgent pushAgent = PushAgent.getInstance(getApplicationContext());
        pushAgent.setPushIntentServiceClass(UmengPushIntentService.class);
        pushAgent.onAppStart();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("open_url") && !"".equals(bundle.getString("open_url"))){
            Intent intent = new Intent();
            Bundle tmp_bundle = new Bundle();
            tmp_bundle.putString("url",bundle.getString("open_url"));
            intent.putExtras(tmp_bundle);
            intent.setClass(this,WebviewActivity.class);
            startActivity(intent);
        }

        ripple = (RippleLayout)findViewById(R.id.more2);
        menuView = (ImportMenuView)findViewById(R.id.main_activity_import_menu);
        menuView.setEnabled(false);
        menuView.setApp(baseApp);
        ripple.setRippleFinishListener(new RippleLayout.RippleFinishListener(){

            @Override
            public void rippleFinish(int id){
                if (id == R.id.more2){
                    menuView.setVisibility(View.VISIBLE);
                    menuView.setEnabled(true);
                    menuView.setFocusable(true);
                    menuView.rl_closeVisiableAnimation();
                    menuView.animation(Home2Activity.this);
                    menuView.bringToFront();
                }
            }
        });

        checkWritePermission();
        update();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(adWindow!=null&&adWindow.isShowing()){
            adWindow.dismiss();
        }
        if(dzpWindow!=null&&dzpWindow.isShowing()){
            dzpWindow.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v("home", "onPause");
        Intent intent = new Intent(this, BatteryService.class);
        startService(intent);
    }

    /**
     * 基本权限管理
     */
    private boolean bWritePermission = false; /* 是否有写sdcard的权限 */
    private final String[] BASIC_PERMISSIONS = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO,
    };

    @OnMPermissionGranted(BASIC_PERMISSION_REQUEST_CODE)
    public void onBasicPermissionSuccess(){
        bWritePermission = true;
    }

    private boolean checkWritePermission() {
        Log.e("permission", String.valueOf(bWritePermission));
        if (bWritePermission);

        requestBasicPermission();
        return false;
    }

    private void requestBasicPermission() {
        MPermission.with(Home2Activity.this)
                .setRequestCode(BASIC_PERMISSION_REQUEST_CODE)
                .permissions(BASIC_PERMISSIONS)
                .request();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        MPermission.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        mHomeFragment.startLoc();
    }

    @OnMPermissionDenied(BASIC_PERMISSION_REQUEST_CODE)
    @OnMPermissionNeverAskAgain(BASIC_PERMISSION_REQUEST_CODE)
    public void onBasicPermissionFailed(){
        Toast.makeText(this, "未全部授权，部分功能可能无法正常运行！", Toast.LENGTH_SHORT).show();
        MPermission.printMPermissionResult(false, this, BASIC_PERMISSIONS);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        findViewById();
        initView();
    }

    public void setShowFragment(int flag) {
        if (flag == INDEX_CATEGORY) {
            showFragment(mCategoryFragment);
            switchMenu(INDEX_CATEGORY);
        } else if (flag == INDEX_SNS) {
            showFragment(mShopSnsFragment);
            switchMenu(INDEX_SNS);
        }
    }

    private void hiddenFragment() {
        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        mTransaction.hide(mHomeFragment);
        mTransaction.hide(mCategoryFragment);
        mTransaction.hide(mShopSnsFragment);
        mTransaction.hide(mPersonFragment);
        mTransaction.commitAllowingStateLoss();
    }

    /**
     * 检测版本更新
     */
    private void update(){

        String mSavePath = Constants.BASE_PATH;
        Update updateManager = new Update(this, Constants.CHECK_UPDATE_URL, mSavePath);
        updateManager.checkUpdate();
    }

    private void findViewById(){
        mHomeFragment = new SPHomeFragment();
        mCategoryFragment = new SPCategoryFragment();
        mShopSnsFragment = new SPSnsFragment();
        mPersonFragment = new SPPersonFragment();
        mHomeFragment.setMainActivity(this);
        iconfont = Typeface.createFromAsset(getAssets(),
                "iconfont/iconfont.ttf");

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

        mFragmentManager = getSupportFragmentManager();

        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        mTransaction.replace(R.id.fragmentView, mHomeFragment);
        mTransaction.add(R.id.fragmentView, mCategoryFragment);
        mTransaction.add(R.id.fragmentView, mShopSnsFragment);
        mTransaction.add(R.id.fragmentView, mPersonFragment);

        mTransaction.commitAllowingStateLoss();
        hiddenFragment();

        __layout_footer_menu_home = (LinearLayout) findViewById(R.id.__layout_footer_menu_home);
        __layout_footer_menu_order = (LinearLayout) findViewById(R.id.__layout_footer_menu_order);
        __layout_footer_menu_service = (LinearLayout) findViewById(R.id.__layout_footer_menu_service);
        __layout_footer_menu_user = (RelativeLayout) findViewById(R.id.__layout_footer_menu_user);
        __layout_footer_menu_more = (LinearLayout) findViewById(R.id.__layout_footer_menu_more);
        __btn_has_msg = (LinearLayout) findViewById(R.id.__btn_has_msg);
        __layout_btn_box = (LinearLayout) findViewById(R.id.__layout_btn_box);
        __layout_fragmentView = (RelativeLayout) findViewById(R.id.fragmentView);
    }

    private void initView(){
        switchMenu(mCurrentSelectIndex);
        mInstance = this;
        __layout_footer_menu_home.setOnClickListener(onFooterMenuClick);
        __layout_footer_menu_order.setOnClickListener(onFooterMenuClick);
        __layout_footer_menu_service.setOnClickListener(onFooterMenuClick);
        __layout_footer_menu_user.setOnClickListener(onFooterMenuClick);
        System.out.println("init init");
        initDZP();
    }

    private void showFragment(SPBaseFragment fragment) {
        hiddenFragment();
        FragmentTransaction mTransaction = mFragmentManager.beginTransaction();
        mTransaction.show(fragment);
        mTransaction.commitAllowingStateLoss();
    }

    public Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 14:
                    if (msg.obj != null){
                        mRegionModels = (List<SPRegionModel>) msg.obj;
                        SaveAddressTask task = new SaveAddressTask();
                        task.execute(new URL[]{});
                    }
                    break;
                case 23:
                    if (msg.obj != null) {
                        SPDialogUtils.showToast(Home2Activity.this, msg.obj.toString());
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private class SaveAddressTask extends AsyncTask<URL, Integer, Long>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
        }

        @Override
        protected Long doInBackground(URL... params) {
            return null;
        }
    }

    JSONObject mDataJson;
    List<SPRegionModel> mRegionModels;
    private static Home2Activity mInstance;
    private static LinearLayout __layout_btn_box;

    public static Home2Activity getmInstance(){
        return mInstance;
    }

    public static  int getFooterHeight(){
            return __layout_btn_box.getHeight();
    }

    private View.OnClickListener onFooterMenuClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.__layout_footer_menu_home:
                    switchMenu(INDEX_HOME);
                    break;
                case R.id.__layout_footer_menu_order:  // 周边商家
                    switchMenu(INDEX_SNS);
                    break;
                case R.id.__layout_footer_menu_service: // 同城
                    switchMenu(INDEX_CATEGORY);
                    break;
                case R.id.__layout_footer_menu_user:
                    switchMenu(INDEX_PERSON);
                    break;
                default:
                    break;
            }
        }
    };

    private PopupWindow dzpWindow;
    private String[] prizeNames;
    private boolean has_load_dzp = false;
    private int img_has_load = 0;
    List<Bitmap > bitmaps=new ArrayList<Bitmap>();
    public void switchMenu(int index) {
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

        switch (index) {
            case INDEX_HOME:
                showFragment(mHomeFragment);
                mCurrentSelectIndex = INDEX_HOME;
                __text_lfm_home_icon.setTextColor(getResources().getColor(R.color.main));
                __text_lfm_home_icon.setText(getResources().getString(R.string.icon_home_fill_light));
                __text_lfm_home_text.setTextColor(getResources().getColor(R.color.main));
                break;

            case INDEX_CATEGORY:
                showFragment(mCategoryFragment);
                mCurrentSelectIndex = INDEX_CATEGORY;
                __text_lfm_service_icon.setTextColor(getResources().getColor(R.color.main));
                __text_lfm_service_icon.setText(getResources().getString(R.string.icon_createtask));
                __text_lfm_service_text.setTextColor(getResources().getColor(R.color.main));
                break;

            case INDEX_SNS:
                showFragment(mShopSnsFragment);
                mCurrentSelectIndex = INDEX_SNS;
                __text_lfm_order_icon.setTextColor(getResources().getColor(R.color.main));
                __text_lfm_order_icon.setText(getResources().getString(R.string.icon_order_fill));
                __text_lfm_order_text.setTextColor(getResources().getColor(R.color.main));

                break;
            case INDEX_PERSON:
                showFragment(mPersonFragment);
                mCurrentSelectIndex = INDEX_PERSON;
                __text_lfm_user_icon.setTextColor(getResources().getColor(R.color.main));
                __text_lfm_user_icon.setText(getResources().getString(R.string.icon_my_fill_light));
                __text_lfm_user_text.setTextColor(getResources().getColor(R.color.main));
                break;
        }
    }


    private void asyncGet(int i,String url, final JSONArray vouchers){
        if(url.isEmpty()){
            Bitmap bmp=BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
            bitmaps.set(i,bmp);
            Message message=luck_handler.obtainMessage();
            message.what=0;
            message.obj = vouchers;
            luck_handler.sendMessage(message);
        }else {
            OkHttpClient client = new OkHttpClient();
            final Request request = new Request.Builder()
                    .get()
                    .url(url)
                    .build();
            // 此处为异步请求
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    Message message = luck_handler.obtainMessage();
                    message.what = 0;
                    message.obj = vouchers;
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
                    bitmaps.set(i, bmp);
                    luck_handler.sendMessage(message);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Message message = luck_handler.obtainMessage();
                    message.what = 0;
                    message.obj = vouchers;
                    if (response.isSuccessful()) {
                        byte[] bytes = response.body().bytes();
                        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        bitmaps.set(i, bmp);
                    } else {
                        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.share_logo);
                        bitmaps.set(i, bmp);
                    }
                    luck_handler.sendMessage(message);
                }
            });
        }
    }

    private Handler luck_handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Bundle b = message.getData();
            int len = b.getInt("len");
            JSONArray vouchers = (JSONArray) message.obj;
            img_has_load++;
            if(img_has_load==vouchers.length()){
                showLuckPan(vouchers, bitmaps);
            }
        }
    };

    public void initDZP(){
        if(!has_load_dzp) {
                has_load_dzp = true;
                SPHomeRequest.getDZPData(baseApp.__get_token(), "get", 0, new SPSuccessListener() {
                    @Override
                    public void onRespone(String msg, Object response) {
                        mDataJson = (JSONObject) response;
                        try {

                            if (!mDataJson.isNull("voucher")) {
                                JSONArray vouchers = mDataJson.getJSONArray("voucher");
                                JSONArray urls = mDataJson.getJSONArray("imgs");
                                if (vouchers.length() > 0) {
                                    bitmaps.clear();
                                    img_has_load = 0;
                                    for (int i = 0; i < vouchers.length(); i++) {
                                        bitmaps.add(null);
                                        asyncGet(i, urls.getString(i), vouchers);
                                    }
                                    JSONObject emptyJson = new JSONObject();
                                    if(mDataJson.has("params")){
                                        JSONObject params = mDataJson.getJSONObject("params");
                                        showAd(params);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }, new SPFailuredListener() {
                    @Override
                    public void onRespone(String msg, int errorCode) {
                        if(adWindow!=null&&adWindow.isShowing()){
                            adWindow.dismiss();
                        }
                    }
                });
            }
    }


    private PopupWindow adWindow;
    private void showAd(final JSONObject params){
        String img_url = "";
        String link_url = "";
        try{
            img_url = params.getString("img");
            link_url = params.getString("url");
        }catch (Exception e){
            e.printStackTrace();
        }
        if(img_url.isEmpty()){
            return;
        }
        View contentView = LayoutInflater.from(this).inflate(R.layout.ad,null,false);

        int screen_width=getResources().getDisplayMetrics().widthPixels;
        int screen_height=getResources().getDisplayMetrics().heightPixels;

        this.adBtn = (ImageView) contentView.findViewById(R.id.go);
        Picasso.with(this).load(img_url).into(adBtn);
        this.close_btn = (Button) contentView.findViewById(R.id.close_btn);
        close_btn.setTypeface(iconfont);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adWindow.dismiss();
            }
        });
        if(!link_url.isEmpty()) {
            adBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String link_url = params.getString("url");
                        CommonTools.openWebview(Home2Activity.this, link_url);
                        has_load_dzp = false;
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
        adWindow = new PopupWindow(contentView,screen_width,screen_height,true);
        adWindow.setOutsideTouchable(false);
        adWindow.setFocusable(true);
        adWindow.showAtLocation(__layout_fragmentView, Gravity.NO_GRAVITY, 0, 0);
    }

    private void showLuckPan(JSONArray vouchers,List<Bitmap> img_bitmaps) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.dazhuanpan,null,false);

        int screen_width=getResources().getDisplayMetrics().widthPixels;
        int screen_height=getResources().getDisplayMetrics().heightPixels;
        try {
            prizeNames = new String[vouchers.length()];
            for(int i=0;i<vouchers.length();i++){
                prizeNames[i] = vouchers.getString(i);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        luckPanLayout = (LuckPanLayout) contentView.findViewById(R.id.luckpan_layout);
        luckPanLayout.bringToFront();
        luckPanLayout.setPanNum(this.prizeNames.length);
        luckPanLayout.setNames(this.prizeNames);
        luckPanLayout.setImgs(img_bitmaps);
        luckPanLayout.setAnimationEndListener(this);
        this.goBtn = (ImageView) contentView.findViewById(R.id.go);
        this.close_btn = (Button) contentView.findViewById(R.id.close_btn);
        close_btn.setTypeface(iconfont);
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dzpWindow.dismiss();
            }
        });
        dzpWindow = new PopupWindow(contentView,screen_width,screen_height,true);
        dzpWindow.setOutsideTouchable(false);
        dzpWindow.setFocusable(false);
        int width = dzpWindow.getContentView().getMeasuredWidth();
        int height = dzpWindow.getContentView().getMeasuredHeight();
        dzpWindow.showAtLocation(__layout_fragmentView, Gravity.NO_GRAVITY, 0, 0);

    }

    public void rotation(View view){
        luckPanLayout.rotate(-1,1000);
    }

    @Override
    public void endAnimation(int position) {
        SPHomeRequest.getDZPData(baseApp.__get_token(), "set", position, new SPSuccessListener() {
            @Override
            public void onRespone(String msg, Object response) {
                mDataJson = (JSONObject) response;
                try {
                    CommonTools.showShortToast(Home2Activity.this,"恭喜您抽中了【"+prizeNames[position].replace("|","")+"】");
                    dzpWindow.dismiss();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, new SPFailuredListener() {
            @Override
            public void onRespone(String msg, int errorCode) {
                CommonTools.showShortToast(Home2Activity.this,msg);
                dzpWindow.dismiss();
                has_load_dzp = false;
                System.out.println("init fail");
                initDZP();
            }
        });
    }

    /**
     * 查询未读消息
     */
    public void messages(){
        FormBody.Builder params = new FormBody.Builder();
        /**
         * 添加到键值队，可以添加多个
         */
        params.add("token", baseApp.__get_token());
        OkHttpClient mOkHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Constants.MSG_URL)
                .post(params.build())
                .build();
        Call call=mOkHttpClient.newCall(request);
        /**
         * 异步请求
         */
        try {
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }
                @Override
                public void onResponse(Call call, Response response)
                        throws IOException {
                    String content = response.body().string();// 获取服务器返回的字符串
                    JSONObject json = null;
                    try {
                        json = new JSONObject(content);
                        if(json!= null&&json.has("rows")) {
                            int rows = Integer.parseInt(json.getString("rows"));
                            Message msg = new Message();
                            msg.what = 1;
                            Bundle b = new Bundle();
                            b.putInt("rows", rows);
                            msg.setData(b);
                            handler.sendMessage(msg);
                        }else{
                            // 回到主线程隐藏提示
                            handler.sendEmptyMessage(1);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int rows = msg.getData().getInt("rows");
            if(rows>0) {
                __btn_has_msg.setVisibility(View.VISIBLE);
            }else{
                __btn_has_msg.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        messages();
        initDZP();
        if(mCurrentSelectIndex == INDEX_PERSON){
            mPersonFragment.login_data();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_menu, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            exit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 退出应用
     */
    public void exit(){

        if ((System.currentTimeMillis() - mExitTime) > 2000) {
            CommonTools.showShortToast(Home2Activity.this,"再按一次退出" + getResources().getString(R.string.app_name));
            mExitTime = System.currentTimeMillis();
        }else{
            finish();
            System.exit(0);
        }
    }

    public void clickHandle(View v){
        switch (v.getId()){
            case R.id.area_box:
            {
                Intent intentW = new Intent();
                intentW.setClass(this,WebviewActivity.class);
                intentW.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentW.putExtra("url", Constants.AREA_URL);
                intentW.putExtra("hideTitleBar", true);
                startActivityForResult(intentW, 997);
                break;
            }

            case R.id.scan_layout:
            {
                // 扫描二维码
                Intent scan =new Intent();
                scan.setClass(this,QRCodeScanActivity.class);
                startActivityForResult(scan,998);
                overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        switch (requestCode){
            case 997:
            {
                if (data != null){
                    Bundle bundle = data.getExtras();
                    String area_id = bundle.getString("area_id");
                    String area_name = bundle.getString("area_name");
                    appData.setString("area_name", area_name);
                    appData.setString("area_id", area_id);
                    appData.save();
                    mHomeFragment.initData();
                }
            }
            break;

            case 998:
            {
                if (data != null){
                    String scode = data.getExtras().getString("result");
                    if (scode.equals("")){
                        CommonTools.showShortToast(this,"扫码内容为空");
                    }else{
                        if (scode.startsWith(Constants.DOMAIN)){
                            CommonTools.openWebview(this,scode);
                        }else {
                            CommonTools.openWebview(this,Constants.SCAN_PAGE+scode);
                        }
                    }
                }
            }break;

            case 999:
            {
                if (data != null && data.getBooleanExtra("has_login",false)){
                    mPersonFragment.login_data();
                }
            }break;

            case 1:
            {
                if (data != null && data.getBooleanExtra("has_logout",false)){
                    mPersonFragment.log_out();
                }
            }

        }
    }

}
