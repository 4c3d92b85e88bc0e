/*
 * Robolectric tests for Home2Activity run against a ShopServer that is started before each test
 * and stopped after it. The screen makes its requests in the background, so each check polls with
 * Served.await until the expected view, dialog, pop-up, toast or started intent appears.
 * Served.logIn switches the logged-in account between steps. adWindow and shownWheel find the ad
 * and prize-wheel pop-ups among the shown windows. The area test hands the web pages' results back
 * to the home screen by hand.
 */
package com.norrevan.android.ui;

import static com.norrevan.android.Served.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.norrevan.android.Pages;
import com.norrevan.android.R;
import com.norrevan.android.Served;
import com.norrevan.android.config.Constants;
import com.norrevan.server.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

/** The launcher's unread badge, update offer, prize-wheel ad and area choice, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ServedHomeTest {
    /**
     * Kept so the ad test can build the expected URL from the server's base address.
     */
    private ShopServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopServer.start();
    }

    @After
    public void stopServer() {
        ShopServer.stop();
    }

    @Test
    public void unreadBadgeFollowsTheUsersRows() throws Exception {
        // The first account has unread messages on the server, so the badge appears once they
        // load.
        Served.logIn("13800000001", "123456");
        ActivityController<Home2Activity> home = Robolectric.buildActivity(Home2Activity.class).setup();
        View badge = home.get().findViewById(R.id.__btn_has_msg);
        await(() -> badge.getVisibility() == View.VISIBLE);
        Served.logIn("13800000002", "abc123");
        // Pausing and resuming reloads the count for the second account, which has none, so the
        // badge hides.
        home.pause().resume();
        await(() -> badge.getVisibility() == View.GONE);
    }

    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        // Drops the intents started during setup, so the next started activity read below is the
        // install intent.
        shadowOf(home).clearNextStartedActivities();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The server offers version 264, and the dialog message names it.
        assertTrue(shadowOf(offer).getMessage().toString().contains("新版本(264)"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent install = shadowOf(home).getNextStartedActivity();
        // The download is saved as Norrevan_264.apk under Constants.BASE_PATH and opened with
        // ACTION_VIEW on its file URI. A non-zero length shows the file was written.
        File apk = new File(Constants.BASE_PATH, "Norrevan_264.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertTrue(apk.length() > 0);
    }

    @Test
    public void wheelAdShowsOpensItsPageAndCloses() throws Exception {
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        shadowOf(home).clearNextStartedActivities();
        await(() -> adWindow() != null);
        View ad = adWindow();
        ImageView image = (ImageView) ad.findViewById(R.id.go);
        // The image arrives after the window appears, so the test waits for the drawable before
        // clicking it.
        await(() -> image.getDrawable() != null);
        image.performClick();
        assertEquals(server.getBase() + "mobile/activity.html", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
        ad.findViewById(R.id.close_btn).performClick();
        // Closing the ad detaches its window.
        assertFalse(ad.isAttachedToWindow());
    }

    /** The shown pop-up holding the ad image (the wheel's pop-up shows beside it). */
    private static View adWindow() {
        try {
            // WindowManagerGlobal keeps every root view added through the window manager in its
            // private mViews list, which is read here by reflection.
            Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
            Field views = global.getClass().getDeclaredField("mViews");
            views.setAccessible(true);
            for (Object view : (List<?>) views.get(global)) {
                View root = (View) view;
                // Both the ad and the wheel have a view with id go, but only the wheel also has
                // luckpan_layout, so this test picks out the ad.
                if (root.findViewById(R.id.go) != null && root.findViewById(R.id.luckpan_layout) == null) {
                    return root;
                }
            }
            // Returns null while the ad is not yet shown, so await keeps polling.
            return null;
        } catch (ReflectiveOperationException e) {
            // A reflection failure fails the test instead of being read as "not shown".
            throw new AssertionError(e);
        }
    }

    @Test
    public void wheelTurnReportsThePrizeOrTheServersReason() throws Exception {
        Robolectric.buildActivity(Home2Activity.class).setup();
        PopupWindow wheel = shownWheel(null);
        wheel.getContentView().findViewById(R.id.go).performClick();
        // Without a login the server refuses the turn. The toast asks the user to log in first,
        // and the wheel closes.
        await(() -> ShadowToast.showedToast("请先登录"));
        assertFalse(wheel.isShowing());

        // the refused turn loads the wheel again, and it shows again
        PopupWindow again = shownWheel(wheel);
        Served.logIn("13800000001", "123456");
        again.getContentView().findViewById(R.id.go).performClick();
        // Once logged in, the turn succeeds and the toast names the prize between 【 and 】.
        await(() -> ShadowToast.getTextOfLatestToast().startsWith("恭喜您抽中了【"));
        assertFalse(again.isShowing());
    }

    /** The prize wheel's pop-up once one other than before shows. */
    private static PopupWindow shownWheel(PopupWindow before) throws Exception {
        await(() -> {
            PopupWindow latest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            // On the first call before is null, so while no pop-up exists, latest is null too. The
            // comparison is then false and the null latest is never dereferenced. Passing the old
            // wheel makes the wait ignore it until a new pop-up replaces it.
            return latest != before && latest.isShowing() && latest.getContentView().findViewById(R.id.luckpan_layout) != null;
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void chosenAreaIsSavedAndHomeReloads() throws Exception {
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        home.findViewById(R.id.area_box).performClick();
        // The area box opens AREA_URL in a WebviewActivity for a result.
        ShadowActivity.IntentForResult open = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Constants.AREA_URL, open.intent.getStringExtra("url"));
        WebviewActivity page = Robolectric.buildActivity(WebviewActivity.class, open.intent).setup().get();
        // The page's forAreaResult bridge call takes the area as a query string and finishes the
        // page with it as its result.
        Pages.js(page.getWindow().getDecorView(), "forAreaResult", "area_name=西湖区&area_id=330106");
        assertTrue(page.isFinishing());
        // The page's result code and intent are handed to the home screen here, as the result it
        // was waiting for.
        shadowOf(home).receiveResult(open.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        assertEquals("330106", home.baseApp.__get_areaid());
        assertEquals("西湖区", ((TextView) home.findViewById(R.id.area_name)).getText().toString());
        // The chosen id is stored in the application, shown by name in the header, and written to
        // the gVB9Ha_areaid cookie.
        assertEquals("330106", Pages.cookie("gVB9Ha_areaid"));

        // The showAreaResult bridge call on the home page opens AreaActivity for a result, which
        // then takes the same path.
        Pages.js(home.getWindow().getDecorView(), "showAreaResult");
        open = shadowOf(home).getNextStartedActivityForResult();
        AreaActivity areas = Robolectric.buildActivity(AreaActivity.class, open.intent).setup().get();
        Pages.js(areas.getWindow().getDecorView(), "forAreaResult", "area_name=上城区&area_id=330102");
        shadowOf(home).receiveResult(open.intent, shadowOf(areas).getResultCode(), shadowOf(areas).getResultIntent());
        assertEquals("330102", home.baseApp.__get_areaid());
    }
}
