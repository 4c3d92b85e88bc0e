/*
 * Binds Java to the native transcode library, which the class loads once on first use. It exposes
 * static native entry points for initialising with a progress listener, reading input-file details
 * into a TranscodingImpl.SInputFileInfo, taking snapshots and running the combined processing job.
 * Others interrupt a running job and uninitialise. NativeCallBack is the listener type that
 * TranscodingAPI's TranscodePara and SnapshotPara carry.
 */
package com.netease.transcoding;

public class TranscodingNative {

    static {
        // This runs during class initialisation, so the first access to any member here loads
        // libtranscode.so. If the library cannot be found, that access throws UnsatisfiedLinkError
        // and none of the native methods can be used.
        System.loadLibrary("transcode");
    }

    public static native void FfmpegTranscodingInit(NativeCallBack callBack);

    /**
     * The ffmpeg option names and their values come as separate strings.
     */
    public static native int FfmpegSnapshot(String strIFName, String strOFName, boolean byInterval, String inputArg, String formatArg, String overwriteArg,
                                     String filterArg, String scale, String frameRate, String seekArg, String rateArg, String offset,
                                     String durationArg, String duration, String framesArg, String codec, String format, float durationSeconds);

    public static native void FfmpegTranscodingInterrupt();

    public static native int FfmpegTranscodingGetInputInfo(String strIFName, TranscodingImpl.SInputFileInfo info);

    public static native void FfmpegUninitTranscoding();

    public interface NativeCallBack {
        void progress(int vDuration, int aDuration);
    }

    /**
     * Each feature is switched by a boolean flag placed next to its inputs, and arrays travel with
     * explicit counts (inputCount, chartletCount). Option names pair with their values as in
     * FfmpegSnapshot, and an lsVideoMediaCodec instance is passed in alongside
     * hardwareEncoder_flag.
     */
    public static native int FfmpegShortVideoProcess(boolean inputmainfile_flag,String inputElements,
                                              boolean inputmultifile_flag,String[] inputMulti,

                                              int inputCount,
                                              boolean watermark_flag,String waterMarkFile,

                                              boolean chartlet_flag,String[] chartletFileArray,int chartletCount,
                                              boolean volume_flag,
                                              boolean addmixaudio_flag,String audioFile,
                                              int mixAudioLoops,
                                              String outputFile, String inputArg, String formatArg,
                                              String overwriteArg, String filterArg, String filterGraph,
                                              String mapArg, String videoLabel, String audioLabel,
                                              String codecArg, String encoder, String pixFmtArg, String pixFmt,
                                              String bitrateArg, String bitrate,
                                              boolean cut_flag, String seekArg, String cutStart,
                                              String durationArg, String cutDuration, int durationSeconds,
                                              boolean videoOutput_flag,boolean hardwareEncoder_flag,boolean colorAdjust_flag,boolean audio_flag,lsVideoMediaCodec lsVideoMediaCodec);

}
