package com.norrevan.picture.lib.compress;

import java.io.File;

/**
 * Callbacks for compressing one file. onStart comes first, then either onSuccess with the output
 * file or onError.
 */
public interface OnCompressListener {
    /**
     * Fired when the compression is started, override to handle in your own code
     * 压缩开始前调用，可以在方法内启动 loading UI
     */

    void onStart();

    /**
     * Fired when a compression returns successfully,
     * override to handle in your own code
     * 压缩成功后调用，返回压缩后的图片文件
     *
     * @param file 返回压缩后的图片文件
     */

    void onSuccess(File file);

    /**
     * Fired when a compression fails to complete, override to handle in your own code
     * 压缩失败后调用，返回失败异常
     *
     * @param e 返回失败异常
     */
    void onError(Throwable e);

}
