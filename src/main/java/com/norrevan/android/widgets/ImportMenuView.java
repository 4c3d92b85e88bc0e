/*
 * Inflates the menu layout into this dim overlay and routes every tap to one click handler: each
 * entry, the close button and the overlay itself. The handler starts the matching screen and then
 * always closes the menu; closing turns the close button back and hides and disables the overlay
 * once that animation ends. Nothing here makes the overlay visible again; the two opening
 * animations are public for the caller.
 */
package com.norrevan.android.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norrevan.android.BaseApplication;
import com.norrevan.android.R;
import com.norrevan.android.activity.common.SPSearchCommonActivity_;
import com.norrevan.android.config.Constants;
import com.norrevan.android.live.activity.QRCodeScanActivity;
import com.norrevan.android.ui.LoginActivity;
import com.norrevan.android.ui.McenterActivity;
import com.norrevan.android.ui.WebviewActivity;

/**
 * The overlay the footer's "more" opens: entries to the app's own screens (scan, search, city,
 * merchant centre) popping up above a close button. Scan, city and login go for a result, with the
 * request codes the home screens handle (998, 997, 999). A tap outside the entries closes it.
 */
public class ImportMenuView extends FrameLayout implements View.OnClickListener {
    private BaseApplication baseApp;
    private final ViewGroup items;
    private final View close;

    public ImportMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 0xCC makes the black backdrop about 80% opaque.
        setBackgroundColor(0xCC000000);
        LayoutInflater.from(context).inflate(R.layout.view_import_menu, this, true);
        items = (ViewGroup) findViewById(R.id.import_menu_items);
        close = findViewById(R.id.import_menu_close);
        for (int i = 0; i < items.getChildCount(); i++) {
            items.getChildAt(i).setOnClickListener(this);
        }
        close.setOnClickListener(this);
        // The overlay's own listener catches taps that miss the entries; its id matches no entry,
        // so onClick only closes the menu.
        setOnClickListener(this);
    }

    public void setApp(BaseApplication baseApp) {
        this.baseApp = baseApp;
    }

    /** Turns the close button in ("+" to "x") as the menu opens. */
    public void rl_closeVisiableAnimation() {
        close.setRotation(0);
        // Starts from 0 each time so a repeated open doesn't continue from a leftover angle.
        close.animate().rotation(135).setDuration(200).start();
    }

    /** Pops the entries up one after another. */
    public void animation(Activity activity) {
        // 120 dp in pixels, e.g. 360 px at density 3; each entry rises that far while fading in,
        // 40 ms after the one before, so with 4 entries the last finishes at 120 + 250 = 370 ms.
        float drop = activity.getResources().getDisplayMetrics().density * 120;
        for (int i = 0; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            item.setTranslationY(drop);
            item.setAlpha(0);
            item.animate().translationY(0).alpha(1).setStartDelay(40L * i).setDuration(250).start();
        }
    }

    private void closeMenu() {
        close.animate().rotation(0).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view's property animator keeps its listener, so without clearing it the next
                // opening rotation would hide the menu again.
                close.animate().setListener(null);
                setVisibility(View.GONE);
                setEnabled(false);
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        // The view must be inflated with an Activity context, since getContext is cast to start
        // screens for a result.
        Activity activity = (Activity) getContext();
        int id = v.getId();
        if (id == R.id.import_menu_scan) {
            activity.startActivityForResult(new Intent(activity, QRCodeScanActivity.class), 998);
        } else if (id == R.id.import_menu_search) {
            activity.startActivity(new Intent(activity, SPSearchCommonActivity_.class));
        } else if (id == R.id.import_menu_area) {
            Intent intent = new Intent(activity, WebviewActivity.class);
            intent.putExtra("url", Constants.AREA_URL);
            intent.putExtra("hideTitleBar", true);
            activity.startActivityForResult(intent, 997);
        } else if (id == R.id.import_menu_mcenter) {
            // setApp must have been called before this entry is tapped; with an empty token the
            // login screen opens for a result instead.
            if (baseApp.__get_token().isEmpty()) {
                activity.startActivityForResult(new Intent(activity, LoginActivity.class), 999);
            } else {
                activity.startActivity(new Intent(activity, McenterActivity.class));
            }
        }
        closeMenu();
    }
}
