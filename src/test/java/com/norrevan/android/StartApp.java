/*
 * Resolves the launcher from the package manager, takes it through the full activity lifecycle,
 * then advances the main looper's clock and real time together so replies posted from background
 * threads get handled. It then lays out the activity's decor view at the display size and reads
 * every window the process has added, by reflection on WindowManagerGlobal. The windows are
 * ordered activity first, sub-windows next, the rest last, and each one's visible texts are
 * printed before it is painted onto one bitmap. The window list is read only after the looper has
 * run, so dialogs and pop-ups opened during start-up are in it.
 */
package com.norrevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.norrevan.server.ShopServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start (mvn -Pstart test): launches the manifest's launcher activity as Android does, runs its
 * looper for a few seconds (the replacement shop server answers its calls), prints the texts of every window
 * on screen and saves screenshots under the build folder: start-screen.png (all windows, dialogs and pop-ups
 * included) and home-screen.png (the launcher activity's own window).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopServer.start();
        // The class comes from the manifest's launcher entry rather than a fixed name; if the
        // package declares none, launch is null and the next line throws.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        for (int i = 0; i < 30; i++) { // three seconds of the app's time, in step with the server's answers
            // idleFor moves the looper clock 100 ms and runs what falls due, while the sleep gives
            // background threads real time to post their answers; 30 rounds make three seconds on
            // each clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }

        // With the qualifiers w360dp-h640dp-xhdpi the density is 2, so this is 720 by 1280 pixels.
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, height);

        System.out.println("Started " + launcher.getName() + ", on screen:");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
            System.out.println("[window " + lp.getTitle() + "]");
            printTexts(window);
            // A window that dims behind darkens everything painted before it: dimAmount becomes
            // the alpha byte of black, so 0.6 gives round(153) << 24, a translucent black fill.
            if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Math.round(lp.dimAmount * 255) << 24);
            }
            // Both centre bits must be set; a window centred on one axis only is placed at lp.x
            // and lp.y. A centred dialog 600 pixels wide on the 720-pixel screen lands at x = 60.
            boolean centred = (lp.gravity & Gravity.CENTER) == Gravity.CENTER;
            canvas.save();
            canvas.translate(centred ? (width - window.getWidth()) / 2f : lp.x, centred ? (height - window.getHeight()) / 2f : lp.y);
            window.draw(canvas);
            canvas.restore();
        }
        save(bitmap, "start-screen.png");
        Bitmap home = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(home));
        save(home, "home-screen.png");
    }

    private static void save(Bitmap bitmap, String name) throws Exception {
        File png = new File(System.getProperty("start.dir", "target"), name);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** The app's windows bottom to top: the activity, its panels (pop-ups), then dialogs. */
    private static List<View> windows() throws Exception {
        // getInstance is static, hence invoke(null); mViews, read next, holds the root view of
        // each window added through a WindowManager in this process.
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field views = global.getClass().getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> windows = new ArrayList<>();
        for (Object view : (List<?>) views.get(global)) {
            windows.add((View) view);
        }
        // List.sort is stable, so windows in one layer keep the order they were added in; layers
        // run 0 to 2, so the subtraction cannot overflow.
        windows.sort((a, b) -> layer(a) - layer(b));
        return windows;
    }

    private static int layer(View window) {
        int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
        return type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION ? 0
                : type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW ? 1 : 2;
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
