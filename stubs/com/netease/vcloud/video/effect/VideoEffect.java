// Stand-in for the Netease video-effect library (GL colour filter): the same filter on the CPU.
package com.netease.vcloud.video.effect;

import android.content.Context;

/**
 * Brightness (-1..1), contrast (0..4), saturation (0..2), hue (degrees) and sharpen (-4..4) on
 * RGBA pixels. YUV420 here is planar I420 with BT.601 video-range values.
 */
public class VideoEffect {

    public enum DataFormat { YUV420, RGBA }

    public static class YUVData {
        public byte[] data;
        public int width;
        public int height;
    }

    private volatile float brightness = 0, contrast = 1, saturation = 1, hue = 0, sharpen = 0;

    /** Nothing to set up: the filter needs no GL context here. */
    public void init(Context context, boolean useFilter, boolean useBeauty) {
    }

    public void unInit() {
    }

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    public void setSharpen(float sharpen) {
        this.sharpen = sharpen;
    }

    /** Returns the frame as filtered RGBA. */
    public byte[] filterBufferToRGBA(DataFormat format, byte[] data, int width, int height) {
        byte[] rgba = format == DataFormat.RGBA ? data.clone() : toRGBA(data, width, height);
        double cos = Math.cos(Math.toRadians(hue)), sin = Math.sin(Math.toRadians(hue)) / Math.sqrt(3);
        double a = cos + (1 - cos) / 3, b = (1 - cos) / 3 - sin, c = (1 - cos) / 3 + sin;
        for (int i = 0; i < rgba.length; i += 4) {
            double[] v = new double[3];
            for (int k = 0; k < 3; k++) {
                v[k] = ((rgba[i + k] & 0xff) + brightness * 255 - 128) * contrast + 128;
            }
            double grey = 0.299 * v[0] + 0.587 * v[1] + 0.114 * v[2];
            for (int k = 0; k < 3; k++) {
                v[k] = grey + (v[k] - grey) * saturation;
            }
            // hue: rotation about the grey axis
            rgba[i] = clamp(a * v[0] + b * v[1] + c * v[2]);
            rgba[i + 1] = clamp(c * v[0] + a * v[1] + b * v[2]);
            rgba[i + 2] = clamp(b * v[0] + c * v[1] + a * v[2]);
        }
        return sharpen == 0 ? rgba : sharpened(rgba, width, height);
    }

    /**
     * Converts the RGBA region (x, y, outWidth x outHeight) of a width x height frame to I420. The
     * two flags are not used here.
     */
    public YUVData[] TOYUV420(byte[] rgba, DataFormat format, int width, int height, int x, int y,
                              int outWidth, int outHeight, boolean flag1, boolean flag2) {
        YUVData yuv = new YUVData();
        yuv.width = outWidth;
        yuv.height = outHeight;
        yuv.data = new byte[outWidth * outHeight * 3 / 2];
        int uBase = outWidth * outHeight, vBase = uBase + uBase / 4;
        for (int row = 0; row < outHeight; row++) {
            for (int col = 0; col < outWidth; col++) {
                int p = ((y + row) * width + x + col) * 4;
                int r = rgba[p] & 0xff, g = rgba[p + 1] & 0xff, bl = rgba[p + 2] & 0xff;
                yuv.data[row * outWidth + col] = (byte) (((66 * r + 129 * g + 25 * bl + 128) >> 8) + 16);
                if (row % 2 == 0 && col % 2 == 0) {
                    int q = row / 2 * (outWidth / 2) + col / 2;
                    yuv.data[uBase + q] = (byte) (((-38 * r - 74 * g + 112 * bl + 128) >> 8) + 128);
                    yuv.data[vBase + q] = (byte) (((112 * r - 94 * g - 18 * bl + 128) >> 8) + 128);
                }
            }
        }
        return new YUVData[]{yuv};
    }

    private static byte[] toRGBA(byte[] yuv, int width, int height) {
        byte[] rgba = new byte[width * height * 4];
        int uBase = width * height, vBase = uBase + uBase / 4;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int q = row / 2 * (width / 2) + col / 2;
                int c = (yuv[row * width + col] & 0xff) - 16, d = (yuv[uBase + q] & 0xff) - 128, e = (yuv[vBase + q] & 0xff) - 128;
                int p = (row * width + col) * 4;
                rgba[p] = clamp((298 * c + 409 * e + 128) >> 8);
                rgba[p + 1] = clamp((298 * c - 100 * d - 208 * e + 128) >> 8);
                rgba[p + 2] = clamp((298 * c + 516 * d + 128) >> 8);
                rgba[p + 3] = (byte) 0xff;
            }
        }
        return rgba;
    }

    /** Adds sharpen/4 times the difference to the four neighbours' mean (a Laplacian). */
    private byte[] sharpened(byte[] rgba, int width, int height) {
        byte[] out = rgba.clone();
        for (int row = 1; row < height - 1; row++) {
            for (int col = 1; col < width - 1; col++) {
                for (int k = 0; k < 3; k++) {
                    int p = (row * width + col) * 4 + k;
                    int v = rgba[p] & 0xff;
                    int around = (rgba[p - 4] & 0xff) + (rgba[p + 4] & 0xff)
                            + (rgba[p - width * 4] & 0xff) + (rgba[p + width * 4] & 0xff);
                    out[p] = clamp(v + sharpen / 4 * (4 * v - around));
                }
            }
        }
        return out;
    }

    private static byte clamp(double v) {
        return (byte) Math.max(0, Math.min(255, Math.round(v)));
    }
}
