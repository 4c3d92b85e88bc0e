/*
 * Push settings for a live stream; being Serializable, the whole object can be put into an Intent
 * or Bundle.
 */
package com.norrevan.android.live.liveStreaming;

import java.io.Serializable;

/**
 * 推流参数
 */
public class PublishParam implements Serializable {
    public String pushUrl;
    /** 清晰度：SD 640x480，HD 1280x720，其他（LD）320x240 */
    public String definition;
    public boolean openVideo;
    public boolean openAudio;
    public boolean useFilter;
    public boolean faceBeauty;
}
