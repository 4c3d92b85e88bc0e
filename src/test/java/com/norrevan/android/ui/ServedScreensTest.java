/*
 * Robolectric tests cover login, the map's nearby merchants and the search preview, with a
 * ShopServer started before each test and stopped after it. Requests run in the background, so
 * checks that depend on the server poll with Served.await. Checks on input caught before any
 * request assert at once. The static markers helper reads marker positions from a BaiduMap, and
 * ScreensTest uses it too.
 */
package com.norrevan.android.ui;

import static com.norrevan.android.Served.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.norrevan.android.BaseApplication;
import com.norrevan.android.Pages;
import com.norrevan.android.R;
import com.norrevan.android.activity.common.SPSearchCommonActivity_;
import com.norrevan.android.config.Constants;
import com.norrevan.android.view.SPSearchView;
import com.norrevan.server.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Login, the map's nearby merchants and the search preview, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ServedScreensTest {

    @Before
    public void startServer() throws Exception {
        ShopServer.start();
    }

    @After
    public void stopServer() {
        ShopServer.stop();
    }

    /**
     * Fills in and submits a fresh login screen and returns it without waiting, so the caller
     * decides whether to await the outcome.
     */
    private LoginActivity logIn(String account, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.loginaccount)).setText(account);
        ((EditText) login.findViewById(R.id.loginpassword)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    @Test
    public void knownAccountLogsInAndKeepsTheToken() throws Exception {
        LoginActivity login = logIn("13800000001", "123456");
        await(login::isFinishing);
        // A successful login finishes with result code 999 and has_login set to true.
        assertEquals(999, shadowOf(login).getResultCode());
        assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("has_login", false));
        BaseApplication app = (BaseApplication) login.getApplication();
        // The token the server issues is 32 characters long, and the account's app data has
        // "merchant" set to "1".
        assertEquals(32, app.__get_token().length());
        assertEquals("1", app.get_appdata().getString("merchant"));
    }

    @Test
    public void refusedLoginsShowTheReason() throws Exception {
        LoginActivity login = logIn("13800000001", "654321");
        // The server refuses a wrong password; the screen shows the reason and stays open.
        await(() -> ShadowToast.showedToast("密码错误"));
        assertFalse(login.isFinishing());
        logIn("", "123456");
        // Empty fields are caught before any request, so these toasts are asserted without
        // waiting.
        assertTrue(ShadowToast.showedToast("手机号不能为空!"));
        logIn("13800000001", "");
        assertTrue(ShadowToast.showedToast("密码不能为空!"));
    }

    @Test
    public void mapShowsTheMerchantsNearTheFirstFix() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        LocationManager locations = Pages.gps();
        Intent open = new Intent(app, MapActivity.class).putExtra("show_map", true).putExtra("name", "老街面馆")
                .putExtra("addr", "和平路12号").putExtra("end_pos_lat", 30.2741).putExtra("end_pos_lon", 120.1551);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, open).setup().get();
        // No last known location is set here, so the nearby merchants load only after this first
        // fix arrives.
        shadowOf(locations).simulateLocation(Pages.at(30.2745, 120.1560));
        BaiduMap baiduMap = ((MapView) map.findViewById(R.id.bmapView)).getMap();
        // Four markers appear once loading is done. One of them is at 30.276,120.158, while the
        // point at 30.31,120.23, far from the fix, is not among them.
        await(() -> markers(baiduMap).size() == 4);
        List<String> at = markers(baiduMap);
        assertTrue(at.contains("30.276,120.158"));
        assertFalse(at.contains("30.31,120.23"));
    }

    /** The markers on the map, as "lat,lon" (the stand-in map keeps them in its overlay list). */
    static List<String> markers(BaiduMap map) {
        try {
            Field overlays = BaiduMap.class.getDeclaredField("overlays");
            overlays.setAccessible(true);
            List<String> at = new ArrayList<>();
            // Walks a copy of the overlay list, so overlays the screen adds during the loop do not
            // disturb it. Each position becomes "lat,lon" by plain double-to-string concatenation;
            // for example, 30.276 and 120.158 give "30.276,120.158".
            for (Object overlay : new ArrayList<>((List<?>) overlays.get(map))) {
                if (overlay instanceof Marker) {
                    at.add(((Marker) overlay).getPosition().latitude + "," + ((Marker) overlay).getPosition().longitude);
                }
            }
            return at;
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of returning an empty list.
            throw new AssertionError(e);
        }
    }

    @Test
    public void typingShowsTheMatchingProducts() throws Exception {
        SPSearchCommonActivity_ search = Robolectric.buildActivity(SPSearchCommonActivity_.class).setup().get();
        EditText box = ((SPSearchView) search.findViewById(R.id.search_view)).getSearchEditText();
        LinearLayout rows = (LinearLayout) search.findViewById(R.id.searchRes);
        box.setText("大米");
        // Typing "大米" fills the preview with two matching products.
        await(() -> rows.getChildCount() == 2);
        assertEquals(View.VISIBLE, search.findViewById(R.id.preview_box).getVisibility());
        Button first = (Button) rows.getChildAt(0).findViewById(R.id.p_btn);
        assertEquals("有机大米 5kg", first.getText().toString());
        first.performClick();
        // Clicking a row searches its full product name, percent-encoded and appended to
        // SEARCH_PAGE.
        assertEquals(Constants.SEARCH_PAGE + "%E6%9C%89%E6%9C%BA%E5%A4%A7%E7%B1%B3%205kg", shadowOf(search).getNextStartedActivity().getStringExtra("url"));
        box.setText("咖啡");
        // A word with no matches hides the preview and brings back the history list.
        await(() -> search.findViewById(R.id.preview_box).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_key_listv).getVisibility());

        // an answer that comes after the box was cleared shows nothing
        box.setText("大米");
        box.setText("");
        // Clearing the box right after typing leaves a request in flight. After 500 ms of real
        // time and an idle, its late answer must still leave the preview hidden.
        Thread.sleep(500);
        Pages.idle();
        assertEquals(View.GONE, search.findViewById(R.id.preview_box).getVisibility());
        assertEquals(View.VISIBLE, search.findViewById(R.id.search_key_listv).getVisibility());
    }
}
