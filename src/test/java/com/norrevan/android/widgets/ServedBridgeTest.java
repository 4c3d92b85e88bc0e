/*
 * Runs bridge calls that need a backend against a local ShopServer started fresh for each test.
 * The live test logs in, creates a room with bLive, checks bView's answers as the room goes from
 * idle to live and back, and confirms that the stored stream holds AAC audio. The other tests
 * cover a cancelled first bLive, weipay with and without server pay parameters, the update check,
 * and a WeChat share whose image URL is not an image. Most results arrive asynchronously, so the
 * tests poll with Served.await.
 */
package com.norrevan.android.widgets;

import static com.norrevan.android.Served.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.widget.TextView;

import com.netease.LSMediaRecord.CaptureMessages;
import com.netease.verify.VerifyManager;
import com.norrevan.android.Pages;
import com.norrevan.android.R;
import com.norrevan.android.Served;
import com.norrevan.android.config.Constants;
import com.norrevan.android.live.activity.LiveRoomActivity;
import com.norrevan.android.live.liveStreaming.PublishParam;
import com.norrevan.android.ui.WebviewActivity;
import com.norrevan.server.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Going live (bLive, bView) and the bridge's weipay and update, from a page against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ServedBridgeTest {
    private ShopServer server;
    private WebviewActivity page;

    @Before
    public void openPage() throws Exception {
        server = ShopServer.start();
        // The page opens at Constants.BASE_URL, which the tests expect to reach the local
        // ShopServer.
        page = Robolectric.buildActivity(WebviewActivity.class, new Intent().putExtra("url", Constants.BASE_URL)).setup().get();
    }

    @After
    public void stopServer() {
        ShopServer.stop();
    }

    /**
     * Runs a bridge method on this test's page view.
     */
    private void js(String name, Object... args) {
        Pages.js(page.getWindow().getDecorView(), name, args);
    }

    /**
     * Waits until a launch is queued, then pops it, so each call returns the next new screen.
     */
    private Intent awaitStarted() throws InterruptedException {
        await(() -> shadowOf(page).peekNextStartedActivity() != null);
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void bLiveCreatesARoomAndPushesToIt() throws Exception {
        js("bLive");
        // Before logging in, bLive only shows a login toast.
        await(() -> ShadowToast.showedToast("请先登录"));
        Served.logIn("13800000001", "123456");
        js("bLive");
        Intent live = awaitStarted();
        String roomId = live.getStringExtra("roomId");
        // The room id and push URL come from the live room intent's extras.
        String pushUrl = ((PublishParam) live.getSerializableExtra("publishParam")).pushUrl;

        // nobody pushes to the room yet
        js("bView", "mode=0&value=" + roomId);
        await(() -> ShadowToast.showedToast("当前房间, 不在直播中"));
        // A made-up id (99) gets a different toast from a real room that is not streaming.
        js("bView", "mode=0&value=99");
        await(() -> ShadowToast.showedToast("房间不存在"));

        // the anchor's front camera, and a microphone in real time
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera 0 is a default camera info and camera 1 is the front one; the microphone source
        // supplies audio in real time.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        CaptureMessages.realTimeMicrophone();
        LiveRoomActivity refused = Robolectric.buildActivity(LiveRoomActivity.class, live).setup().get();
        // With verification not yet passed, the room shows its verify-failed toast and does not
        // push.
        await(() -> ShadowToast.showedToast(refused.getString(R.string.live_verify_failed)));
        VerifyManager.Holder.instance.verifyState = true;
        try {
            ActivityController<LiveRoomActivity> room = Robolectric.buildActivity(LiveRoomActivity.class, live).setup();
            TextView status = (TextView) room.get().findViewById(R.id.live_status);
            await(() -> room.get().getString(R.string.live_pushing).equals(status.getText().toString()));
            // The server marks the room live (status 1) once the push is running; only then does
            // bView open the viewer.
            await(() -> roomInfo(roomId).contains("\"status\":1"));
            js("bView", "mode=0&value=" + roomId);
            String pullUrl = awaitStarted().getStringExtra("pullUrl");
            // The pull URL is the push URL without its query string.
            assertTrue(pushUrl.startsWith(pullUrl + "?"));
            room.pause().stop().destroy();
        } finally {
            // The verify flag and audio source are reset even if an assertion fails, so later
            // tests start from the refused state.
            VerifyManager.Holder.instance.verifyState = false;
            ShadowAudioRecord.clearSource();
        }
        // the push ends: the room is idle again, and its stored stream holds its audio
        await(() -> roomInfo(roomId).contains("\"status\":0"));
        File stored = server.roomStream(Long.parseLong(roomId));
        await(() -> "aac".equals(probe(stored)));
    }

    /**
     * Runs ffprobe, which must be on PATH, and returns the codec name of each stream in the file;
     * an IO failure fails the test.
     */
    private static String probe(File file) {
        try {
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-of", "csv=p=0", "-show_entries",
                    "stream=codec_name", file.getPath()).start();
            return new String(probe.getInputStream().readAllBytes()).trim();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A plain GET to the server's room info endpoint, returning the body as text.
     */
    private static String roomInfo(String roomId) {
        try {
            return new OkHttpClient().newCall(new Request.Builder().url(Constants.DOMAIN + "live/room/info?roomid=" + roomId)
                    .build()).execute().body().string();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void bLiveAfterACancelledOneOpensTheRoom() throws Exception {
        Served.logIn("13800000001", "123456");
        js("bLive");
        // Cancelling the dialog from the first bLive must not block the next call, which opens the
        // room.
        ShadowDialog.getLatestDialog().cancel();
        Pages.idle();
        js("bLive");
        assertEquals(LiveRoomActivity.class.getName(), awaitStarted().getComponent().getClassName());
    }

    @Test
    public void weipayAnswersUnpaidUnlessTheOrderHasPayParams() throws Exception {
        Served.logIn("13800000001", "123456");
        js("weipay", "order_sn=NR2024050100001&ext_data=");
        // Without pay parameters for the order, weipay reports the failure in a toast.
        assertEquals("发起支付失败：商户未开通微信支付，订单未支付", ShadowToast.getTextOfLatestToast());
        server.setPayParams("NR2024050100001", Map.of("appid", "wx0", "partnerid", "1900000109", "prepayid", "wx201410272009395522657a690389285100",
                "package", "Sign=WXPay", "noncestr", "5K8264ILTKCH16CQ", "timestamp", "1412000000", "sign", "C380BEC2BFD727A4B6845133519F3AD6"));
        int toasts = ShadowToast.shownToastCount();
        js("weipay", "order_sn=NR2024050100001&ext_data=");
        // Once the server has pay parameters for the order, the toast count stays the same, so no
        // failure is shown.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void updateOffersTheNewVersionOrSaysThereIsNone() throws Exception {
        js("update");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The server offers version 264, which the dialog names.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("新版本(264)"));
        PackageInfo installed = shadowOf(page.getPackageManager()).getInternalMutablePackageInfo(page.getPackageName());
        // Raising the installed versionCode to 264 makes the same check say there is no newer
        // version.
        installed.versionCode = 264;
        js("update");
        await(() -> ShadowToast.showedToast("已经是最新版本"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void wxShareGoesOnWhenTheImageUrlGivesNoImage() throws Exception {
        // The img URL points at an APK download rather than an image, yet the share still goes on.
        js("shareWxFriend", "title=好物&url=" + Constants.DOMAIN + "g/1&desc=d&img=" + Constants.DOMAIN + "download/norrevan-264.apk");
        // the request reaches the WeChat SDK, which refuses it as WeChat is not installed
        await(() -> ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream().anyMatch(log -> log.msg.startsWith("sendReq")));
    }
}
