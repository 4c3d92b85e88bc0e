/*
 * Checks small helpers one by one: MD5 of a string and of a file, a Bezier evaluator, ModuleIcon's
 * tags, AudioAnimateView's visibility, NetDisconnect's inflated tip, the scanner library's
 * resource ids, and PhoneUtils reading the device id. The tests share only the application context
 * and depend on no order.
 */
package com.norrevan.android.live;

import android.app.Application;
import android.content.Context;
import android.graphics.PointF;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.norrevan.android.R;
import com.norrevan.android.live.util.string.MD5;
import com.norrevan.android.live.widget.AudioAnimateView;
import com.norrevan.android.live.widget.BezierEvaluator;
import com.norrevan.android.ui.ModuleIcon;
import com.norrevan.android.utils.PhoneUtils;
import com.norrevan.android.widgets.NetDisconnect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void md5OfTextAndFile() throws Exception {
        // The expected value is the standard MD5 digest of "abc", written as lowercase hex with no
        // separators.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getStringMD5("abc"));
        // Blank input gives null rather than a digest; likewise a missing file below gives null
        // instead of throwing.
        assertNull(MD5.getStringMD5("  "));
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "abc".getBytes("UTF-8"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5.getStreamMD5(file.getPath()));
        assertNull(MD5.getStreamMD5(file.getPath() + ".missing"));
    }

    @Test
    public void bezierRunsFromStartToEndThroughControlPoints() {
        // The two control points make a cubic curve from (0,0) to (100,0). At t = 0.5 the weights
        // are 1/8, 3/8, 3/8, 1/8, so x = 100·3/8 + 100·1/8 = 50 and y = 100·3/8 + 100·3/8 = 75.
        BezierEvaluator evaluator = new BezierEvaluator(new PointF(0, 100), new PointF(100, 100));
        PointF start = new PointF(0, 0), end = new PointF(100, 0);
        assertEquals(0f, evaluator.evaluate(0f, start, end).x, 1e-4);
        assertEquals(100f, evaluator.evaluate(1f, start, end).x, 1e-4);
        PointF mid = evaluator.evaluate(0.5f, start, end);
        assertEquals(50f, mid.x, 1e-4);
        assertEquals(75f, mid.y, 1e-4);
    }

    @Test
    public void moduleIconTagsItsControlsWithModuleAndUrl() {
        ModuleIcon icon = new ModuleIcon(app);
        icon.setModelid("7");
        icon.setUrl("https://www.shop.example/m");
        icon.setName("Shop");
        assertEquals("Shop", icon.get__btn().getText().toString());
        // Module id and url are joined with "-", and button and image carry the same tag, so
        // either control yields both values.
        assertEquals("7-https://www.shop.example/m", icon.get__btn().getTag());
        assertEquals("7-https://www.shop.example/m", icon.get__img().getTag());
    }

    @Test
    public void audioViewWithoutBackgroundHidesAndShows() {
        AudioAnimateView view = new AudioAnimateView(app);
        view.setVisibility(View.GONE);
        view.setVisibility(View.VISIBLE);
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void netDisconnectShowsARetryTip() {
        NetDisconnect view = new NetDisconnect(app, Robolectric.buildAttributeSet().build());
        String tip = ((Button) view.findViewById(R.id.__text_dis_tip)).getText().toString();
        assertTrue(tip.endsWith("连上网络后点我重试"));
    }

    @Test
    public void scannerIdsWrittenAsNumbersNameTheAppsResources() {
        // Each pair shows that the scanner library's resource constants hold the same numbers as
        // the app's own ids, so the library's lookups land on the app's resources; the last line
        // reads a value, 60, through a library id.
        assertEquals(R.layout.merge_camera_preview_view_finder, me.dm7.barcodescanner.core.R.layout.merge_camera_preview_view_finder);
        assertEquals(R.id.camera_preview, me.dm7.barcodescanner.zxing.R.id.camera_preview);
        assertEquals(R.id.view_finder_view, me.dm7.barcodescanner.zxing.R.id.view_finder_view);
        assertEquals(R.integer.viewfinder_border_width, me.dm7.barcodescanner.core.R.integer.viewfinder_border_width);
        assertEquals(R.color.viewfinder_mask, me.dm7.barcodescanner.core.R.color.viewfinder_mask);
        assertEquals(60, app.getResources().getInteger(me.dm7.barcodescanner.core.R.integer.viewfinder_border_length));
    }

    @Test
    public void phoneUtilsReadsTheDeviceId() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The device id is set on the shadowed telephony service, the source get_imei is expected
        // to read from.
        shadowOf(tm).setDeviceId("356938035643809");
        assertEquals("356938035643809", PhoneUtils.get_imei(app));
    }
}
