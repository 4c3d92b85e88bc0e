package com.norrevan.picture.lib.compress;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Package-private holder for compression options. The defaults are JPEG and gear 3, and the cache
 * directory is fixed when the object is created.
 */
public class LubanBuilder {
    int maxSize;
    int maxHeight;
    int maxWidth;
    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
    int gear = 3;
    File cacheDir;

    LubanBuilder(File cacheDir) {
        this.cacheDir = cacheDir;
    }
}
