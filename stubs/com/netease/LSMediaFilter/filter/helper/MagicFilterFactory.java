// Stand-in for the capture SDK's filter factory (renderer piece): no filter for NONE, the plain GPU filter otherwise.
package com.netease.LSMediaFilter.filter.helper;

import com.netease.LSMediaFilter.filter.base.gpuimage.GPUImageFilter;

public class MagicFilterFactory {
    public static GPUImageFilter initFilters(MagicFilterType type) {
        return type == null || type == MagicFilterType.NONE ? null : new GPUImageFilter();
    }
}
