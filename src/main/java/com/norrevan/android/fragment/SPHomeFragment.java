/*
 * Shows the home page for the chosen area and keeps the area label current from device location.
 * onCreateView builds the web view and calls initData, which picks the label and reloads the page
 * with fresh cookies. startLoc needs setMainActivity to have been called first; it starts location
 * updates whose results are stored in AppData and can trigger initData again.
 */
package com.norrevan.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.service.LocationService;
import com.norrevan.android.ui.Home2Activity;
import com.norrevan.android.utils.AppData;
import com.norrevan.android.utils.SPStringUtils;
import com.norrevan.android.widgets.FwWebView;

/**
 * 首页（同IndexActivity）：顶部地区和扫码，下面是首页网页
 */
public class SPHomeFragment extends SPBaseFragment {
    private Home2Activity mainActivity;
    private FwWebView fwWebView;
    private TextView area_name;
    private LocationService locationService;

    public void setMainActivity(Home2Activity activity) {
        mainActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        area_name = (TextView) view.findViewById(R.id.area_name);
        fwWebView = (FwWebView) view.findViewById(R.id.webview);
        initWebView(fwWebView);
        fwWebView.hideTitleBar();
        initData();
        return view;
    }

    /**
     * 定位，结果存入loc_area_name、loc_area_id、loc_pos
     */
    public void startLoc() {
        if (locationService == null) {
            // The service is built and its listener registered only once; later calls just call
            // start again.
            locationService = new LocationService(mainActivity, 3000);
            locationService.registerListener(new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation location) {
                    if (location == null || location.getLocType() == BDLocation.TypeServerError) {
                        return;
                    }
                    // 没有查到地址时城市为空
                    String city = location.getCity() == null ? "" : location.getCity();
                    // changed is computed before the stored name is overwritten. For example, a
                    // stored "" and a fix with city "A" give true, while the same city again gives
                    // false.
                    boolean changed = !city.equals(appData.getString("loc_area_name"));
                    AppData.setString("loc_area_name", city);
                    AppData.setString("loc_area_id", location.getCityCode() == null ? "" : location.getCityCode());
                    AppData.setString("loc_pos", location.getLatitude() + "," + location.getLongitude());
                    AppData.save();
                    // A reload is needed only when the located city is new and no area was chosen
                    // by hand, because a chosen area takes precedence in initData.
                    if (changed && SPStringUtils.isEmpty(baseApp.__get_areaid())) {
                        initData();
                    }
                }
            });
        }
        locationService.start();
    }

    /**
     * 按选择的地区（未选时用定位的地区）显示并重新加载首页
     */
    public void initData() {
        // A location result can arrive before onCreateView has run, when there is no web view yet;
        // onCreateView loads the page itself later.
        if (fwWebView == null) {
            return;
        }
        String name = baseApp.__get_areaname();
        if (SPStringUtils.isEmpty(name)) {
            name = appData.getString("loc_area_name");
        }
        // Name order: the chosen area first, then the located city, then the default label.
        area_name.setText(SPStringUtils.isEmpty(name) ? getString(R.string.home_area_default) : name);
        synCookies();
        fwWebView.loadUrl(Constants.BASE_URL);
    }
}
