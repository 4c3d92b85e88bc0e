/*
 * Defines the abstract transcoding entry point: a shared TranscodingImpl reached through
 * getInstance, plus the parameter holders a caller fills before a processing run or a snapshot.
 * The abstract methods take a Context and license string (init), one holder per feature plus a
 * Context (VODProcess), or a SnapshotPara (snapShot). The features are input files, watermark,
 * chartlet, crop, scale, cut, mixed audio, colour adjustment, transcode settings and output file.
 * stopVODProcess takes no arguments. The holders are plain mutable beans whose setters only
 * assign, with no checks of their own. The integer constants name result codes for state and
 * parameter errors.
 */
package com.netease.transcoding;

import android.content.Context;

/**
 * 编辑API定义，各实现层需要提供继承此类的实现类，实现所有接口
 * 注意此类中所有公有的静态接口，都需要各实现层都提供支持，所以不要随便添加这种不指定this的静态接口，不然会引起混乱以及实现上的困难
 */
public abstract class TranscodingAPI {

    /**
     * Result codes: 0 means no error and -1 is the only negative value, for authentication
     * failure. Codes 1 to 44 are each used once and cover a busy transcoder, missing or unreadable
     * files, inconsistent multi-file settings and out-of-range values for the holders below.
     * Callers can only tell errors apart by value, so a new code must not reuse an existing
     * number.
     */
    public static final int LSMediaTrascodingErrCode_NO = 0;
    public static final int LSMediaTrascodingErrCode_VerifyFailed = -1;  //  鉴权失败
    public static final int LSMediaTrascodingErrCode_IsTranscoding = 1;  //   在转码中
    public static final int LSMediaTrascodingErrCode_InputFileIsNULL = 2;  //   输入文件为空
    public static final int LSMediaTrascodingErrCode_OutputFileIsNULL = 3;  //   输出文件为空
    public static final int LSMediaTrascodingErrCode_InputFileParseError = 4;  //  输入文件解析错误
    public static final int LSMediaTrascodingErrCode_InputFileParamError = 5;   //  输入文件参数错误
    public static final int LSMediaTrascodingErrCode_InputFileLoseVideoError = 6;  //   输入文件缺少视频流信息
    public static final int LSMediaTrascodingErrCode_InputFileLoseAudioError = 7;   //  输入文件丢失音频流信息
    public static final int LSMediaTrascodingErrCode_InputFileLoseVideoAndAudioError = 8;   //  输入文件丢失视频和音频，这两个流都没了
    public static final int LSMediaTrascodingErrCode_MultiInputFileEncodeParamError = 9;   //  多个编码参数不一致
    public static final int LSMediaTrascodingErrCode_MultiInputFileFadeTimeParamError = 10;   //  多个文件衰减时间设置的不对
    /**
     * Code 11 is the only one named for a failure during processing rather than a bad argument,
     * and code 1 for a run that is already in progress.
     */
    public static final int LSMediaTrascodingErrCode_TranscodingError = 11;  //  转码过程中出错
    public static final int LSMediaTrascodingErrCode_CutFileTimeParamError = 12;     //   剪切的起始点对不上
    public static final int LSMediaTrascodingErrCode_MixAudioVolumeParamError = 13;  //   混合音音量不合适
    public static final int LSMediaTrascodingErrCode_MixAudioFadeTimeParamError = 14;   //  混合音渐入渐出的时间不合适
    public static final int LSMediaTrascodingErrCode_CropSizeTooLargeParamError = 15;   //  剪切高宽高了
    public static final int LSMediaTrascodingErrCode_CropSizeIsMinusZeroParamError = 16;   //  剪切的高宽小于0了
    public static final int LSMediaTrascodingErrCode_WaterMarkSizeTooLargeOrSmallParamError = 17;   //  水印高宽不合适
    public static final int LSMediaTrascodingErrCode_WaterMarkTimeMinusZeroParamError = 18;   //  水印时间小于0
    public static final int LSMediaTrascodingErrCode_WaterMarkModeParamError = 19;   //  水印模式错误
    public static final int LSMediaTrascodingErrCode_WaterMarkTimeTooLongParamError = 20;   //  水印时间超长
    public static final int LSMediaTrascodingErrCode_ChartletSizeTooLargeOrSmallParamError = 21;   //  贴图高宽不合适
    public static final int LSMediaTrascodingErrCode_ChartletTimeMinusZeroError = 22;//    时间小于0
    public static final int LSMediaTrascodingErrCode_ChartletTimeTooLongParamError = 23;// 时间超长
    public static final int LSMediaTrascodingErrCode_ChartletFreqMinusZeroError = 24;// 贴图频率小于0
    public static final int LSMediaTrascodingErrCode_ChartletLoopParaError = 25;// 贴图循环参数不对
    public static final int LSMediaTrascodingErrCode_ChartletModeIsError = 26;// 贴图mode
    public static final int LSMediaTrascodingErrCode_VideoFadeTimeTooLargeError = 27;// 视频渐变时长过大
    public static final int LSMediaTrascodingErrCode_VideoFadeTimeMinusZeroError = 28;// 视频渐变时长过小
    /**
     * Codes 29 to 35 belong to the snapshot checks and line up with SnapshotPara's float offset,
     * interval and duration and with its picture size.
     */
    public static final int LSMediaTrascodingErrCode_SnapshotTimeTooLargeOrMinusZeroError = 29;   // 截图函数时间太长或者太小了
    public static final int LSMediaTrascodingErrCode_SnapshotTimeIntervalMinusZeroError = 30;   // 截图函数间隔时间小于0了
    public static final int LSMediaTrascodingErrCode_SnapshotPicSizeTooLargeError = 31;   // 截图函数图片尺寸过大
    public static final int LSMediaTrascodingErrCode_SnapshotPicSizeTooSmallError = 32;   // 截图函数图片尺寸过小
    public static final int LSMediaTrascodingErrCode_SnapshotDurationMinusZeroError = 33;   // 截图函数持续时间小于0
    public static final int LSMediaTrascodingErrCode_SnapshotIntervalTooLargeError = 34;   // 截图函数时间间隔过大
    public static final int LSMediaTrascodingErrCode_SnapshotDurationTooLargeError = 35;   // 截图函数持续时间过大
    public static final int LSMediaTrascodingErrCode_AudioVolumeAdjustParamError = 36;   //  音量调整参数不合适
    public static final int LSMediaTrascodingErrCode_TranscodeBitrateParamError = 37;   //  转码码率不合适
    public static final int LSMediaTrascodingErrCode_BrightnessParamError = 38; //    亮度参数
    public static final int LSMediaTrascodingErrCode_ContrastParamError = 39; // 对比度参数
    public static final int LSMediaTrascodingErrCode_SaturationParamError = 40; // 饱和度参数
    public static final int LSMediaTrascodingErrCode_SharpennessParamError = 41; // 锐化参数
    public static final int LSMediaTrascodingErrCode_VignetteParamError = 42; // 渐晕参数
    public static final int LSMediaTrascodingErrCode_ScaleSizeIsMinusZeroParamError = 43;   //  缩放高宽小于0了
    public static final int LSMediaTrascodingErrCode_ScaleSizeIsNotProportionalParamError = 44;   //  比例非等比


    /**
     * Returned as-is by getVerison. Both the constant and the method keep this spelling, so
     * renaming either one breaks every caller that uses it.
     */
    public static final String VERISON="v1.1.0";  //版本号


    /**
     * 获取单例，使用getInstance来调用所有的静态创建接口或者诸如init接口
     */
    public static TranscodingImpl getInstance(){
        // SingletonHolder is only initialised when this line first reads it, and the JVM runs
        // class initialisation once under its own lock. The single TranscodingImpl is therefore
        // built lazily, and callers on any thread get the same object without explicit
        // synchronisation.
        return SingletonHolder.instance;
    }


    /**
     * 获取版本号
     */
    public String getVerison() {
        // This is an instance method even though the value is static, so it is reached through
        // getInstance like the rest of the API.
        return VERISON;
    }

    /**
     * 初始化
     */
    public abstract boolean init(Context context, String license);

    /**
     * 视频处理
     */
    public abstract int VODProcess(InputFilePara inputFilePara, WaterMarkPara waterMarkPara,ChartletPara chartletPara,CropPara cropPara,ScalePara scalePara,
                          FileCutPara fileCutPara,MixAudioPara mixAudioPara,ColourAdjustPara colourAdjustPara,TranscodePara transcodePara
                          ,OutputFilePara outPutFilePara,Context context);

    /**
     * 停止转码
     */
    public abstract void  stopVODProcess();

    /**
     * 截图
     */
    public abstract int  snapShot(SnapshotPara snapshotPara);



    /**
     * Holds only the destination path for VODProcess, and it stays null until setOutputFile is
     * called.
     */
    public static class OutputFilePara {
        private String outputFile;



        public String getOutputFile() {
            return outputFile;
        }

        public void setOutputFile(String outputFile) {
            this.outputFile = outputFile;
        }
    }

    /**
     * Transcode settings: a progress listener, whose progress method receives a video duration and
     * an audio duration as ints, and the target output bitrate.
     */
    public static class TranscodePara {

        private TranscodingNative.NativeCallBack callBack;
        /**
         * Stays 0 if setOutBitrate is never called; code 37 is named for an unsuitable bitrate.
         */
        private int outBitrate;

        public TranscodingNative.NativeCallBack getCallBack() {
            return callBack;
        }

        public int getOutBitrate() {
            return outBitrate;
        }

        public void setCallBack(TranscodingNative.NativeCallBack callBack) {
            this.callBack = callBack;
        }

        public void setOutBitrate(int outBitrate) {
            this.outBitrate = outBitrate;
        }
    }

    /**
     * Colour values start at the _DEFAULT constants. These are 0, 1, 1, 0 and 0 for brightness,
     * contrast, saturation, hue and sharpness, the same values lsVideoMediaCodec.setupEffect
     * resets its working fields to. Codes 38 to 42 are named for bad colour parameters.
     */
    public static class ColourAdjustPara {

        /**
         * The defaults are public, so a caller can restore a single setting; for example,
         * setContrast(CONTRAST_DEFAULT) puts contrast back to 1.
         */
        public static final float BRIGHTNESS_DEFAULT = 0;
        public static final float CONTRAST_DEFAULT = 1;
        public static final float SATURATION_DEFAULT = 1;
        public static final float HUE_DEFAULT = 0;
        public static final float SHARPEN_DEFAULT = 0;


        private float brightness =BRIGHTNESS_DEFAULT;//default:0

        private float contrast = CONTRAST_DEFAULT;//default:1

        private float saturation = SATURATION_DEFAULT;//default:1

        private float sharpenness = SHARPEN_DEFAULT;//default:0

        private float hue = HUE_DEFAULT;//default:0


        public float getBrightness() {
            return brightness;
        }

        public float getContrast() {
            return contrast;
        }

        public float getHue() {
            return hue;
        }

        public float getSaturation() {
            return saturation;
        }

        public float getSharpenness() {
            return sharpenness;
        }

        public void setBrightness(float brightness) {
            this.brightness = brightness;
        }

        public void setContrast(float contrast) {
            this.contrast = contrast;
        }

        public void setHue(float hue) {
            this.hue = hue;
        }

        public void setSaturation(float saturation) {
            this.saturation = saturation;
        }

        public void setSharpenness(float sharpenness) {
            this.sharpenness = sharpenness;
        }
    }

    /**
     * Secondary-audio mixing settings: the accompaniment file, its mix level, an int fade length
     * and a separate volumeLevel. Every numeric field starts at 0 and the file at null.
     */
    public static class MixAudioPara {
        private String  inputSecondaryFile;  // 伴奏音轨文件
        private float mixAudioVolumeLevel;
        private int audioFadeDuration; // 混合音衰减时间
        /**
         * Kept apart from mixAudioVolumeLevel. Code 36 is named for a bad volume adjustment, while
         * codes 13 and 14 are named for a bad mix level and mix fade time.
         */
        private float volumeLevel;



        public int getAudioFadeDuration() {
            return audioFadeDuration;
        }

        public String getInputSecondaryFile() {
            return inputSecondaryFile;
        }

        public float getMixAudioVolumeLevel() {
            return mixAudioVolumeLevel;
        }

        public float getVolumeLevel() {
            return volumeLevel;
        }

        public void setAudioFadeDuration(int audioFadeDuration) {
            this.audioFadeDuration = audioFadeDuration;
        }

        public void setInputSecondaryFile(String inputSecondaryFile) {
            this.inputSecondaryFile = inputSecondaryFile;
        }

        public void setMixAudioVolumeLevel(float mixAudioVolumeLevel) {
            this.mixAudioVolumeLevel = mixAudioVolumeLevel;
        }

        public void setVolumeLevel(float volumeLevel) {
            this.volumeLevel = volumeLevel;
        }
    }

    /**
     * Cut range given as an int start offset and an int length, both 0 until set. Code 12 is named
     * for a start point that does not fit.
     */
    public static class FileCutPara {
        private int duration;
        private int offset;


        public int getDuration() {
            return duration;
        }

        public int getOffset() {
            return offset;
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        public void setOffset(int offset) {
            this.offset = offset;
        }
    }

    /**
     * Target size for scaling, with both ints starting at 0. Code 43 is named for a negative size
     * and code 44 for a size that is not proportional.
     */
    public static class ScalePara {
        private int scaleTargetHeight;
        private int scaleTargetWidth;

        public int getScaleTargetHeight() {
            return scaleTargetHeight;
        }

        public int getScaleTargetWidth() {
            return scaleTargetWidth;
        }

        public void setScaleTargetHeight(int scaleTargetHeight) {
            this.scaleTargetHeight = scaleTargetHeight;
        }

        public void setScaleTargetWidth(int scaleTargetWidth) {
            this.scaleTargetWidth = scaleTargetWidth;
        }
    }

    /**
     * Crop region given by a position (xPos, yPos) and a target width and height, all starting at
     * 0. Codes 15 and 16 are named for a crop that is too large or below zero.
     */
    public static class CropPara {
        private int cropTargetHeight;
        private int cropTargetWidth;
        /**
         * The accessors keep the lowercase x and y (getxPos, setyPos), as WaterMarkPara's do.
         */
        private int xPos;
        private int yPos;


        public int  getCropTargetHeight() {
            return cropTargetHeight;
        }

        public int  getCropTargetWidth() {
            return cropTargetWidth;
        }

        public int  getxPos() {
            return xPos;
        }

        public int  getyPos() {
            return yPos;
        }

        public void setCropTargetHeight(int cropTargetHeight) {
            this.cropTargetHeight = cropTargetHeight;
        }

        public void setCropTargetWidth(int cropTargetWidth) {
            this.cropTargetWidth = cropTargetWidth;
        }

        public void setxPos(int xPos) {
            this.xPos = xPos;
        }

        public void setyPos(int yPos) {
            this.yPos = yPos;
        }
    }

    /**
     * Chartlet settings: an array of image files, a position, a frequency, a loop value and a
     * mode. It also has an offset and a duration that start at -1 rather than 0, so an unset value
     * can be told from an explicit zero. Codes 21 to 26 are named for its checks.
     */
    public static class ChartletPara {
        /**
         * These fields start with a capital letter, so each setter assigns without this because
         * the parameter name differs only in case. If a parameter were renamed to match its field
         * exactly, the setter would assign the parameter to itself and the field would never
         * change.
         */
        private int ChartletOffset=-1;
        private int ChartletDuration=-1;
        private int xChartletPos;
        private int yChartletPos;
        private int ChartletFreq;
        private int ChartletLoop;
        private int ChartletMode;
        /**
         * setChartletFileArray stores the caller's array itself, so later edits to that array show
         * through getChartletFileArray.
         */
        private String[] ChartletFileArray;

        public int getChartletDuration() {
            return ChartletDuration;
        }

        public String[] getChartletFileArray() {
            return ChartletFileArray;
        }

        public int getChartletFreq() {
            return ChartletFreq;
        }

        public int getChartletLoop() {
            return ChartletLoop;
        }

        public int getChartletMode() {
            return ChartletMode;
        }

        public int getChartletOffset() {
            return ChartletOffset;
        }

        public int getxChartletPos() {
            return xChartletPos;
        }

        public int getyChartletPos() {
            return yChartletPos;
        }

        public void setChartletDuration(int chartletDuration) {
            ChartletDuration = chartletDuration;
        }

        public void setChartletFileArray(String[] chartletFileArray) {
            ChartletFileArray = chartletFileArray;
        }

        public void setChartletFreq(int chartletFreq) {
            ChartletFreq = chartletFreq;
        }

        public void setChartletLoop(int chartletLoop) {
            ChartletLoop = chartletLoop;
        }

        public void setChartletMode(int chartletMode) {
            ChartletMode = chartletMode;
        }

        public void setChartletOffset(int chartletOffset) {
            ChartletOffset = chartletOffset;
        }

        public void setxChartletPos(int xChartletPos) {
            this.xChartletPos = xChartletPos;
        }

        public void setyChartletPos(int yChartletPos) {
            this.yChartletPos = yChartletPos;
        }
    }

    /**
     * Watermark settings: one image file, a position, a mode, and an offset and duration that,
     * like ChartletPara's, start at -1 so an unset value differs from 0. Codes 17 to 20 are named
     * for its size, negative or overlong time, and bad mode.
     */
    public static class WaterMarkPara {
        private int waterMarkOffset=-1;
        private int waterMarkDuration=-1;
        private int xPos;
        private int yPos;
        private String waterMarkFile;
        private int waterMarkMode;

        public int getWaterMarkDuration() {
            return waterMarkDuration;
        }

        public String getWaterMarkFile() {
            return waterMarkFile;
        }

        public int getWaterMarkMode() {
            return waterMarkMode;
        }

        public int getWaterMarkOffset() {
            return waterMarkOffset;
        }

        public int getxPos() {
            return xPos;
        }

        public int getyPos() {
            return yPos;
        }

        public void setWaterMarkDuration(int waterMarkDuration) {
            this.waterMarkDuration = waterMarkDuration;
        }

        public void setWaterMarkFile(String waterMarkFile) {
            this.waterMarkFile = waterMarkFile;
        }

        public void setWaterMarkMode(int waterMarkMode) {
            this.waterMarkMode = waterMarkMode;
        }

        public void setWaterMarkOffset(int waterMarkOffset) {
            this.waterMarkOffset = waterMarkOffset;
        }

        public void setxPos(int xPos) {
            this.xPos = xPos;
        }

        public void setyPos(int yPos) {
            this.yPos = yPos;
        }
    }

    /**
     * Main input: an array of file paths, the encode width and height, and a video fade duration,
     * all numbers starting at 0. Codes 9 and 10 are named for multi-file settings that disagree,
     * and codes 27 and 28 for fade lengths that are too long or below zero.
     */
    public static class InputFilePara {
        /**
         * The setter stores the caller's array by reference, as in ChartletPara, so changes made
         * to it afterwards are seen here.
         */
        private String [] inputMainFileArray;
        private int videoEncodeHeight;
        private int videoEncodeWidth;
        private int videoFadeDuration;// 视频衰减时间


        public String[] getInputMainFileArray() {
            return inputMainFileArray;
        }

        public int getVideoEncodeHeight() {
            return videoEncodeHeight;
        }

        public int getVideoEncodeWidth() {
            return videoEncodeWidth;
        }

        public int getVideoFadeDuration() {
            return videoFadeDuration;
        }

        public void setInputMainFileArray(String[] inputMainFileArray) {
            this.inputMainFileArray = inputMainFileArray;
        }

        public void setVideoEncodeHeight(int videoEncodeHeight) {
            this.videoEncodeHeight = videoEncodeHeight;
        }

        public void setVideoEncodeWidth(int videoEncodeWidth) {
            this.videoEncodeWidth = videoEncodeWidth;
        }

        public void setVideoFadeDuration(int videoFadeDuration) {
            this.videoFadeDuration = videoFadeDuration;
        }
    }

    /**
     * Snapshot request for snapShot: input and output paths, its own progress listener, float
     * offset, duration and interval, and a picture size. Unlike the other holders, it is passed on
     * its own rather than alongside the VODProcess holders.
     */
    public static class SnapshotPara {
        private String inputFile;
        private String outputFile;
        private TranscodingNative.NativeCallBack callBack;
        private float duration;
        private float interval;//间隔
        private float offset;
        /**
         * Both are ints declared together; codes 31 and 32 are named for a picture that is too
         * large or too small.
         */
        private int picHeight, picWidth;

        public TranscodingNative.NativeCallBack getCallBack() {
            return callBack;
        }

        public float getDuration() {
            return duration;
        }

        public String getInputFile() {
            return inputFile;
        }

        public float getInterval() {
            return interval;
        }

        public float getOffset() {
            return offset;
        }

        public String getOutputFile() {
            return outputFile;
        }

        public int getPicHeight() {
            return picHeight;
        }

        public int getPicWidth() {
            return picWidth;
        }

        public void setCallBack(TranscodingNative.NativeCallBack callBack) {
            this.callBack = callBack;
        }

        public void setDuration(float duration) {
            this.duration = duration;
        }

        public void setInputFile(String inputFile) {
            this.inputFile = inputFile;
        }

        public void setInterval(float interval) {
            this.interval = interval;
        }

        public void setOffset(float offset) {
            this.offset = offset;
        }

        public void setOutputFile(String outputFile) {
            this.outputFile = outputFile;
        }

        public void setPicHeight(int picHeight) {
            this.picHeight = picHeight;
        }

        public void setPicWidth(int picWidth) {
            this.picWidth = picWidth;
        }
    }


    /**
     * Because this class is only loaded on first use, creating the TranscodingImpl waits until
     * getInstance is called, rather than happening when TranscodingAPI loads.
     */
    private static class SingletonHolder {        static TranscodingImpl instance = new TranscodingImpl();    }
}
