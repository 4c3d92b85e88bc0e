/*
 * compress() starts the work, and CompressListener reports either success with the media list or
 * an error with that list and a message.
 */
package com.norrevan.picture.lib.compress;

import com.yalantis.ucrop.entity.LocalMedia;

import java.util.List;

/**
 * 压缩接口
 */

public interface CompressInterface {

    /**
     * Start invoking
     * 开始调用
     */
    void compress();

    /**
     * 压缩回调监听
     */
    interface CompressListener {
        void onCompressSuccess(List<LocalMedia> images);

        void onCompressError(List<LocalMedia> images, String msg);
    }

}
