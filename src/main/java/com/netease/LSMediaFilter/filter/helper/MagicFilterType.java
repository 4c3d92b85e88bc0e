package com.netease.LSMediaFilter.filter.helper;

/**
 * The GPU filter applied to preview and recording; NONE draws the camera picture unchanged.
 */
public enum MagicFilterType {
    /**
     * The only value, so every preview and recording draws the unchanged picture.
     */
    NONE
}
