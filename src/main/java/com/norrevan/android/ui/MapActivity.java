/*
 * Shows a Baidu map with a destination marker taken from the launching intent. It follows the
 * device position reported by LocationService and shows the straight-line distance to the
 * destination. onCreate initializes the SDK, then findViewById wires the views and map listeners,
 * then initView starts location updates and places the destination. The location callback then
 * moves the start marker on every fix. On the first fix only, it requests nearby points from
 * SPHomeRequest and refits the camera to cover both ends, and the navigation button hands my_point
 * and end_point to the Baidu route planner.
 */
package com.norrevan.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.TextOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;
import com.norrevan.android.R;
import com.norrevan.android.http.base.SPFailuredListener;
import com.norrevan.android.http.base.SPSuccessListener;
import com.norrevan.android.http.home.SPHomeRequest;
import com.norrevan.android.service.LocationService;
import com.norrevan.android.ui.base.BaseActivity;
import com.norrevan.android.utils.CommonTools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapActivity extends BaseActivity implements View.OnClickListener{
    private TextView cur_add,merchant_name,merchant_addr,cur_distance;
    private BitmapDescriptor myLocationMarker;
    private Marker my_pos_marker,end_pos_marker;
    /**
     * end_post_id holds the id of the destination marker created in initView, which the
     * marker-click listener compares against.
     */
    private String end_post_id,name;
    private MapView mapView;
    private BaiduMap mBaiduMap;
    private Button backButton,locButton,go_navi,close;
    private LocationService locationService;
    /**
     * my_point is replaced on every location fix, and end_point is set only when the intent asks
     * for show_map; both feed the distance text and the route request.
     */
    private LatLng my_point,end_point;
    /**
     * Collects the destination and the first own position so the camera can be fitted to include
     * both.
     */
    private LatLngBounds.Builder builder;
    private LinearLayout info_layout;
    private RelativeLayout info_layout1;
    /**
     * Becomes true on the first fix that reaches the marker step, so the nearby request and the
     * second camera fit run once per activity.
     */
    private boolean has_loaded=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK must be initialized with the application context before setContentView inflates
        // the MapView from the layout.
        SDKInitializer.initialize(getApplicationContext());
        setContentView(R.layout.activity_map);

        // Order matters: findViewById obtains mBaiduMap and the text views that initView then
        // writes to.
        findViewById();
        initView();
    }

    /**
     * x is latitude and y is longitude, as the location callback passes them; for 31.2 and 121.5
     * the request body is {"lat":31.2,"lon":121.5}.
     */
    private void setNearby(double x, double y){
        String location = "{\"lat\":"+x+",\"lon\":"+y+"}";
        SPHomeRequest.getMapData(location, new SPSuccessListener() {
            @Override
            public void onRespone(String msg, Object response) {
                // Only a non-empty JSONObject is processed; anything else, and any failure
                // reported to the second listener, leaves the map unchanged.
                if  (response != null && response instanceof JSONObject && ((JSONObject) response).length()>0   ){
                    try{
                        List<OverlayOptions>  options = new ArrayList<>();
                        // Each entry of the poss array must carry lat, lon, name, address and url;
                        // a missing or mistyped key throws and is caught below.
                        JSONArray lists = ((JSONObject) response).getJSONArray("poss");
                        for (int i=0 ;i<lists.length();i++){
                            JSONObject _map = (JSONObject) lists.get(i);
                            LatLng point = new LatLng(_map.getDouble("lat"), _map.getDouble("lon"));
                            Bundle b = new Bundle();
                            b.putString("name",_map.getString("name"));
                            b.putString("address",_map.getString("address"));
                            b.putString("url",_map.getString("url"));

                            // The name, address and url travel with the marker as extra info, and
                            // each marker gets the store icon with a grow animation.
                            OverlayOptions option = new MarkerOptions()
                                    .extraInfo(b).position(point).icon(BitmapDescriptorFactory
                                            .fromResource(R.drawable.icon_store_location)).animateType(MarkerOptions.MarkerAnimateType.grow);
                            options.add(option);
                        }
                        // Markers are added in one batch after the loop, so an exception on any
                        // entry means none of the nearby points appear.
                        mBaiduMap.addOverlays(options);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }
            }
        }, new SPFailuredListener() {
            @Override
            public void onRespone(String msg, int errorCode) {

            }
        });
    }

    @Override
    public void findViewById() {
        cur_add = (TextView)findViewById(R.id.cur_add);
        merchant_name = (TextView)findViewById(R.id.merchant_name);
        merchant_addr = (TextView)findViewById(R.id.merchant_addr);
        cur_distance = (TextView)findViewById(R.id.cur_distance);
        go_navi = (Button)findViewById(R.id.go_navi);
        close = (Button)findViewById(R.id.close);
        info_layout = (LinearLayout)findViewById(R.id.info_layout);
        info_layout1 = (RelativeLayout)findViewById(R.id.info_layout1);
        go_navi.setOnClickListener(this);
        close.setOnClickListener(this);
        info_layout1.setBackgroundColor(getResources().getColor(R.color.main));
        go_navi.setBackgroundColor(getResources().getColor(R.color.main));
        backButton = (Button)findViewById(R.id.__btn_back);
        backButton.setTypeface(iconfont);
        backButton.setOnClickListener(this);
        locButton = (Button)findViewById(R.id.__btn_loc);
        locButton.setTypeface(iconfont);
        locButton.setOnClickListener(this);
        mapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mapView.getMap();
        // Turning on the my-location layer lets setMyLocationData in the location callback draw
        // the device position.
        mBaiduMap.setMyLocationEnabled(true);

        // Any tap on the map reopens the info panel that the close button hides; POI taps are not
        // handled.
        mBaiduMap.setOnMapClickListener(new BaiduMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                info_layout.setVisibility(View.VISIBLE);
            }
            @Override
            public boolean onMapPoiClick(MapPoi mapPoi) {
                return false;
            }
        });
        // Every marker tap, whether on the destination, start or a nearby point, shows the info
        // panel; the panel texts are not changed here.
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                String marker_id = marker.getId();
                if (marker_id.equals(end_post_id)){
                    MapStatus mMapStatus = new MapStatus.Builder().zoom(mBaiduMap.getMaxZoomLevel()).build();
                }
                info_layout.setVisibility(View.VISIBLE);
                return false;
            }
        });
    }

    @Override
    public void initView() {
        // The listener is registered before start so the first fix is delivered to
        // bdLocationListener.
        locationService = new LocationService(this,3000);
        locationService.registerListener(bdLocationListener);
        locationService.start();
        builder = new LatLngBounds.Builder();
        Bundle b = getIntent().getExtras();
        // Without show_map the destination block is skipped, end_point stays null and no
        // destination marker exists for the click comparison.
        boolean has_info = b.getBoolean("show_map",false);
        if (has_info) {
            String addr = b.getString("addr");
            name = b.getString("name");
            merchant_name.setText("商家名称：" + name);
            merchant_addr.setText("商家位置：" + addr);
            double end_pos_lat = b.getDouble("end_pos_lat");
            double end_pos_lon = b.getDouble("end_pos_lon");
            List<OverlayOptions> options = new ArrayList<>();
            end_point = new LatLng(end_pos_lat, end_pos_lon);
            OverlayOptions textOption = new TextOptions().bgColor( 0xAAED2124).fontSize(24).fontColor(0xAAFFFFFF).text(addr).position(end_point);
            OverlayOptions option1 = new MarkerOptions()
                    .position(end_point).icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_icon_end)).scaleX(0.5f).scaleY(0.5f).animateType(MarkerOptions.MarkerAnimateType.none);
            options.add(option1);
            options.add(textOption);
            // The overlay is kept as a Marker so its id can be matched in the marker-click
            // listener.
            end_pos_marker = (Marker) mBaiduMap.addOverlay(option1);
            end_post_id = end_pos_marker.getId();
            mBaiduMap.addOverlay(textOption);
            // With only the destination in the builder, the first fit centers on that single
            // point; the first location fix adds the own position and refits.
            builder.include(end_pos_marker.getPosition());
            mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
        }
    }

    /**
     * 实现实位回调监听
     */
    public BDAbstractLocationListener bdLocationListener =new BDAbstractLocationListener() {
        // Runs for each fix; a null location or a server-error type only shows a toast asking for
        // permission and GPS, and returns without touching the map.
        @Override
        public void onReceiveLocation(BDLocation location){
            //Receive Location
            if (location == null || location.getLocType() == BDLocation.TypeServerError) {
                CommonTools.showShortToast(MapActivity.this, "无法获取您的准确位置，请同意App所需权限，以及打开GPS");
                return;
            }
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    .latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            mBaiduMap.setMyLocationData(locData);

            cur_add.setText("我的位置："+ location.getLocationDescribe()+"(大致位置)");
            cur_add.setVisibility(View.VISIBLE);
            try {
                my_point=new LatLng(location.getLatitude(), location.getLongitude());
                double distance = DistanceUtil.getDistance(my_point, end_point);
                String distance_;
                // DistanceUtil returns meters; for 850.4 the text reads 850米, and for 1234.0 it
                // reads 1.23km.
                if (distance<1000){
                    distance_ = String.format("%.0f",distance)+"米";
                }else{
                    distance_=String.format("%.2f",distance/1000)+"km";
                }
                cur_distance.setText("距离商家："+distance_+"(大致距离)");
                cur_distance.setVisibility(View.VISIBLE);
                OverlayOptions option2 = new MarkerOptions()
                        .position(my_point).icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_icon_start)).scaleX(0.5f).scaleY(0.5f).animateType(MarkerOptions.MarkerAnimateType.none);
                // The previous start marker is removed first so only one start marker is on the
                // map after each fix.
                if (my_pos_marker != null) {
                    my_pos_marker.remove();
                }
                my_pos_marker = (Marker) mBaiduMap.addOverlay(option2);
                // Only the first successful fix loads nearby points and refits the camera, so
                // later fixes move the marker without resetting the user's zoom.
                if (has_loaded==false){
                    has_loaded=true;
                    setNearby(location.getLatitude(), location.getLongitude());
                    builder.include(my_pos_marker.getPosition());
                    mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates are stopped together with the map teardown, since the callback writes
        // to mBaiduMap and the text views.
        locationService.stop();
        mapView.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The MapView follows the activity lifecycle through these forwarding calls.
        mapView.onResume();
    }
    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.__btn_back:
                finish();
                break;
            case R.id.go_navi:
                // Route start is the latest fix and the end is the intent destination; the end
                // name is the full merchant_addr text, label included.
                LatLng pt_start = my_point;
                LatLng pt_end = end_point;

                RouteParaOption para = new RouteParaOption()
                        .startPoint(pt_start)
                        .endPoint(pt_end)
                        .endName(merchant_addr.getText().toString())
                        .busStrategyType(RouteParaOption.EBusStrategyType.bus_recommend_way);

                try {
                    // Asks the route planner to open a driving route; a failure is printed, and
                    // finish releases the planner in both cases.
                    BaiduMapRoutePlan.openBaiduMapDrivingRoute(para, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //释放路径规划对象
                BaiduMapRoutePlan.finish(this);
                break;
            case R.id.close:
                // Hides the panel until the next map or marker tap shows it again.
                info_layout.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
