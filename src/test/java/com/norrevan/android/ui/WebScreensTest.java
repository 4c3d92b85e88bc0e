/*
 * Robolectric tests cover the web-page screens: WebviewActivity, FullwebActivity,
 * CategoryActivity, OrderActivity, McenterActivity and AreaActivity. Before each test a token, an
 * auth value and a local area are saved in AppData. The screens put these into the first URL, the
 * cookies and later JavaScript calls. open() only creates a screen, so a test can check what
 * loaded on creation before driving the screen through start and resume. Pages helpers read the
 * last URL loaded, call the page's JavaScript bridge, and reach the web view and its clients.
 */
package com.norrevan.android.ui;

import static com.norrevan.android.Pages.lastUrl;
import static com.norrevan.android.Pages.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.norrevan.android.BaseApplication;
import com.norrevan.android.Pages;
import com.norrevan.android.R;
import com.norrevan.android.config.Constants;
import com.norrevan.android.utils.AppData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** The web-page screens. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    private static final String PAGE = "https://www.shop.example/mobile/goods.html";

    @Before
    public void loggedIn() {
        // The token goes into page URLs and reload_data calls, and the auth value into the
        // gVB9Ha_auth cookie. loc_area_id goes into the area page's lai parameter.
        AppData.setString("token", "tk-1");
        AppData.setString("auth", "au-1");
        AppData.setString("loc_area_name", "杭州");
        AppData.setString("loc_area_id", "330100");
        AppData.save();
    }

    private static <T extends Activity> ActivityController<T> open(Class<T> screen, String url) {
        // The URL travels in the "url" extra. Only create() runs, so onStart and onResume have not
        // been called yet.
        return Robolectric.buildActivity(screen, new Intent().putExtra("url", url)).create();
    }

    private static View root(ActivityController<?> screen) {
        return screen.get().getWindow().getDecorView();
    }

    /** The page asks to scan; the scanner's result goes back into the page. */
    private static void scanInto(Activity screen, String code) {
        // The page's Scan bridge call starts the scanner for a result with request code 998. The
        // scanned code is then handed back with RESULT_OK in the "result" extra, the same form the
        // scanner returns.
        Pages.js(screen.getWindow().getDecorView(), "Scan");
        ShadowActivity.IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(998, scan.requestCode);
        shadowOf(screen).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", code));
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET for the given URL, with no request headers, which is enough for
        // onReceivedError.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void webviewOpensThePageWithLoginAndBridge() {
        ActivityController<WebviewActivity> screen = open(WebviewActivity.class, PAGE);
        View root = root(screen);
        // "?token=tk-1" is 11 characters, so the compared prefix is PAGE plus the token query.
        // Anything the screen adds after it is ignored.
        assertEquals(PAGE + "?token=tk-1", lastUrl(root).substring(0, PAGE.length() + 11));
        assertEquals("au-1", Pages.cookie("gVB9Ha_auth"));
        assertNotNull(Pages.jshook(root));
        screen.start().resume();
        // Each resume reruns reload_data with the token in double quotes.
        assertEquals("javascript:reload_data(\"tk-1\");", lastUrl(root));
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        app.setWeixincode("wx-code-9");
        screen.pause().resume();
        // A WeChat code waiting in the application is passed to the page on the next resume.
        assertEquals("javascript:weixinBindCode(\"wx-code-9\");", lastUrl(root));
        app.setSetData("showCart", "{n:2}");
        screen.pause().resume();
        // Data stored with setSetData calls the function named by its key, with the value inserted
        // unquoted.
        assertEquals("javascript:showCart({n:2});", lastUrl(root));

        WebView platform = Pages.find(root, WebView.class);
        TextView title = (TextView) root.findViewById(R.id.__text_page_title);
        // unpaid: the payment stand-in leaves the page to the web view
        assertTrue(web(root).getWebViewClient().shouldOverrideUrlLoading(platform, "https://www.shop.example/pay/alipay.html"));
        assertEquals("https://www.shop.example/pay/alipay.html", lastUrl(root));

        scanInto(screen.get(), "69\"01");
        // A quote inside the scanned code is escaped, so 69"01 reaches the page as "69\"01".
        assertEquals("javascript:scan_result(\"69\\\"01\")", lastUrl(root));

        web(root).getWebViewClient().onReceivedError(platform, request(PAGE), null);
        assertEquals(View.VISIBLE, Pages.page(root).getEmptyLayout().getVisibility());
        // A load error shows the empty layout and the error title in place of the page.
        assertEquals("数据读取错误", title.getText().toString());
        root.findViewById(R.id.refresh_btn).performClick();
        assertEquals(View.GONE, Pages.page(root).getEmptyLayout().getVisibility());
        // Refresh hides the error layout and shows the com.tencent.smtt.sdk web view again.
        assertEquals(View.VISIBLE, Pages.find(root, com.tencent.smtt.sdk.WebView.class).getVisibility());
    }

    @Test
    public void shopPagesAreKnownByTheConfiguredHost() {
        View root = root(open(WebviewActivity.class, Constants.DOMAIN + "mobile/goods.html"));
        WebView platform = Pages.find(root, WebView.class);
        TextView title = (TextView) root.findViewById(R.id.__text_page_title);
        web(root).getWebChromeClient().onReceivedTitle(platform, "商品详情");
        web(root).getWebChromeClient().onProgressChanged(platform, 100);
        // For a page on Constants.DOMAIN, the page title replaces the header text once progress
        // reaches 100.
        assertEquals("商品详情", title.getText().toString());
        assertEquals(Constants.DOMAIN + "mobile/goods.html", lastUrl(root));

        platform.loadUrl("https://third.example/a.html");
        web(root).getWebChromeClient().onReceivedTitle(platform, "外部页面");
        web(root).getWebChromeClient().onProgressChanged(platform, 100);
        // On another host, the header keeps the loading text rather than showing the page's own
        // title.
        assertEquals("加载中……", title.getText().toString());
        // The screen then runs a script that loads a file named after the host from public/third/
        // on Constants.DOMAIN, with a t= query.
        assertTrue(lastUrl(root).contains("'" + Constants.DOMAIN + "public/third/third.example.js?t="));
    }

    @Test
    public void fileChooserPicksThroughThePicturePicker() throws Exception {
        WebviewActivity screen = open(WebviewActivity.class, PAGE).start().resume().get();
        View root = screen.getWindow().getDecorView();
        // A one-slot array lets the lambda store the URIs, since a lambda can only capture an
        // effectively final local.
        Uri[][] chosen = new Uri[1][];
        web(root).getWebChromeClient().onShowFileChooser(Pages.find(root, WebView.class), uris -> chosen[0] = uris, null);
        // The picker starts only after the pending main-looper work runs.
        Pages.idle();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File photo = new File(screen.getCacheDir(), "photo.jpg");
        new FileOutputStream(photo).close();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picked file's URI reaches the page's callback as its first element.
        assertEquals(Uri.fromFile(photo), chosen[0][0]);
        // a page taking image and video offers both; the menu closed without a choice answers the page
        Pages.js(root, "setPageSetting", "types=image,video");
        web(root).getWebChromeClient().onShowFileChooser(Pages.find(root, WebView.class), uris -> chosen[0] = uris, null);
        // With image and video allowed, a pop-up menu offers both. Dismissing it without a choice
        // calls the callback with null.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        assertEquals(null, chosen[0]);
    }

    @Test
    public void messageCentreClosesTheOtherPages() {
        WebviewActivity first = open(WebviewActivity.class, PAGE).get();
        open(WebviewActivity.class, Constants.DOMAIN + "user/center/message").get();
        // Opening the message-centre URL finishes the web screen that was opened before it.
        assertTrue(first.isFinishing());
    }

    @Test
    public void fullwebOpensThePage() {
        ActivityController<FullwebActivity> screen = open(FullwebActivity.class, PAGE);
        View root = root(screen);
        assertTrue(lastUrl(root).startsWith(PAGE + "?token=tk-1"));
        assertNotNull(Pages.jshook(root));
        screen.start().resume();
        // FullwebActivity calls reload_data on resume with no token argument.
        assertEquals("javascript:reload_data();", lastUrl(root));
    }

    @Test
    public void categoryLoadsItsLocalPage() throws Exception {
        View root = root(open(CategoryActivity.class, null));
        // Without a saved all.html, the category screen loads bundled HTML.
        assertTrue(web(root).getLastLoadDataWithBaseURL().data.contains("</html>"));
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("all.html", Context.MODE_PRIVATE)) {
            out.write("<p>本地分类</p>".getBytes("UTF-8"));
        }
        root = root(open(CategoryActivity.class, null));
        // Once all.html exists in the app's files directory, its content is loaded as is, with
        // Constants.DOMAIN as the base URL.
        assertEquals("<p>本地分类</p>", web(root).getLastLoadDataWithBaseURL().data);
        assertEquals(Constants.DOMAIN, web(root).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void circleMcenterAndAreaPages() {
        assertTrue(lastUrl(root(open(OrderActivity.class, null))).startsWith(Constants.CIRCLE_URL));
        // OrderActivity loads CIRCLE_URL and sets the same auth cookie.
        assertEquals("au-1", Pages.cookie("gVB9Ha_auth"));

        ActivityController<McenterActivity> mcenter = open(McenterActivity.class, null);
        assertTrue(lastUrl(root(mcenter)).startsWith(Constants.MCENTER_URL));
        mcenter.start().resume();
        // McenterActivity passes the token in single quotes, unlike WebviewActivity's double
        // quotes.
        assertEquals("javascript:reload_data('tk-1');", lastUrl(root(mcenter)));
        scanInto(mcenter.get(), "NR-88");
        assertEquals("javascript:scan_result(\"NR-88\")", lastUrl(root(mcenter)));

        String area = lastUrl(root(open(AreaActivity.class, null)));
        // The area page gets the saved area in its query, for example lai=330100 from loc_area_id.
        assertTrue(area, area.startsWith(Constants.AREA_URL + "?lan=") && area.contains("lai=330100"));
    }
}
