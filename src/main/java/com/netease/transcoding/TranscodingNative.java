package com.netease.transcoding;

public class TranscodingNative {

    static {
        // Runs once, when the class is first used, and loads libtranscode.so. Every native method
        // here depends on it, and a missing library fails at this point with UnsatisfiedLinkError.
        System.loadLibrary("transcode");
    }

    public static native void FfmpegTranscodingInit(NativeCallBack callBack);

    /**
     * Times are passed as separate hour, minute, second and millisecond strings for the begin, the
     * end and the duration.
     */
    public static native int FfmpegSnapshot(String strIFName, String strOFName, boolean callBackSet, String width, String height, String cutBeginHour,
                                     String cutBeginMin, String cutBeginSec, String cutBeginMSec, String cutEndHour, String cutEndMin, String cutEndSec,
                                     String cutEndMSec, String cutDuraHour, String cutDuraMin, String cutDuraSec, String cutDuraMSec, float startTime);

    public static native void FfmpegTranscodingInterrupt();

    public static native int FfmpegTranscodingGetInputInfo(String strIFName, TranscodingImpl.SInputFileInfo info);

    public static native void FfmpegUninitTranscoding();

    public interface NativeCallBack {
        void progress(int vDuration, int aDuration);
    }

    /**
     * JNI binds this method by its name and exact signature. Adding, removing or reordering a
     * parameter needs the same change in the native library. Feature flags come paired with their
     * values, and most numbers travel as strings.
     */
    public static native int FfmpegShortVideoProcess(boolean inputmainfile_flag,String inputElements,
                                              boolean inputmultifile_flag,String[] inputMulti,

                                              int videoFadeDuration,
                                              boolean addmixaudio_flag,String audioFile,

                                              boolean chartlet_flag,String[] chartletFileArray,int chartletMode,
                                              boolean crop_flag,
                                              boolean scale_flag,
                                              String waterMarkFile, int waterMarkMode,
                                              String waterMarkPos, String waterMarkDuration, String waterMarkOffset,
                                              String  chartletFreq, String   ChartletPos,String  ChartletDuration,
                                              String chartletOffset, String  ChartletLoop,String  cropTargetWidth,
                                              String cropTargetHeight, String  xCropPos, String  yCropPos,String                scaleTargetWidth,
                                              String  scaleTargetHeight,
                                              String  addFadeDuration,
                                              boolean audiocutflag, String audioStartDuration, String audioEndDuration,
                                              String  videoOffset, String  videoDuration, int bitrate,
                                              boolean colorAdjust_flag,boolean filterValue_flag,boolean allInputOneDuration,boolean bRepeat,lsVideoMediaCodec lsVideoMediaCodec);

}
