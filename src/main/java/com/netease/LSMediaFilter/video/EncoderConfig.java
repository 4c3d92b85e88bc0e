/*
 * Bundles the width, height, bit rate and frame rate for one recording, plus the EGL context the
 * encoder thread shares.
 */
package com.netease.LSMediaFilter.video;

import android.opengl.EGLContext;

public class EncoderConfig {

    public int mWidth;
    public int mHeight;
    final int mBitRate;
    final int mFrameRate;
    /**
     * Stays null until updateEglContext is called.
     */
    EGLContext mEglContext;

    public EncoderConfig(int width, int height, int bitRate, int frameRate){
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
        mFrameRate = frameRate;
    }

    public void updateEglContext(EGLContext eglContext){
        mEglContext = eglContext;
    }
}
