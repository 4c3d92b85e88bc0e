/*
 * Holds the options for a media picker as fields with defaults, lets callers change them through
 * string keys, and opens the picker with them. The setting methods only update fields, and open()
 * copies those fields into a new FunctionConfig, hands it to PictureConfig.init and then opens the
 * picker. Results go to the callback given at construction. Settings must therefore be applied
 * before open() to take effect. The fields stay on the instance, so values set once carry over to
 * every later open() call.
 */
package com.norrevan.android.widgets;

import android.content.Context;

import com.norrevan.android.utils.CommonTools;
import com.norrevan.picture.lib.model.FunctionConfig;
import com.norrevan.picture.lib.model.PictureConfig;
import com.yalantis.ucrop.entity.LocalMedia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureSelecter {

    /**
     * The "multiple" key maps "true" to 1 and any other value back to this default of 2.
     */
    private int selectMode = 2;
    private int maxSelectNum = 9;
    private boolean isShow = true;
    private int selectType = 1;
    private int copyMode = 0;
    private boolean enablePreview = false;
    private boolean isPreviewVideo = false;
    private boolean enableCrop = false;
    private boolean theme = false;
    private boolean selectImageType = false;
    private int cropW = 0;
    private int cropH = 0;
    private int compressW = 0;
    /**
     * Recording length in seconds, passed to setRecordVideoSecond; the "video-length" key keeps it
     * within 1 to 60.
     */
    private int videoLenth = 5;
    private boolean isCompress = false;
    private boolean isCheckNumMode = false;
    private int compressFlag = 1;
    /**
     * This same list instance is handed to the config on every open() call.
     */
    private List<LocalMedia> selectMedia = new ArrayList<LocalMedia>();
    private Context ctx;
    private PictureConfig.OnSelectResultCallback onSelectResultCallback;

    private PictureConfig.OnSelectResultCallback resultCallback = new PictureConfig.OnSelectResultCallback() {
        @Override
        public void onSelectSuccess(List<LocalMedia> resultList) {
            System.out.println(resultList.size());
            for (LocalMedia lc :
                    resultList) {
                System.out.println("Compress"+lc.getCompressPath());
                System.out.println("CutPath"+lc.getCutPath());
                System.out.println("Path"+lc.getPath());
                System.out.println("Position"+lc.getPosition());
            }
        }
    };

    /**
     * The callback passed in here, not the logging one above, is the one open() hands to the
     * picker.
     */
    public PictureSelecter(Context ctx, PictureConfig.OnSelectResultCallback onSelectResultCallback) {
        this.ctx = ctx;
        this.onSelectResultCallback = onSelectResultCallback;
    }

    public void open() {
        FunctionConfig config = new FunctionConfig();
        config.setType(selectType);
        config.setEnableCrop(enableCrop);
        config.setCopyMode(copyMode);
        config.setSelectMode(selectMode);
        config.setMaxSelectNum(maxSelectNum);
        config.setShowCamera(isShow);
        config.setEnablePreview(enablePreview);
        config.setPreviewVideo(isPreviewVideo);
        // Record definition, compress quality, grid span count and compress flag are literals
        // here, so no setting key changes them.
        config.setRecordVideoDefinition(1);
        config.setRecordVideoSecond(videoLenth);
        config.setCheckNumMode(isCheckNumMode);
        config.setCompressQuality(100);
        config.setImageSpanCount(4);
        config.setSelectMedia(selectMedia);
        config.setCompressFlag(1);

        // 先初始化参数配置，再打开相册
        PictureConfig.init(config);

        PictureConfig.getPictureConfig().openPhoto(ctx, onSelectResultCallback);
    }

    /**
     * Wraps one key and value in a one-entry map so both overloads share the parsing in
     * setting(Map).
     */
    public void setting(String key, String value) {
        Map<String, String> tmp_has = new HashMap<>();
        tmp_has.put(key, value);
        setting(tmp_has);
    }

    /**
     * Unknown keys are ignored, and each key writes its own fields, so the unspecified HashMap
     * iteration order does not change the result. A null key, or a null value for type, crop,
     * crop-ratio or multiple, throws NullPointerException from the string switch or equals.
     */
    public void setting(Map<String, String> setting) {
        for (String s : setting
                .keySet()) {
            String val = setting.get(s);
            switch (s) {
                case "type":
                    // Any value other than "video", including an empty string, selects type 1.
                    if (val.equals("video")) {
                        selectType = 2;
                    } else {
                        selectType = 1;
                    }
                    break;
                case "video-length":
                    // For example "90" is lowered to 60 and "0" is raised to 1, while a value that
                    // CommonTools.isNumeric rejects resets the length to 5.
                    if (CommonTools.isNumeric(val)) {
                        int tmp_num = Integer.parseInt(val);
                        if (tmp_num > 60) {
                            tmp_num = 60;
                        }
                        if (tmp_num < 1) {
                            tmp_num = 1;
                        }
                        videoLenth = tmp_num;
                    } else {
                        videoLenth = 5;
                    }
                    break;
                case "crop":
                    // Crop and preview are always set as opposites: "true" turns crop on and
                    // preview off, and any other value does the reverse.
                    if (val.equals("true")) {
                        enableCrop = true;
                        enablePreview = false;
                    } else {
                        enableCrop = false;
                        enablePreview = true;
                    }
                    break;
                case "crop-ratio":
                    // Only these five strings are copied into copyMode; any other value leaves the
                    // previous copyMode unchanged.
                    switch (val) {
                        case "0":
                            copyMode = 0;
                            break;
                        case "11":
                            copyMode = 11;
                            break;
                        case "32":
                            copyMode = 32;
                            break;
                        case "34":
                            copyMode = 34;
                            break;
                        case "169":
                            copyMode = 169;
                            break;
                    }
                    break;
                case "multiple":
                    if (val.equals("true")) {
                        selectMode = 1;
                    } else {
                        selectMode = 2;
                    }
                    break;
                case "multiple-length":
                    // Clamped to 1..9, so "20" gives 9 and "0" gives 1; a non-numeric value gives 9.
                    if (CommonTools.isNumeric(val)) {
                        int tmp_num = Integer.parseInt(val);
                        if (tmp_num > 9) {
                            tmp_num = 9;
                        }
                        if (tmp_num < 1) {
                            tmp_num = 1;
                        }
                        maxSelectNum = tmp_num;
                    } else {
                        maxSelectNum = 9;
                    }
                    break;
            }
        }
    }
}
