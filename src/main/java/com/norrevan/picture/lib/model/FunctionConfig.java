/*
 * Holds one picker run's options as package-visible fields with plain setters, starting at images,
 * a single pick, up to nine items and JPEG quality 100; PickFragment reads type, selectMode,
 * maxSelectNum, enableCrop, copyMode and compressQuality from it.
 */
package com.norrevan.picture.lib.model;

import com.yalantis.ucrop.entity.LocalMedia;

import java.util.List;

/**
 * The picker's options for one opening (PictureConfig.init takes it).
 * type 1 images, 2 videos; selectMode 1 several, 2 one; copyMode the crop ratio (0 free, 11, 32,
 * 34, 169).
 */
public class FunctionConfig {
    /**
     * Any value other than 2 opens the image picker, and type 2 also skips cropping.
     */
    int type = 1;
    boolean enableCrop;
    /**
     * Read only when enableCrop is on; every value other than 11, 32, 34 and 169, 0 included,
     * leaves the image uncut.
     */
    int copyMode;
    /**
     * Only 1 asks for several items and applies maxSelectNum; any other value keeps just the first
     * picked item.
     */
    int selectMode = 2;
    /**
     * Of 12 items picked with selectMode 1, the first 9 are kept, at positions 0 to 8.
     */
    int maxSelectNum = 9;
    boolean showCamera;
    boolean enablePreview;
    boolean previewVideo;
    int recordVideoDefinition;
    int recordVideoSecond;
    boolean checkNumMode;
    /**
     * Passed as the JPEG quality of a cropped image, so it should stay within Bitmap.compress's 0
     * to 100.
     */
    int compressQuality = 100;
    int imageSpanCount;
    List<LocalMedia> selectMedia;
    int compressFlag;

    public void setType(int type) {
        this.type = type;
    }

    public void setEnableCrop(boolean enableCrop) {
        this.enableCrop = enableCrop;
    }

    public void setCopyMode(int copyMode) {
        this.copyMode = copyMode;
    }

    public void setSelectMode(int selectMode) {
        this.selectMode = selectMode;
    }

    public void setMaxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }

    public void setEnablePreview(boolean enablePreview) {
        this.enablePreview = enablePreview;
    }

    public void setPreviewVideo(boolean previewVideo) {
        this.previewVideo = previewVideo;
    }

    public void setRecordVideoDefinition(int recordVideoDefinition) {
        this.recordVideoDefinition = recordVideoDefinition;
    }

    public void setRecordVideoSecond(int recordVideoSecond) {
        this.recordVideoSecond = recordVideoSecond;
    }

    public void setCheckNumMode(boolean checkNumMode) {
        this.checkNumMode = checkNumMode;
    }

    public void setCompressQuality(int compressQuality) {
        this.compressQuality = compressQuality;
    }

    public void setImageSpanCount(int imageSpanCount) {
        this.imageSpanCount = imageSpanCount;
    }

    public void setSelectMedia(List<LocalMedia> selectMedia) {
        this.selectMedia = selectMedia;
    }

    public void setCompressFlag(int compressFlag) {
        this.compressFlag = compressFlag;
    }
}
