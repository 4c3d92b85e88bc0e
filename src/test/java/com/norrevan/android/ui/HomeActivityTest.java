/*
 * Robolectric tests drive HomeActivity through its launch splash and its tab host. Each test
 * builds a fresh activity. The splash tests read the skip button's countdown text and hide the
 * splash with it. The ad test sets the ad button's tag and checks the page that opens. The tab
 * test clicks footer entries and reads the tab host's current tag, content intent and label
 * colour. The content() helper reaches a tab's content through Robolectric's shadow, because the
 * tab host keeps it instead of starting it.
 */
package com.norrevan.android.ui;

import static com.norrevan.android.Pages.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.norrevan.android.R;
import com.norrevan.android.config.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/** The tab-host home screen: splash countdown, skip and ad, five tabs switched by the footer. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void splashCountsDownAndSkips() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Button skip = (Button) home.findViewById(R.id.__btn_skip);
        View splash = home.findViewById(R.id.splash);
        // The countdown starts at 3 ("跳过" is the skip label). After 1.3 s of real sleep and a call
        // to idle(), one tick has passed and the label reads 2.
        assertEquals("跳过 3", skip.getText().toString());
        Thread.sleep(1300);
        idle();
        assertEquals("跳过 2", skip.getText().toString());
        // Skipping hides the splash at once, without waiting for the countdown to reach zero.
        skip.performClick();
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void newIntentAfterSkipCountsDownAgain() {
        // Only create() runs here, so the countdown is reset by onNewIntent rather than by later
        // lifecycle steps.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create().get();
        Button skip = (Button) home.findViewById(R.id.__btn_skip);
        skip.performClick();
        home.onNewIntent(new Intent());
        assertEquals("跳过 3", skip.getText().toString());
    }

    @Test
    public void adOpensItsPage() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Button ad = (Button) home.findViewById(R.id.__btn_ad);
        // The click opens whatever URL sits in the button's tag, so setting the tag fixes which
        // page is expected.
        ad.setTag(Constants.DOMAIN + "mobile/activity.html");
        ad.performClick();
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(Constants.DOMAIN + "mobile/activity.html", page.getStringExtra("url"));
    }

    @Test
    public void fiveTabsSwitchedByTheFooter() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabHost tabs = home.getTabHost();
        // All five tags must be registered, including TAB_Login, although the footer table below
        // switches only four of them.
        for (String tag : new String[]{HomeActivity.TAB_HOME, HomeActivity.TAB_SERVICE, HomeActivity.TAB_ORDER,
                HomeActivity.TAB_USER, HomeActivity.TAB_Login}) {
            assertNotNull(shadowOf(tabs).getSpecByTag(tag));
        }
        assertEquals(HomeActivity.TAB_HOME, tabs.getCurrentTabTag());
        int main = home.getResources().getColor(R.color.main);
        // Each row holds the footer item to click, the tab tag it must select, the activity class
        // in that tab's content, and the label that must turn to the main colour. Home comes last,
        // so the loop also checks switching back from another tab.
        Object[][] footer = {
                {R.id.__layout_footer_menu_service, HomeActivity.TAB_SERVICE, CategoryActivity.class, R.id.__text_lfm_service_text},
                {R.id.__layout_footer_menu_order, HomeActivity.TAB_ORDER, OrderActivity.class, R.id.__text_lfm_order_text},
                {R.id.__layout_footer_menu_user, HomeActivity.TAB_USER, UserActivity.class, R.id.__text_lfm_user_text},
                {R.id.__layout_footer_menu_home, HomeActivity.TAB_HOME, IndexActivity.class, R.id.__text_lfm_home_text}};
        for (Object[] tab : footer) {
            home.findViewById((Integer) tab[0]).performClick();
            idle();
            assertEquals(tab[1], tabs.getCurrentTabTag());
            assertEquals(((Class<?>) tab[2]).getName(), content(shadowOf(tabs).getCurrentTabSpec()).getComponent().getClassName());
            assertEquals(main, ((TextView) home.findViewById((Integer) tab[3])).getCurrentTextColor());
        }
    }

    /** The tab's content (Robolectric's TabHost keeps it instead of starting it). */
    private static Intent content(TabHost.TabSpec spec) {
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
    }
}
