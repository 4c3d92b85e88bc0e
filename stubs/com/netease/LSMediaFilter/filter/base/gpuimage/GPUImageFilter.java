// Stand-in for the capture SDK's GPU image filter (renderer piece): a GLES20 program drawing the texture over the cube, with no shader effect of its own.
package com.netease.LSMediaFilter.filter.base.gpuimage;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public class GPUImageFilter {
    protected int program;
    protected int inputWidth;
    protected int inputHeight;
    protected int displayWidth;
    protected int displayHeight;

    public void init() {
        program = GLES20.glCreateProgram();
    }

    public void onInputSizeChanged(int width, int height) {
        inputWidth = width;
        inputHeight = height;
    }

    public void onDisplaySizeChanged(int width, int height) {
        displayWidth = width;
        displayHeight = height;
    }

    public void onDrawFrame(int textureId, FloatBuffer cube, FloatBuffer texture) {
        GLES20.glUseProgram(program);
        GLES20.glViewport(0, 0, displayWidth, displayHeight);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void destroy() {
        GLES20.glDeleteProgram(program);
        program = 0;
    }
}
