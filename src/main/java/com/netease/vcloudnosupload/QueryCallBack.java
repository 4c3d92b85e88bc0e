package com.netease.vcloudnosupload;

import java.util.List;

/** Result of an upload query: the video or image ids of the objects found, or the error. */
public interface QueryCallBack {
    void onSuc(List<Integer> ids);

    void onFail(String msg);
}
