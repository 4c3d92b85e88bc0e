/*
 * Opens the platform content picker through a headless fragment and turns what the user picks into
 * LocalMedia entries. A single static PictureConfig holds the FunctionConfig given to init, and
 * openPhoto hands that config and the callback to a new PickFragment that it adds to the activity.
 * The fragment starts the picker in onCreate. In onActivityResult it removes itself, gathers the
 * picked URIs, makes a local path for each, crops images when asked, and on success calls
 * onSelectSuccess once with the whole list. Call init before openPhoto, because openPhoto takes
 * the config reference held at that moment.
 */
package com.norrevan.picture.lib.model;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The photo/video picker: openPhoto lets the user pick through the platform's content picker
 * (ACTION_GET_CONTENT, several items when selectMode is 1) and hands the picked items back as
 * LocalMedia with a file path (content is copied into the cache folder). With crop on, images are
 * cut to the copyMode ratio around their centre; the cut path is the path itself when nothing is cut.
 */
public class PictureConfig {
    /**
     * Created on the first getPictureConfig call and reused by every later one.
     */
    private static PictureConfig pictureConfig;
    /**
     * Default options, used when init is never called.
     */
    private FunctionConfig config = new FunctionConfig();

    public interface OnSelectResultCallback {
        void onSelectSuccess(List<LocalMedia> resultList);
    }

    /**
     * Stores the object by reference, so setter calls made on it after init still reach pickers
     * opened later.
     */
    public static void init(FunctionConfig config) {
        getPictureConfig().config = config;
    }

    public static PictureConfig getPictureConfig() {
        if (pictureConfig == null) {
            pictureConfig = new PictureConfig();
        }
        return pictureConfig;
    }

    /**
     * The context must be an Activity, since it is cast to one to reach the fragment manager.
     * commitAllowingStateLoss lets the fragment be added even after the activity saved its state.
     * Each call adds a new fragment under the same tag.
     */
    public void openPhoto(Context context, OnSelectResultCallback callback) {
        PickFragment fragment = new PickFragment();
        fragment.config = config;
        fragment.callback = callback;
        ((Activity) context).getFragmentManager().beginTransaction().add(fragment, "picture_picker").commitAllowingStateLoss();
    }

    /** Starts the platform picker and receives its result for the screen. */
    public static class PickFragment extends Fragment {
        /**
         * Lets onActivityResult tell this fragment's own picker answer from other results.
         */
        private static final int REQUEST_PICK = 0x7e1;
        /**
         * Set by openPhoto before the fragment is added, so both are in place when onCreate runs.
         * A fragment the system recreates has neither, and onCreate then starts no picker.
         */
        FunctionConfig config;
        OnSelectResultCallback callback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (config == null) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(config.type == 2 ? "video/*" : "image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Asks for several items only when selectMode is 1.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, config.selectMode == 1);
            startActivityForResult(intent, REQUEST_PICK);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != REQUEST_PICK) {
                return;
            }
            // Removed before any check, so the fragment also goes away when the user cancels or
            // nothing comes back.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // A cancelled pick, an empty answer or a missing callback ends here, and
            // onSelectSuccess is not called.
            if (resultCode != Activity.RESULT_OK || data == null || callback == null) {
                return;
            }
            List<Uri> uris = new ArrayList<Uri>();
            // Several items arrive as ClipData, while a single item may arrive only through
            // getData; ClipData wins when it is present.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    uris.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            // With selectMode 1, maxSelectNum 9 and 12 picked URIs, the first 9 are kept; with
            // selectMode 2, only the first URI is kept.
            int max = config.selectMode == 1 ? config.maxSelectNum : 1;
            List<LocalMedia> result = new ArrayList<LocalMedia>();
            // An IOException on any item drops the whole batch, and the callback is not called,
            // even for items already copied.
            try {
                for (int i = 0; i < uris.size() && i < max; i++) {
                    LocalMedia media = new LocalMedia(toFile(uris.get(i), i));
                    media.setPosition(i);
                    // Videos, and runs with crop off, get cutPath equal to the file path, so
                    // cutPath is set on every entry.
                    media.setCutPath(config.enableCrop && config.type != 2 ? crop(media.getPath(), i) : media.getPath());
                    result.add(media);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            callback.onSelectSuccess(result);
        }

        /**
         * Files go to a picture folder under the app cache, created when missing. The millisecond
         * prefix plus the index the callers add keeps the names within one batch apart.
         */
        private File cacheFile(String name) {
            File dir = new File(getActivity().getCacheDir(), "picture");
            dir.mkdirs();
            return new File(dir, System.currentTimeMillis() + "_" + name);
        }

        /** A file:// item as it is; other content copied into the cache folder. */
        private String toFile(Uri uri, int index) throws IOException {
            // A file URI already names a local file, so its path is used without copying.
            if ("file".equals(uri.getScheme())) {
                return uri.getPath();
            }
            // File.getName keeps only the part after the last slash of the segment; a URI with no
            // last segment falls back to item plus the index, for example item0.
            String name = uri.getLastPathSegment() == null ? "item" + index : new File(uri.getLastPathSegment()).getName();
            File file = cacheFile(index + "_" + name);
            // Copies the content in 8 KB chunks, and the finally block closes both streams whether
            // or not the copy fails.
            InputStream in = getActivity().getContentResolver().openInputStream(uri);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
                out.close();
            }
            return file.getPath();
        }

        /** Cuts the image to the copyMode ratio around its centre; copyMode 0 (free) keeps it whole. */
        private String crop(String path, int index) throws IOException {
            int w, h;
            // Each case sets the width-to-height ratio; copyMode 0 and any unlisted value return
            // the path uncut.
            switch (config.copyMode) {
                case 11: w = 1; h = 1; break;
                case 32: w = 3; h = 2; break;
                case 34: w = 3; h = 4; break;
                case 169: w = 16; h = 9; break;
                default: return path;
            }
            // A file that does not decode as an image is returned uncut instead of failing.
            Bitmap src = BitmapFactory.decodeFile(path);
            if (src == null) {
                return path;
            }
            // Tries the full width first and falls back to the full height. A 4000x3000 image at
            // 16:9 gives 4000x2250. At 3:4 the height of 5333 is too tall, so the cut becomes
            // 2250x3000.
            int cw = src.getWidth(), ch = src.getWidth() * h / w;
            if (ch > src.getHeight()) {
                ch = src.getHeight();
                cw = ch * w / h;
            }
            // Centres the cut: in the 3:4 example it starts at x = (4000 - 2250) / 2 = 875 and y =
            // 0.
            Bitmap cut = Bitmap.createBitmap(src, (src.getWidth() - cw) / 2, (src.getHeight() - ch) / 2, cw, ch);
            File file = cacheFile("crop" + index + ".jpg");
            OutputStream out = new FileOutputStream(file);
            try {
                // Always written as JPEG at compressQuality, whatever the source format, which is
                // why the name ends in .jpg.
                cut.compress(Bitmap.CompressFormat.JPEG, config.compressQuality, out);
            } finally {
                out.close();
            }
            return file.getPath();
        }
    }
}
