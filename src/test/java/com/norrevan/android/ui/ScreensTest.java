/*
 * Robolectric tests cover screens that work without the shop server: the map, image viewer,
 * search, video player, QR scanner, WeChat callback and login buttons. Each test builds its
 * activity with the intent extras it reads. It then checks views, started intents, results, toasts
 * or stored values. Location comes from Pages.gps() and Pages.at(). Search history lives under
 * SPSaveData's "search_key" entry as a comma-separated list, newest first. awaitText polls a view
 * for text that the screen sets later.
 */
package com.norrevan.android.ui;

import static com.norrevan.android.Pages.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.baidu.mapapi.map.MapView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.norrevan.android.BaseApplication;
import com.norrevan.android.Pages;
import com.norrevan.android.R;
import com.norrevan.android.activity.common.SPSearchCommonActivity_;
import com.norrevan.android.config.Constants;
import com.norrevan.android.global.SPSaveData;
import com.norrevan.android.live.activity.QRCodeScanActivity;
import com.norrevan.android.view.SPSearchView;
import com.norrevan.android.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.time.Duration;
import java.util.List;

/**
 * The screens that need no server: map, image viewer, search, video player, QR scan, WeChat
 * callback, and the login screen's QQ/Weibo/WeChat buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Polls up to 100 times, sleeping 20 ms and calling idle() each time, so it waits about two
     * seconds at most. It returns the current text whether or not the prefix appeared. The failure
     * is left to the caller's assertion, which prints the text it saw.
     */
    private static String awaitText(Activity screen, int id, String start) throws InterruptedException {
        TextView view = (TextView) screen.findViewById(id);
        for (int i = 0; i < 100 && !view.getText().toString().startsWith(start); i++) {
            Thread.sleep(20);
            idle();
        }
        return view.getText().toString();
    }

    @Test
    public void mapShowsMerchantMeAndDistance() throws Exception {
        LocationManager manager = Pages.gps();
        // The last known fix is set before the screen starts, so the first distance can come from
        // it without a live update.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Pages.at(30.2741, 120.1551));
        Intent intent = new Intent().putExtra("show_map", true).putExtra("name", "鲜果超市").putExtra("addr", "和平路40号")
                .putExtra("end_pos_lat", 30.2760).putExtra("end_pos_lon", 120.1580);
        ActivityController<MapActivity> screen = Robolectric.buildActivity(MapActivity.class, intent).setup();
        MapActivity map = screen.get();
        assertEquals("商家名称：鲜果超市", ((TextView) map.findViewById(R.id.merchant_name)).getText().toString());
        assertEquals("商家位置：和平路40号", ((TextView) map.findViewById(R.id.merchant_addr)).getText().toString());
        String near = awaitText(map, R.id.cur_distance, "距离商家");
        // A distance of a few hundred metres is shown in whole metres ("米") with the
        // approximate-distance suffix.
        assertTrue(near, near.matches("距离商家：\\d+米\\(大致距离\\)"));
        assertEquals(View.VISIBLE, map.findViewById(R.id.cur_add).getVisibility());
        shadowOf(manager).simulateLocation(Pages.at(30.3100, 120.2300));
        // The earlier metre text already starts with "距离商家". Waiting for the longer prefix
        // "距离商家：8" makes the test wait for the text from the new fix instead.
        String far = awaitText(map, R.id.cur_distance, "距离商家：8");
        // The new fix is kilometres from the merchant, so the text switches to km with two
        // decimals.
        assertTrue(far, far.matches("距离商家：\\d+\\.\\d\\dkm\\(大致距离\\)"));
        // The "me" marker follows the latest fix: the new point is on the map and the first fix's
        // point is gone.
        List<String> markers = ServedScreensTest.markers(((MapView) map.findViewById(R.id.bmapView)).getMap());
        assertTrue(markers.contains("30.31,120.23"));
        assertFalse(markers.contains("30.2741,120.1551"));

        // Closing the info panel hides it but leaves the screen open; only the back button
        // finishes it.
        map.findViewById(R.id.close).performClick();
        assertEquals(View.GONE, map.findViewById(R.id.info_layout).getVisibility());
        map.findViewById(R.id.__btn_back).performClick();
        assertTrue(map.isFinishing());
        // After destroy, no location listener is left registered on the manager.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void imageViewerCountsWhilePaging() {
        // "position" is zero-based, so index 1 of three images is shown as "2/3".
        Intent intent = new Intent().putExtra("imgs", new String[]{"https://img.example/1.png", "https://img.example/2.png",
                "https://img.example/3.png"}).putExtra("position", 1);
        ImageviewActivity viewer = Robolectric.buildActivity(ImageviewActivity.class, intent).setup().get();
        TextView count = (TextView) viewer.findViewById(R.id.__text_image_count);
        assertEquals("2/3", count.getText().toString());
        ((android.support.v4.view.ViewPager) viewer.findViewById(R.id.__pvp_photoviewpager)).setCurrentItem(2, true);
        assertEquals("3/3", count.getText().toString());
        viewer.findViewById(R.id.__btn_back).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void searchShowsHistorySearchesAndDeletes() {
        // Two stored entries, newest first, so "大米" becomes item 0 of the history list.
        SPSaveData.putValue(RuntimeEnvironment.getApplication(), "search_key", "大米,包");
        SPSearchCommonActivity_ search = Robolectric.buildActivity(SPSearchCommonActivity_.class).setup().get();
        // Advances main-looper time by 300 ms, so work the screen posted with a delay has run
        // before the history list is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ListView history = (ListView) search.findViewById(R.id.search_key_listv);
        assertEquals(2, history.getAdapter().getCount());
        assertEquals("大米", history.getAdapter().getItem(0));

        SPSearchView box = (SPSearchView) search.findViewById(R.id.search_view);
        box.getSearchEditText().setText("帽");
        // The search view's third child submits the typed text. The page opened carries
        // SEARCH_PAGE plus the Uri-encoded key.
        box.getChildAt(2).performClick();
        Intent page = shadowOf(search).getNextStartedActivity();
        assertEquals(Constants.SEARCH_PAGE + Uri.encode("帽"), page.getStringExtra("url"));
        // The searched key is put at the front of the stored list, and the screen finishes after
        // opening the page.
        assertEquals("帽,大米,包", SPSaveData.getString(search, "search_key"));
        assertTrue(search.isFinishing());

        // one Enter press opens one page; a key inside a stored one is a new entry
        search = Robolectric.buildActivity(SPSearchCommonActivity_.class).setup().get();
        EditText edit = ((SPSearchView) search.findViewById(R.id.search_view)).getSearchEditText();
        edit.setText("米");
        // A full press sends both ACTION_DOWN and ACTION_UP; the next assertions check that it
        // opens only one page.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(Constants.SEARCH_PAGE + Uri.encode("米"), shadowOf(search).getNextStartedActivity().getStringExtra("url"));
        assertEquals(null, shadowOf(search).getNextStartedActivity());
        // "米" occurs inside "大米" yet is stored as its own entry at the front.
        assertEquals("米,帽,大米,包", SPSaveData.getString(search, "search_key"));

        search = Robolectric.buildActivity(SPSearchCommonActivity_.class).setup().get();
        history = (ListView) search.findViewById(R.id.search_key_listv);
        // The stored list is now "米,帽,大米,包", so position 2 is "大米".
        history.performItemClick(history, 2, 2);
        assertEquals(Constants.SEARCH_PAGE + Uri.encode("大米"), shadowOf(search).getNextStartedActivity().getStringExtra("url"));

        search = Robolectric.buildActivity(SPSearchCommonActivity_.class).setup().get();
        search.findViewById(R.id.search_delete_btn).performClick();
        // The delete button empties the history list shown by a fresh screen.
        assertEquals(0, ((ListView) search.findViewById(R.id.search_key_listv)).getAdapter().getCount());
    }

    @Test
    public void videoPlayerPlaysTheUrlWithItsTitle() {
        Intent intent = new Intent().putExtra("url", "https://video.example/v.mp4").putExtra("title", "开箱视频");
        VideoplayerActivity player = Robolectric.buildActivity(VideoplayerActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals("https://video.example/v.mp4", video.getVideoURIString());
        // The player has been given the intent's URL and told to start.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertEquals("开箱视频", ((TextView) player.findViewById(R.id.__text_page_title)).getText().toString());
    }

    @Test
    public void qrScanReturnsTheDecodedCode() throws Exception {
        QRCodeScanActivity scan = Robolectric.buildActivity(QRCodeScanActivity.class).setup().get();
        // The shadow camera gets a 200x200 preview size, so the scanner reads the frame below at
        // that size.
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(200, 200);
        camera.setParameters(parameters);
        // one preview frame (NV21) showing a QR code
        BitMatrix code = new QRCodeWriter().encode("https://www.shop.example/mobile/shop.html?id=7", BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds a full-size luma plane followed by interleaved chroma: 200*200 = 40000 luma
        // bytes plus 20000 chroma bytes, 60000 in all. Filling everything with 128 leaves the
        // chroma neutral. The loop then writes luma 0 for dark QR modules and 255 for light ones.
        byte[] frame = new byte[200 * 200 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) {
                frame[y * 200 + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        ((me.dm7.barcodescanner.zxing.ZXingScannerView) scan.findViewById(R.id.scanner_view)).onPreviewFrame(frame, camera);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("https://www.shop.example/mobile/shop.html?id=7", shadowOf(scan).getResultIntent().getStringExtra("result"));
    }

    @Test
    public void weChatCallbackStoresLoginOrBindCode() {
        BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();
        SendAuth.Resp bind = new SendAuth.Resp();
        bind.errCode = BaseResp.ErrCode.ERR_OK;
        bind.code = "bind-code";
        // The state string picks the branch. The bind state stores the code and leaves the login
        // flag false.
        bind.state = "com_norrevan_android_weixin_bind";
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        entry.onResp(bind);
        assertEquals("bind-code", app.getWeixincode());
        assertEquals(false, app.getWexinlogin());
        assertTrue(entry.isFinishing());

        SendAuth.Resp login = new SendAuth.Resp();
        login.errCode = BaseResp.ErrCode.ERR_OK;
        login.code = "login-code";
        login.state = "com_norrevan_android_weixin_login";
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(login);
        assertEquals("login-code", app.getWeixincode());
        assertTrue(app.getWexinlogin());
        // Setting up the login screen consumes the pending WeChat login code, which clears the
        // flag.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertFalse(app.getWexinlogin()); // the login screen exchanges the code once

        SendAuth.Resp cancel = new SendAuth.Resp();
        cancel.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A cancelled response shows the "已取消" toast.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(cancel);
        assertTrue(ShadowToast.showedToast("已取消"));
    }

    @Test
    public void loginByQqWeiboWeChatReportsTheAppMissing() {
        // None of these apps is installed under Robolectric, so each button only shows its
        // not-installed toast.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.__btn_login_qq).performClick();
        assertTrue(ShadowToast.showedToast("QQ客户端未安装，无法登录"));
        login.findViewById(R.id.__btn_login_weibo).performClick();
        assertTrue(ShadowToast.showedToast("未安装微博，无法登录"));
        login.findViewById(R.id.__btn_login_weixin).performClick();
        assertTrue(ShadowToast.showedToast("您未安装微信，请安装微信先"));

        EditText password = (EditText) login.findViewById(R.id.loginpassword);
        // Each click of the eye toggle flips the password field between the visible-password and
        // password input types.
        login.findViewById(R.id.isShowPassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        login.findViewById(R.id.isShowPassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
    }
}
