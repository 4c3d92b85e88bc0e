// Stand-in for the capture SDK's EGL window surface (renderer piece): an EGL14 window surface on the given Surface, through the platform's EGL14.
package com.netease.LSMediaFilter.video;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.netease.LSMediaFilter.gles.EglCore;

public class WindowSurface {
    private final EglCore eglCore;
    private final Surface surface;
    private final boolean releaseSurface;
    private final EGLSurface eglSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = EGL14.eglCreateWindowSurface(eglCore.display, eglCore.config, surface,
                new int[]{EGL14.EGL_NONE}, 0);
    }

    public void makeCurrent() {
        EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context);
    }

    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglCore.display, eglSurface, nsecs);
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(eglCore.display, eglSurface);
    }

    public void release() {
        EGL14.eglDestroySurface(eglCore.display, eglSurface);
        if (releaseSurface && surface != null) {
            surface.release();
        }
    }
}
