// Stand-in for the Netease video-effect library: where its colour filter comes from.
package com.netease.vcloud.video.effect;

public class VideoEffectFactory {

    public static VideoEffect getVCloudEffect() {
        return new VideoEffect();
    }
}
