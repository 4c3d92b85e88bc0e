/*
 * Opens every activity that the app's package info lists, each with its normal lifecycle, and
 * checks that it shows a layout or has finished itself. extras gives the four screens that read
 * intent extras what they expect, and every other screen gets an empty intent.
 */
package com.norrevan.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.norrevan.android.live.activity.LiveRoomActivity;
import com.norrevan.android.ui.ImageviewActivity;
import com.norrevan.android.ui.MapActivity;
import com.norrevan.android.ui.VideoplayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every screen the manifest declares opens with its layout (screens that need extras get what their callers send). */
@RunWith(RobolectricTestRunner.class)
public class AllScreensTest {

    private static Intent extras(String screen) {
        Intent intent = new Intent();
        if (screen.equals(ImageviewActivity.class.getName())) {
            intent.putExtra("imgs", new String[]{"https://img.example/1.png"}).putExtra("position", 0);
        } else if (screen.equals(MapActivity.class.getName())) {
            intent.putExtra("show_map", false);
        } else if (screen.equals(VideoplayerActivity.class.getName())) {
            intent.putExtra("url", "https://video.example/v.mp4").putExtra("title", "视频");
        } else if (screen.equals(LiveRoomActivity.class.getName())) {
            intent.putExtra("roomId", "1001").putExtra("pullUrl", "rtmp://127.0.0.1/live/1001");
        }
        return intent;
    }

    @Test
    public void everyManifestScreenOpens() throws Exception {
        ActivityInfo[] screens = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(
                RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // A floor on the count, so a package lookup that returns too few screens fails instead of
        // passing.
        assertTrue(screens.length >= 17);
        for (ActivityInfo screen : screens) {
            // Fails with ClassCastException if a declared name is not an Activity.
            Class<? extends Activity> type = Class.forName(screen.name).asSubclass(Activity.class);
            // setup runs the activity from create through resume and makes it visible.
            Activity opened = Robolectric.buildActivity(type, extras(screen.name)).setup().get();
            ViewGroup content = (ViewGroup) opened.findViewById(android.R.id.content);
            // A screen that finishes during setup passes without content; the screen's name labels
            // any failure.
            assertTrue(screen.name, content.getChildCount() > 0 || opened.isFinishing());
        }
    }
}
