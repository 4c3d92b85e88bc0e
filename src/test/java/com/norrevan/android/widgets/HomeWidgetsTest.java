/*
 * Drives two home-screen widgets in Robolectric, advancing the main looper's clock by hand with
 * idle. The footer's "more" button plays a delayed effect before it shows the overlay menu; the
 * menu's scan entry starts the QR scanner for a result and hides the menu again. The LuckPanLayout
 * wheel is inflated from its layout and spun, and the listener records the prize index at which
 * each spin ends.
 */
package com.norrevan.android.widgets;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.norrevan.android.R;
import com.norrevan.android.live.activity.QRCodeScanActivity;
import com.norrevan.android.ui.Home2Activity;
import com.norrevan.android.view.LuckPanLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The footer's "more" opens the overlay menu; the prize wheel stops on a prize. */
@RunWith(RobolectricTestRunner.class)
public class HomeWidgetsTest {

    /**
     * Moves the main looper's clock forward by ms, running every task that falls due, so delayed
     * animations and posts complete.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void moreRipplesThenOpensTheMenuWhoseEntriesOpenTheAppsScreens() {
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        View menu = home.findViewById(R.id.main_activity_import_menu);
        assertEquals(View.GONE, menu.getVisibility());

        home.findViewById(R.id.more2).performClick();
        // Right after the click the menu is still GONE; it appears only once the posted delay has
        // run, within 500 ms.
        assertEquals(View.GONE, menu.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertTrue(menu.isEnabled());

        menu.findViewById(R.id.import_menu_scan).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(QRCodeScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scan entry starts QRCodeScanActivity for a result with request code 998, and the
        // menu closes afterwards.
        assertEquals(998, scan.requestCode);
        idle(500);
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void wheelStopsWithTheChosenPrizeUnderThePointer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LuckPanLayout pan = LayoutInflater.from(activity).inflate(R.layout.dazhuanpan, null).findViewById(R.id.luckpan_layout);
        final List<Integer> ends = new ArrayList<>();
        pan.setPanNum(6);
        pan.setNames(new String[]{"a", "b|c", "d", "e", "f", "g"});
        pan.setAnimationEndListener(ends::add);
        pan.rotate(2, 1000);
        // A second rotate issued while the first spin is running is ignored: only one end is
        // reported, and it is prize 2.
        pan.rotate(4, 1000);
        idle(1500);
        assertEquals(1, ends.size());
        assertEquals(2, (int) ends.get(0));
        View disc = pan.getChildAt(0);
        // With six 60° sectors, prize 2 stops at (360 − 2 × 60) % 360 = 240°.
        assertEquals(240f, disc.getRotation() % 360, 0.01f);
        // A negative index leaves the choice to the wheel; the test reads which prize it chose
        // from the listener and checks that the same formula puts it under the pointer.
        pan.rotate(-1, 1000);
        idle(1500);
        int prize = ends.get(1);
        assertEquals((360 - prize * 60) % 360, disc.getRotation() % 360, 0.01f);
    }
}
