/*
 * Drives the JS bridge ("jshook") as a loaded page would call it, through the Pages helpers. js
 * invokes a bridge method on the web view inside a decor view, idle pumps the looper, and lastUrl
 * reads the last javascript: URL loaded back into the page. Each test opens a WebviewActivity on a
 * goods page and checks the outcome of each call on the shadow activity, the application state,
 * toasts, or the view tree. Calls that answer the page are posted, so idle must run before lastUrl
 * is read.
 */
package com.norrevan.android.widgets;

import static com.norrevan.android.Pages.idle;
import static com.norrevan.android.Pages.js;
import static com.norrevan.android.Pages.lastUrl;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.norrevan.android.BaseApplication;
import com.norrevan.android.R;
import com.norrevan.android.activity.common.SPSearchCommonActivity_;
import com.norrevan.android.config.Constants;
import com.norrevan.android.ui.AreaActivity;
import com.norrevan.android.ui.CategoryActivity;
import com.norrevan.android.ui.FullwebActivity;
import com.norrevan.android.ui.ImageviewActivity;
import com.norrevan.android.ui.MapActivity;
import com.norrevan.android.ui.McenterActivity;
import com.norrevan.android.ui.VideoplayerActivity;
import com.norrevan.android.ui.WebviewActivity;
import com.norrevan.android.Pages;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The page bridge (jshook) as a page in the web screen calls it. */
@RunWith(RobolectricTestRunner.class)
public class JShookTest {
    private WebviewActivity screen;
    private View page;

    @Before
    public void openPage() {
        // The page URL sits under Constants.DOMAIN, so the calls below come from the app's own
        // site.
        screen = Robolectric.buildActivity(WebviewActivity.class,
                new Intent().putExtra("url", Constants.DOMAIN + "mobile/goods.html")).setup().get();
        page = screen.getWindow().getDecorView();
    }

    /**
     * Pops the next started intent and asserts which screen it targets, so a test can check the
     * order of launches one by one.
     */
    private Intent started(Class<? extends Activity> screenClass) {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(screenClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void navigation() {
        js(page, "openWindow", Constants.DOMAIN + "items/module/show?id=3");
        Intent web = started(WebviewActivity.class);
        assertEquals(Constants.DOMAIN + "items/module/show?id=3", web.getStringExtra("url"));
        // An items/module URL opens with the title bar hidden; the mobile/news URL below keeps it
        // shown.
        assertTrue(web.getBooleanExtra("hideTitleBar", false));
        js(page, "openWindow", Constants.DOMAIN + "mobile/news.html");
        assertEquals(false, started(WebviewActivity.class).getBooleanExtra("hideTitleBar", true));
        js(page, "openWindowFull", Constants.DOMAIN + "mobile/full.html");
        assertEquals(Constants.DOMAIN + "mobile/full.html", started(FullwebActivity.class).getStringExtra("url"));
        js(page, "openSearch");
        started(SPSearchCommonActivity_.class);
        js(page, "showAreaResult");
        started(AreaActivity.class);
        // The imgs value is split on '^' into the viewer's string array, and position arrives as
        // an int.
        js(page, "imgPreview", "imgs=https://img.example/a.png^https://img.example/b.png&position=1");
        Intent viewer = started(ImageviewActivity.class);
        assertArrayEquals(new String[]{"https://img.example/a.png", "https://img.example/b.png"}, viewer.getStringArrayExtra("imgs"));
        assertEquals(1, viewer.getIntExtra("position", 0));
        js(page, "videoPlay", "url=https://video.example/v.mp4&title=开箱&thumb=");
        Intent video = started(VideoplayerActivity.class);
        assertEquals("https://video.example/v.mp4", video.getStringExtra("url"));
        assertEquals("开箱", video.getStringExtra("title"));
        // lat goes to end_pos_lat as a double and name passes unchanged; addr is not checked here.
        js(page, "map", "lat=30.2741&lng=120.1551&addr=和平路12号&name=老街面馆");
        Intent map = started(MapActivity.class);
        assertEquals(30.2741, map.getDoubleExtra("end_pos_lat", 0), 1e-9);
        assertEquals("老街面馆", map.getStringExtra("name"));
        // Call opens the dialer with a tel: URI and does not place the call.
        js(page, "Call", "10086");
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        // forAreaResult ends the web screen with result code 997 and the chosen area_id.
        js(page, "forAreaResult", "area_name=杭州&area_id=330100");
        assertEquals(997, shadowOf(screen).getResultCode());
        assertEquals("330100", shadowOf(screen).getResultIntent().getStringExtra("area_id"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void accountShareAndNotices() {
        // setUser writes token, auth and username into the application's AppData; only those three
        // are checked.
        js(page, "setUser", "username=13800000001&userid=1001&token=tk-7&auth=au-7&lasttime=1714521600&merchant=1");
        BaseApplication app = (BaseApplication) screen.getApplication();
        assertEquals("tk-7", app.__get_token());
        assertEquals("au-7", app.getAuth());
        assertEquals("13800000001", app.get_appdata().getString("username"));

        js(page, "weixin_bind");
        // Each share or bind call with its app missing shows a toast instead of failing. The Sina
        // Weibo check needs idle because its toast is posted.
        assertTrue(ShadowToast.showedToast("您未安装微信，请安装微信先"));
        js(page, "shareQq", "title=好物&url=https://www.shop.example/g/1&desc=d&img=");
        assertTrue(ShadowToast.showedToast("未安装QQ"));
        js(page, "shareSinaWb", "title=好物&url=https://www.shop.example/g/1&desc=d&img=");
        idle();
        assertTrue(ShadowToast.showedToast("未安装微博，无法分享"));

        // copy trims surrounding spaces before it fills the clipboard.
        js(page, "copy", "  NR2024  ");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("NR2024", clipboard.getText().toString());
        assertTrue(ShadowToast.showedToast("复制成功"));
        js(page, "Alert", "已收藏");
        js(page, "Toast", "已加入购物车");
        assertTrue(ShadowToast.showedToast("已收藏") && ShadowToast.showedToast("已加入购物车"));
        // setDataT keeps the callback name and raw data string on the application for a later
        // screen.
        js(page, "setDataT", "callback=refreshCart&data={n:1}");
        assertEquals("refreshCart", app.getSetDataCallback());
        assertEquals("{n:1}", app.getSetDataData());
    }

    @Test
    public void pageHelpers() {
        js(page, "getVersion");
        idle();
        // getVersion answers with a posted showVersion call carrying the client type, version code
        // and name.
        assertEquals("javascript:showVersion({versionClient:\"Android\",versionCode:\"263\",versionName:\"2.6.3\"})", lastUrl(page));
        js(page, "setPageSetting", "types=image,video&crop=true");
        assertEquals("image,video", Pages.page(page).getPageSetting("types"));
        js(page, "setBarTitle", "title=购物车");
        js(page, "hideTitleBar");
        idle();
        assertEquals("购物车", ((TextView) page.findViewById(R.id.__text_page_title)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.__layout_titlebar).getVisibility());
        // The web view's settings keep universal access from file URLs disabled.
        assertFalse(Pages.find(page, android.webkit.WebView.class).getSettings().getAllowUniversalAccessFromFileURLs());

        // stored items are replaced, not appended to, and cleared
        js(page, "setItemObj", "{\"key\":\"cart\",\"data\":\"[1]\"}");
        js(page, "setItemObj", "{\"key\":\"cart\",\"data\":\"[1,2]\"}");
        js(page, "getItem", "key=cart&callback=showItem&paras=");
        idle();
        assertEquals("javascript:showItem(\"cart\",\"[1,2]\")", lastUrl(page));
        // Clearing leaves the key readable with an empty string, not absent.
        js(page, "clearItem", "{\"key\":\"cart\",\"data\":\"\"}");
        js(page, "getItem", "key=cart&callback=showItem&paras=");
        idle();
        assertEquals("javascript:showItem(\"cart\",\"\")", lastUrl(page));

        // a cached page is what the category screen shows next
        js(page, "pageCacheObj", "{\"key\":\"all\",\"page\":\"<p>一</p>\"}");
        js(page, "pageCacheObj", "{\"key\":\"all\",\"page\":\"<p>二</p>\"}");
        View category = Robolectric.buildActivity(CategoryActivity.class).setup().get().getWindow().getDecorView();
        assertEquals("<p>二</p>", Pages.web(category).getLastLoadDataWithBaseURL().data);
    }

    @Test
    public void merchantCentresCallsActOnItsPage() {
        // McenterActivity hosts the same bridge, and its calls change its own title bar and page.
        View mcenter = Robolectric.buildActivity(McenterActivity.class).setup().get().getWindow().getDecorView();
        js(mcenter, "setItemObj", "{\"key\":\"shop\",\"data\":\"[7]\"}");
        js(mcenter, "getItem", "key=shop&callback=showItem&paras=");
        idle();
        assertEquals("javascript:showItem(\"shop\",\"[7]\")", lastUrl(mcenter));
        js(mcenter, "getVersion");
        js(mcenter, "setBarTitle", "title=商户中心");
        js(mcenter, "hideTitleBar");
        idle();
        assertTrue(lastUrl(mcenter).startsWith("javascript:showVersion("));
        assertEquals("商户中心", ((TextView) mcenter.findViewById(R.id.__text_page_title)).getText().toString());
        assertEquals(View.GONE, mcenter.findViewById(R.id.__layout_titlebar).getVisibility());
    }

    @Test
    public void locationGoesToThePage() throws Exception {
        // The GPS shadow gets a last known fix, so getLocaction can answer without a live update.
        shadowOf(Pages.gps()).setLastKnownLocation(LocationManager.GPS_PROVIDER, Pages.at(30.2741, 120.1551));
        js(page, "getLocaction");
        // Polls up to 50 × 20 ms until the page gets a setLocation call, whose payload holds the
        // latitude as a string and state "success".
        for (int i = 0; i < 50 && !lastUrl(page).startsWith("javascript:setLocation("); i++) {
            Thread.sleep(20);
            idle();
        }
        String located = lastUrl(page);
        assertTrue(located, located.contains("\"latitude\":\"30.2741\"") && located.contains("\"state\":\"success\""));
    }
}
