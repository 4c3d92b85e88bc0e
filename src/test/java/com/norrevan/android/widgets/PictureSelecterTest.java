/*
 * Checks that PictureSelecter turns its option map into a platform GET_CONTENT request and
 * reshapes the result it receives. open() asks the selecter to launch, pumps the looper, and takes
 * the started request. The test then feeds a fake result back through the shadow activity and
 * reads the LocalMedia list that the callback appends to. Test images are real PNG files of chosen
 * sizes in the cache dir, so cropping can be measured.
 */
package com.norrevan.android.widgets;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.yalantis.ucrop.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** PictureSelecter's options reach the platform picker and shape what comes back. */
@RunWith(RobolectricTestRunner.class)
public class PictureSelecterTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<LocalMedia> picked = new ArrayList<>();
    /**
     * The callback adds each delivered batch to picked, so an empty list after a result means the
     * callback added nothing.
     */
    private final PictureSelecter selecter = new PictureSelecter(activity, picked::addAll);

    private ShadowActivity.IntentForResult open() {
        selecter.open();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Writes a solid w × h PNG and returns its file Uri; the video test reuses it, since only the
     * path matters there.
     */
    private Uri image(String name, int w, int h) throws Exception {
        File f = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(f);
    }

    @Test
    public void multipleImagesAreCappedAndCutToTheRatio() throws Exception {
        Map<String, String> options = new HashMap<>();
        options.put("multiple", "true");
        options.put("multiple-length", "20");
        options.put("crop", "true");
        // "11" is the crop ratio option value; the 40 × 20 first image comes back cut to 20 × 20.
        options.put("crop-ratio", "11");
        selecter.setting(options);
        ShadowActivity.IntentForResult request = open();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        assertTrue(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        // Twelve items are returned although multiple-length asks for 20; only 9 are delivered, in
        // order, so 9 caps the count.
        ClipData clip = ClipData.newRawUri("", image("p0.png", 40, 20));
        for (int i = 1; i < 12; i++) {
            clip.addItem(new ClipData.Item(image("p" + i + ".png", 8, 8)));
        }
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(9, picked.size());
        assertTrue(picked.get(0).getPath().endsWith("p0.png"));
        Bitmap cut = BitmapFactory.decodeFile(picked.get(0).getCutPath());
        assertEquals(20, cut.getWidth());
        assertEquals(20, cut.getHeight());
    }

    @Test
    public void singleVideoKeepsItsPathAndCancelHandsNothingBack() throws Exception {
        selecter.setting("type", "video");
        selecter.setting("crop", "true");
        ShadowActivity.IntentForResult request = open();
        assertEquals("video/*", request.intent.getType());
        assertFalse(request.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        // A cancelled result delivers nothing to the callback.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(picked.isEmpty());

        request = open();
        Uri video = image("v.mp4", 4, 4);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(video));
        assertEquals(1, picked.size());
        assertEquals(video.getPath(), picked.get(0).getPath());
        // Cropping is not applied to video: the cut path is the original path.
        assertEquals(video.getPath(), picked.get(0).getCutPath());
    }
}
