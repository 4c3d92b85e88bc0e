package com.norrevan.picture.lib.compress;

import java.io.File;
import java.util.List;

/**
 * Batch form of OnCompressListener. It uses the same start, success or error order, but success
 * delivers all compressed files as one list.
 */
public interface OnMultiCompressListener {
    /**
     * Fired when the compression is started, override to handle in your own code
     * 压缩开始前调用，可以在方法内启动 loading UI
     */

    void onStart();

    /**
     * Fired when a compression returns successfully, override to handle in your own code
     * 压缩成功后调用，返回压缩图片文件集合
     * @param list  返回压缩图片文件集合
     */

    void onSuccess(List<File> list);

    /**
     * Fired when a compression fails to complete, override to handle in your own code
     * 压缩失败后调用，返回压缩异常
     * @param e 返回压缩异常
     */
    void onError(Throwable e);

}
