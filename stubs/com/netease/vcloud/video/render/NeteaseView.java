// Stand-in for the Netease GL video view (renderer): shows I420 frames through a Bitmap.
package com.netease.vcloud.video.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

public class NeteaseView extends View {

    private Bitmap frame;
    private int[] pixels;

    public NeteaseView(Context context) {
        super(context);
    }

    /** Prepares for frames of this size. */
    public synchronized void init(int width, int height) {
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels = new int[width * height];
    }

    /** Converts one I420 frame (BT.601 video range) and shows it. */
    public synchronized void draw(byte[] yuv, int width, int height) {
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
            return;
        }
        int uBase = width * height, vBase = uBase + uBase / 4;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int q = row / 2 * (width / 2) + col / 2;
                int c = (yuv[row * width + col] & 0xff) - 16, d = (yuv[uBase + q] & 0xff) - 128, e = (yuv[vBase + q] & 0xff) - 128;
                pixels[row * width + col] = 0xff000000 | clamp((298 * c + 409 * e + 128) >> 8) << 16
                        | clamp((298 * c - 100 * d - 208 * e + 128) >> 8) << 8 | clamp((298 * c + 516 * d + 128) >> 8);
            }
        }
        frame.setPixels(pixels, 0, width, 0, 0, width, height);
        postInvalidate();
    }

    public synchronized void unInit() {
        frame = null;
        pixels = null;
        postInvalidate();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (frame != null) {
            canvas.drawBitmap(frame, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }
}
