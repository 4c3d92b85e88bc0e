package com.netease.LSMediaRecord.preview;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view of the preview-callback path; callback is the holder callback it serves.
 */
public class CameraPreviewView extends SurfaceView {
    /**
     * Public and left unset by the constructor, so the owner assigns it.
     */
    public SurfaceHolder.Callback callback;

    public CameraPreviewView(Context context) {
        super(context);
    }
}
