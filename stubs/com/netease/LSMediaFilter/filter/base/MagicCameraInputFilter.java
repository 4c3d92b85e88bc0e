// Stand-in for the capture SDK's camera input filter (renderer piece): the plain texture filter, keeping the camera texture's transform matrix.
package com.netease.LSMediaFilter.filter.base;

import com.netease.LSMediaFilter.filter.base.gpuimage.GPUImageFilter;

public class MagicCameraInputFilter extends GPUImageFilter {
    protected final float[] transform = new float[16];

    public void setTextureTransformMatrix(float[] matrix) {
        System.arraycopy(matrix, 0, transform, 0, transform.length);
    }
}
