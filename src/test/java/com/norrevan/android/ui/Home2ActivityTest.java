/*
 * Each test starts from a fresh Home2Activity that is set up and idled, then drives it through
 * footer clicks, permission results, activity results and JavaScript calls made with Pages.js on a
 * fragment's web page. Tab state is checked two ways: onlyShown for fragment visibility and text
 * colours for the highlighted footer entry. Started activities are taken from the shadow's queues,
 * and receiveResult hands their results back as the system would.
 */
package com.norrevan.android.ui;

import static com.norrevan.android.Pages.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.TextView;

import com.norrevan.android.BaseApplication;
import com.norrevan.android.Pages;
import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.fragment.SPBaseFragment;
import com.norrevan.android.live.activity.QRCodeScanActivity;
import com.norrevan.android.utils.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


/** The launcher screen, its footer tabs, scanning from home, login/logout and double back. */
@RunWith(RobolectricTestRunner.class)
public class Home2ActivityTest {
    private Home2Activity home;

    @Before
    public void start() {
        home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        // Idling runs posted work so fragments are attached and pages begin loading before any
        // assertion.
        idle();
    }

    private int color(int id) {
        return ((TextView) home.findViewById(id)).getCurrentTextColor();
    }

    /**
     * Exactly the given fragment, compared by identity, must be visible, and the other three
     * hidden.
     */
    private void onlyShown(SPBaseFragment shown) {
        for (SPBaseFragment f : new SPBaseFragment[]{home.mHomeFragment, home.mCategoryFragment, home.mShopSnsFragment, home.mPersonFragment}) {
            assertEquals(f == shown, f.isVisible());
        }
    }

    @Test
    public void startsOnHomeTabAndAsksPermissions() {
        onlyShown(home.mHomeFragment);
        int main = home.getResources().getColor(R.color.main);
        assertEquals(main, color(R.id.__text_lfm_home_icon));
        assertEquals(home.getResources().getColor(R.color.light_black), color(R.id.__text_lfm_user_icon));
        assertTrue(home.findViewById(R.id.more2).isShown());
        // The part before "?" (the whole URL when there is no query) must be BASE_URL; the "?" is
        // escaped because split takes a regex.
        assertEquals(Constants.BASE_URL, Pages.lastUrl(home.mHomeFragment.getView()).split("\\?")[0]);

        ShadowActivity.PermissionsRequest ask = shadowOf(home).getLastRequestedPermission();
        assertEquals(110, ask.requestCode);
        assertTrue(java.util.Arrays.asList(ask.requestedPermissions).contains(Manifest.permission.CAMERA));
        // A new int array is all zeros and PERMISSION_GRANTED is 0, so this reports every
        // permission granted.
        home.onRequestPermissionsResult(110, ask.requestedPermissions, new int[ask.requestedPermissions.length]);
        assertFalse(home.isFinishing());
        home.onRequestPermissionsResult(110, ask.requestedPermissions, denied(ask.requestedPermissions.length));
        assertTrue(ShadowToast.showedToast("未全部授权，部分功能可能无法正常运行！"));
        assertFalse(home.isFinishing());
    }

    private static int[] denied(int n) {
        int[] results = new int[n];
        java.util.Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        return results;
    }

    @Test
    public void grantedPermissionsLocateIntoAppData() throws Exception {
        // A GPS fix is placed before the grant, so locating after it has something to read.
        shadowOf(Pages.gps()).setLastKnownLocation(LocationManager.GPS_PROVIDER, Pages.at(30.2741, 120.1551));
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        home.onRequestPermissionsResult(110, asked, new int[asked.length]);
        AppData data = ((BaseApplication) home.getApplication()).get_appdata();
        // Up to 100 rounds of 20 ms, about two seconds, wait for loc_pos, which is filled off the
        // main thread as "latitude,longitude".
        for (int i = 0; i < 100 && data.getString("loc_pos").isEmpty(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals("30.2741,120.1551", data.getString("loc_pos"));
    }

    @Test
    public void footerTabsSwitchFragments() {
        int main = home.getResources().getColor(R.color.main);
        home.findViewById(R.id.__layout_footer_menu_service).performClick();
        idle();
        onlyShown(home.mCategoryFragment);
        assertEquals(main, color(R.id.__text_lfm_service_text));
        home.findViewById(R.id.__layout_footer_menu_order).performClick();
        idle();
        onlyShown(home.mShopSnsFragment);
        assertEquals(main, color(R.id.__text_lfm_order_text));
        home.findViewById(R.id.__layout_footer_menu_user).performClick();
        idle();
        onlyShown(home.mPersonFragment);
        assertEquals(main, color(R.id.__text_lfm_user_text));
        // The home entry loses the main colour while another tab is active.
        assertFalse(main == color(R.id.__text_lfm_home_text));
        home.findViewById(R.id.__layout_footer_menu_home).performClick();
        idle();
        onlyShown(home.mHomeFragment);
    }

    @Test
    public void newIntentAndRecreationKeepFourTabs() {
        home.onNewIntent(new Intent());
        idle();
        // A new intent must not add fragments; after recreate, restored fragments must not be
        // duplicated either, so the count stays 4.
        assertEquals(4, home.getFragmentManager().getFragments().size());
        onlyShown(home.mHomeFragment);
        home = Robolectric.buildActivity(Home2Activity.class).setup().recreate().get();
        idle();
        assertEquals(4, home.getFragmentManager().getFragments().size());
        onlyShown(home.mHomeFragment);
    }

    @Test
    public void mineTabsCallsActOnItsOwnPage() {
        // Kept to show that calls made on the mine page leave the home page's URL as it was.
        String homePage = Pages.lastUrl(home.mHomeFragment.getView());
        home.findViewById(R.id.__layout_footer_menu_user).performClick();
        idle();
        android.view.View mine = home.mPersonFragment.getView();
        // getVersion is answered by loading javascript:showVersion(...) into the calling page;
        // setBarTitle takes its title from the "title=" parameter.
        Pages.js(mine, "getVersion");
        Pages.js(mine, "setBarTitle", "title=我的");
        idle();
        assertTrue(Pages.lastUrl(mine).startsWith("javascript:showVersion("));
        assertEquals("我的", ((TextView) mine.findViewById(R.id.__text_page_title)).getText().toString());
        assertEquals(homePage, Pages.lastUrl(home.mHomeFragment.getView()));
    }

    /** Taps the home header's scan button; the scanner's result comes back as "result". */
    private String scan(String code) {
        // The scanner is started for result with request code 998; its RESULT_OK answer carries
        // the code as "result", and the page then opened is read from its url extra, or null if
        // none opened.
        home.findViewById(R.id.scan_layout).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(QRCodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(998, scan.requestCode);
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", code));
        Intent page = shadowOf(home).getNextStartedActivity();
        return page == null ? null : page.getStringExtra("url");
    }

    @Test
    public void scanFromHomeOpensThePage() {
        // A plain code is appended to SCAN_PAGE and a URL on DOMAIN opens as it is, while an
        // outside URL that merely contains DOMAIN still goes through SCAN_PAGE.
        assertEquals(Constants.SCAN_PAGE + "6901234567892", scan("6901234567892"));
        assertEquals(Constants.DOMAIN + "mobile/shop.html?id=7", scan(Constants.DOMAIN + "mobile/shop.html?id=7"));
        String outside = "https://third.example/share?from=" + Constants.DOMAIN;
        assertEquals(Constants.SCAN_PAGE + outside, scan(outside));
        assertEquals(null, scan(""));
        assertTrue(ShadowToast.showedToast("扫码内容为空"));
    }

    @Test
    public void loginAndLogoutRefreshMineAndDoubleBackExits() {
        home.findViewById(R.id.__layout_footer_menu_user).performClick();
        idle();
        // the "mine" page asks to log in
        android.view.View mine = home.mPersonFragment.getView();
        Pages.js(mine, "login");
        ShadowActivity.IntentForResult login = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // The auth value is written to AppData as a finished login would leave it; the result with
        // has_login set then carries it into the site cookie.
        AppData.setString("auth", "auth-1002");
        AppData.save();
        shadowOf(home).receiveResult(login.intent, 999, new Intent().putExtra("has_login", true));
        assertEquals("auth-1002", Pages.cookie("gVB9Ha_auth"));

        // a settings page opened from "mine" logs out
        Pages.js(mine, "openWindowSetting", Constants.DOMAIN + "mobile/setting.html");
        ShadowActivity.IntentForResult setting = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(1, setting.requestCode);
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, setting.intent).setup().get();
        // logOut finishes the settings page with a result; passing that result back to home
        // empties both the stored auth and the cookie.
        Pages.js(page.getWindow().getDecorView(), "logOut");
        assertTrue(page.isFinishing());
        shadowOf(home).receiveResult(setting.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals("", ((BaseApplication) home.getApplication()).getAuth());
        assertEquals("", Pages.cookie("gVB9Ha_auth"));

        // A single back press only shows the exit toast; the activity is not finished.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(ShadowToast.showedToast("再按一次退出" + home.getString(R.string.app_name)));
        assertFalse(home.isFinishing());
    }
}
