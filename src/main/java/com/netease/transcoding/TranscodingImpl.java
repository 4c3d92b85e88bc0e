/*
 * Runs video edit jobs and still-frame captures on Android. It turns the caller's parameters into
 * ffmpeg filter-graph text and argument tokens, then passes them to native calls in
 * TranscodingNative. VODProcess copies the parameter objects into fields, clears and refills the
 * shared StringBuilders, initialises the native side and calls runTranscode. runTranscode probes
 * every input, validates the settings, and appends video stages (per-input fit and concat, crop,
 * scale, water mark, chartlets, fade) and audio stages (concat, volume or mixing) before making
 * one FfmpegShortVideoProcess call. Stages are chained by labels: each reads the previous [v<n>]
 * or [a<n>], and the last writes [v] or [aout]. Job state lives in fields, so the volatile
 * processing flag, set under the instance lock, lets only one edit or snapshot run at a time;
 * stopVODProcess interrupts that job and deletes its output.
 */
package com.netease.transcoding;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.netease.LSMediaRecord.lsLogUtil;
import com.netease.verify.VerifyManager;

import java.io.File;

/**
 * Every job's settings, probe results and graph builders are instance fields reused from call to
 * call, so one instance can serve only one job at a time; each job method starts by resetting the
 * fields it reads.
 */
public final class TranscodingImpl extends TranscodingAPI {

    private final String logTag = "TranscodingImpl";

    /**
     * Set and tested as one step under the instance lock in VODProcess and snapShot, and cleared
     * in their finally blocks. It is also read by stopVODProcess, possibly from another thread;
     * volatile makes the job thread's latest write visible there.
     */
    private volatile boolean processing = false;

    /**
     * Frame size seen by the next video stage. It starts as the single input's size, or the output
     * size after concatenating several inputs, and crop and scale update it as they are written.
     * Water mark and chartlet bounds, corner positions, the scale proportion check and the encoder
     * size all read it.
     */
    private int currentWidth;
    private int currentHeight;
    /**
     * Sum of the lengths of several inputs in milliseconds, accumulated with += while probing,
     * which is why VODProcess resets it to 0 before each job.
     */
    private long totalDuration = 0L;
    /**
     * Length of the snapshot source in milliseconds; snapShot divides it by 1000 wherever it
     * compares against the offset, interval and duration given in seconds.
     */
    private long snapshotSourceDuration = 0L;

    /**
     * Colour settings copied from ColourAdjustPara. If any of them differs from its
     * ColourAdjustPara default constant, runTranscode turns colour adjustment on and range-checks
     * all five values.
     */
    private float brightness = 1.0f;
    private float contrast = 1.0f;
    private float saturation = 1.0f;
    private float hue = 0;
    private float sharpness = 0.0f;

    /**
     * Android context passed to the codec object's effect setup when colour adjustment is on.
     */
    private Context context;



    /**
     * Filled by TranscodingNative.FfmpegTranscodingGetInputInfo for each probed file. The code
     * here compares iHaveVideo and iHaveAudio with 0 and 1 as flags, treats iDurationMS as
     * milliseconds (dividing by 1000 for seconds), and requires main inputs to have a positive
     * duration and video size.
     */
    public static class SInputFileInfo {
        public int iHaveVideo;
        public int iHaveAudio;
        public long iDurationMS;
        public int iBitrateKb;
        public int iVideoWidth;
        public int iVideoHeight;
        public int iVideoFrameSize;
        public int iVideoBitrateKb;
        public int iAudioOutBufferSize;
        public int iAudioBitrateKb;
        public int iAudioFrameSize;
    }

    /**
     * Per-job feature flags. VODProcess resets them to false, runTranscode sets them from the
     * copied parameters, and they decide which graph stages are written; they are also passed to
     * the native call.
     */
    private boolean singleInput;
    private boolean multiInput;
    private boolean hasWaterMark;
    private boolean hasChartlet;
    private boolean hasCrop;
    private boolean hasScale;
    private boolean hasColourAdjust;
    private boolean hasFade;
    private boolean hasFileCut;
    private boolean hasVolume;
    private boolean hasMixAudio;
    private boolean hasVideoOutput;
    /**
     * Set only after startEncoder reports success. Together with useHardwareEncoder it decides
     * whether VODProcess's finally block stops and releases the codec.
     */
    private boolean mediaCodecActive;

    private SInputFileInfo inputFileInfo = null;

    /**
     * Numbers of video and audio stages planned before any stage is written. A stage at position
     * index writes the intermediate label [v<index>] unless it is the last (index ==
     * videoStageCount - 1), in which case it writes [v]. The audio side does the same with [a<n>]
     * and [aout]. Dropping a planned stage later lowers the count.
     */
    private int videoStageCount;
    private int audioStageCount;
    /**
     * Whether the mixed-in track is repeated, and how many copies are used. mixAudioLoops is also
     * passed to the native call.
     */
    private boolean loopMixAudio;
    private int mixAudioLoops;
    /**
     * Fade length in seconds applied to the start and end of each copy of the mixed-in track.
     */
    private int audioFadeDuration;
    /**
     * Length of the mixed-in track in milliseconds, taken from its probe; it sets the repeat count
     * and the fade-out start.
     */
    private long secondaryAudioDuration;

    /**
     * Option names and option values handed to the native calls as separate strings. Each job
     * method clears and refills the builders it uses, because they are fields kept between calls.
     */
    private StringBuilder inputArgs = new StringBuilder();
    private StringBuilder formatArgs = new StringBuilder();
    private StringBuilder overwriteArgs = new StringBuilder();
    private StringBuilder seekArgs = new StringBuilder();
    private StringBuilder startTimeArgs = new StringBuilder();
    private StringBuilder durationArgs = new StringBuilder();
    private StringBuilder durationValue = new StringBuilder();

    private StringBuilder videoCodecArgs = new StringBuilder();
    private StringBuilder encoderArgs = new StringBuilder();
    private StringBuilder pixelFormatArgs = new StringBuilder();
    private StringBuilder encoderName = new StringBuilder();
    private StringBuilder pixelFormatOption = new StringBuilder();
    private StringBuilder pixelFormatName = new StringBuilder();

    /**
     * Holds the -vf option name for snapShot, which scales frames with a simple filter instead of
     * a filter graph.
     */
    private StringBuilder videoFilterArgs = new StringBuilder();

    /**
     * Filter-name prefixes ("scale=", "crop=", "pad=") that the graph code follows with numbers;
     * they are shared by the per-input fit chains and the later scale stage.
     */
    private StringBuilder scaleFilter = new StringBuilder();
    private StringBuilder cropFilter = new StringBuilder();
    private StringBuilder padFilter = new StringBuilder();

    private StringBuilder bitrateArgs = new StringBuilder();
    private StringBuilder bitrateValue = new StringBuilder();

    private StringBuilder frameRateValue = new StringBuilder();
    private StringBuilder frameRateArgs = new StringBuilder();

    private StringBuilder mapArgs = new StringBuilder();
    private StringBuilder audioMapArgs = new StringBuilder();
    private StringBuilder audioCodecArgs = new StringBuilder();

    private StringBuilder filterComplexArgs = new StringBuilder();
    /**
     * Holds the fixed label [aloop] given to the concatenated copies of the mixed-in track before
     * it is mixed with the main audio.
     */
    private StringBuilder loopAudioLabel = new StringBuilder();
    private StringBuilder outputAudioLabel = new StringBuilder();

    /**
     * videoFilterGraph collects the per-input fit chains when there are several inputs.
     * audioFilterGraph holds the chain applied to each copy of the mixed-in track.
     * videoConcatGraph and audioConcatGraph collect the inputs listed before concat.
     */
    private StringBuilder videoFilterGraph = new StringBuilder();
    private StringBuilder audioFilterGraph = new StringBuilder();
    private StringBuilder fadeFilterGraph = new StringBuilder();
    private StringBuilder volumeFilterGraph = new StringBuilder();

    private StringBuilder videoOutputLabel = new StringBuilder();
    private StringBuilder audioLabel = new StringBuilder();
    private StringBuilder audioOutputLabel = new StringBuilder();

    private StringBuilder videoConcatGraph = new StringBuilder();
    private StringBuilder audioConcatGraph = new StringBuilder();

    private StringBuilder overlayFilter = new StringBuilder();
    private StringBuilder cropFilterName = new StringBuilder();

    private StringBuilder frameCountArgs = new StringBuilder();

    private StringBuilder mjpegCodec = new StringBuilder();
    private StringBuilder image2Format = new StringBuilder();

    private StringBuilder snapshotTimeArgs = new StringBuilder();

    /**
     * videoGraph and audioGraph are the two halves of the filter graph, and combinedGraph joins
     * them. The audio half starts with ';' so that both halves read as one graph.
     */
    private StringBuilder videoGraph = new StringBuilder();
    private StringBuilder audioGraph = new StringBuilder();
    private StringBuilder combinedGraph = new StringBuilder();

    /**
     * Numbers of main inputs and chartlet files; both are set only when that feature is used.
     */
    private int inputCount;
    private int chartletCount;
    /**
     * Snapshot settings copied from SnapshotPara: offset, duration and interval in seconds, and
     * picture size in pixels. snapShot may move the offset and shorten the duration to fit the
     * source.
     */
    private float snapshotOffset;
    private float snapshotDuration;
    private float snapshotInterval;
    private int snapshotWidth;
    private int snapshotHeight;
    /**
     * True when a non-zero interval asks for repeated pictures at a frame rate, rather than a
     * single picture.
     */
    private boolean useFrameInterval;

    private String inputFile;
    private String[] inputFiles = null;
    /**
     * Fade length in seconds. With one input it fades the whole output in and out; with several,
     * each input fades in and out inside its own fit chain.
     */
    private int fadeDuration = 0;
    /**
     * Encode size used with several inputs, rounded up to even by VODProcess. When both are 0, the
     * first input's size is used.
     */
    private int outputWidth = 0;
    private int outputHeight = 0;
    /**
     * Target size of the scale stage; 0 in both means no scaling.
     */
    private int scaleWidth;
    private int scaleHeight;
    /**
     * Crop rectangle in the current frame; widths and heights are rounded up to even by
     * VODProcess, and all zeros means no crop.
     */
    private int cropX = 0;
    private int cropY = 0;
    private int cropWidth = 0;
    private int cropHeight = 0;
    /**
     * Water mark settings: the mode picks the corner that the x and y offsets are measured from,
     * and offset and duration are the seconds during which the mark is shown.
     */
    private String waterMarkFile = null;
    private int waterMarkMode = 0;
    private int waterMarkX = 0;
    private int waterMarkY = 0;
    private int waterMarkOffset = -1;
    private int waterMarkDuration = -1;
    /**
     * Chartlet settings: the files are shown in turn, freq per second; loop 1 repeats the cycle;
     * position and mode work as for the water mark; offset and duration bound the time they
     * appear.
     */
    private String[] chartletFiles = null;
    private int chartletMode = 0;
    private int chartletFreq = 0;
    private int chartletLoop = 0;
    private int chartletX = 0;
    private int chartletY = 0;
    private int chartletOffset = 0;
    private int chartletDuration = 0;
    /**
     * Cut start and length in whole seconds; both 0 means no cut.
     */
    private int cutOffset = 0;
    private int cutDuration = 0;
    /**
     * Mixed-in audio file and volume levels. volume applies to the main audio and mixAudioVolume
     * to the mixed-in track.
     */
    private String secondaryAudioFile = null;
    private float volume = 0.0f;
    private float mixAudioVolume = 0.0f;
    /**
     * Reset to false by VODProcess. When true, runTranscode tries to start the codec object's
     * encoder and keeps the result of startEncoder.
     */
    private boolean useHardwareEncoder = false;
    /**
     * Codec object created when hardware encoding or colour adjustment is used; it is passed to
     * the native call and released in VODProcess's finally block.
     */
    private lsVideoMediaCodec videoCodec;
    /**
     * Video bitrate value passed after -b:v. It must be positive whenever video is output, and any
     * positive value forces video output.
     */
    private int outBitrate = 0;
    /**
     * Output path; stopVODProcess deletes this file when it interrupts a job.
     */
    private String outputFile = null;


    /**
     * Turns the fields copied by VODProcess into one ffmpeg filter graph and runs it. The steps
     * are: derive flags, check colour ranges, probe the inputs to get frame size and output
     * length, count planned stages, append video then audio stages in a fixed order, then make the
     * native call. Inputs are numbered main files first, then the water mark, chartlets and copies
     * of the mixed track, so startInputIndex must advance in that order. Every early return is an
     * error code given before any native processing.
     */
    private int runTranscode(final TranscodingNative.NativeCallBack callBack) {

        int retVal = 0;

        int ret = 0;

        // Length of the output in seconds.
        int durationSeconds = 0;

        // Index of the next ffmpeg input.
        int startInputIndex = 0;

        // Whether the graph gets an audio branch. It is false for one input without audio; with
        // several inputs it ends true only when every input has audio.
        boolean checkAudio = false;

        SInputFileInfo inputInfo = null;
        SInputFileInfo waterMarkInfo = null;
        SInputFileInfo secondaryAudioInfo = null;

        // Probe holders; the water mark and mixed-track holders are filled only when those
        // features are used.
        inputInfo = new SInputFileInfo();
        waterMarkInfo = new SInputFileInfo();
        secondaryAudioInfo = new SInputFileInfo();

        // With no main input nothing is probed or built, and InputFileIsNULL is returned.
        if (null == inputFiles || 0 == inputFiles.length) {
            retVal = LSMediaTrascodingErrCode_InputFileIsNULL;
        } else {
            if (1 == inputFiles.length) {
                singleInput = true;
                multiInput = false;
                inputFile = inputFiles[0];

                // The whole-output fade stage is used only with one input. With several, hasFade
                // stays false and fadeDuration is applied per input in the fit chains instead.
                if (0 < fadeDuration) {
                    hasFade = true;
                } else {
                    hasFade = false;
                }
            } else if (1 < inputFiles.length) {
                singleInput = false;
                multiInput = true;
            }

            // Any non-zero crop value turns cropping on; size and position are validated later,
            // once the frame size is known.
            if (0 != cropWidth || 0 != cropX || 0 != cropHeight || 0 != cropY) {
                hasCrop = true;
            }

            if (0 != scaleWidth || 0 != scaleHeight) {
                hasScale = true;
            }

            if (null != waterMarkFile) {
                hasWaterMark = true;
            }

            if (null != chartletFiles && 0 != chartletFiles.length) {
                hasChartlet = true;
            }

            if (0 != cutDuration || 0 != cutOffset) {
                hasFileCut = true;
            }

            // A volume of 0 means the level is left unchanged, so no volume stage is written.
            if (0.0f != volume) {
                hasVolume = true;
            }

            // Mixing applies volume to the main track itself, so the separate volume stage is
            // turned off; volume is then checked only for being non-negative.
            if (null != secondaryAudioFile) {
                hasMixAudio = true;

                hasVolume = false;
            }

            // Colour adjustment is not a graph stage: it is set up on the codec object further
            // down. The ranges are checked here, before any file is probed.
            if (ColourAdjustPara.CONTRAST_DEFAULT != contrast || ColourAdjustPara.BRIGHTNESS_DEFAULT != brightness
                    || ColourAdjustPara.SATURATION_DEFAULT != saturation || ColourAdjustPara.SHARPEN_DEFAULT != sharpness
                    || ColourAdjustPara.HUE_DEFAULT != hue) {
                hasColourAdjust = true;

                if (contrast < -0.0f || contrast > 4.0) {
                    return LSMediaTrascodingErrCode_ContrastParamError;
                }

                if (brightness < -1.0f || brightness > 1.0f) {
                    return LSMediaTrascodingErrCode_BrightnessParamError;
                }

                if (saturation < 0.0f || saturation > 2.0f) {
                    return LSMediaTrascodingErrCode_SaturationParamError;
                }

                if (sharpness < -4.0f || sharpness > 4.0f) {
                    return LSMediaTrascodingErrCode_SharpennessParamError;
                }

                if (hue < 0 || hue > 360) {
                    return 42;
                }
            }

            // One input: probe it once, require video size and length, then take its frame size as
            // the starting size for the video stages.
            if (singleInput) {

                if (null == inputFile) {
                    retVal = LSMediaTrascodingErrCode_InputFileIsNULL;
                } else {
                    ret = TranscodingNative.FfmpegTranscodingGetInputInfo(inputFile, inputInfo);

                    if (0 != ret) {
                        retVal = LSMediaTrascodingErrCode_InputFileParseError;
                    } else {

                        // A main input needs a positive length and video size even if only its
                        // audio would be used.
                        if (0 >= inputInfo.iDurationMS || 0 >= inputInfo.iVideoWidth || 0 >= inputInfo.iVideoHeight) {
                            retVal = LSMediaTrascodingErrCode_InputFileParamError;
                        } else {
                            if (0 == inputInfo.iHaveAudio && 0 == inputInfo.iHaveVideo) {
                                retVal = LSMediaTrascodingErrCode_InputFileLoseVideoAndAudioError;
                            } else {
                                currentWidth = inputInfo.iVideoWidth;
                                currentHeight = inputInfo.iVideoHeight;

                                int duration = 0;

                                duration = (int) inputInfo.iDurationMS;

                                // With a cut, the output lasts cutDuration seconds, and offset
                                // plus duration must fit within the source's whole seconds. For
                                // example, a 12999 ms input counts as 12 s, so offset 5 with
                                // duration 8 fails.
                                if (hasFileCut) {
                                    if (cutDuration + cutOffset > duration / 1000) {
                                        return LSMediaTrascodingErrCode_CutFileTimeParamError;
                                    }

                                    durationSeconds = cutDuration;
                                } else {
                                    // Without a cut, the length is rounded to the nearest second:
                                    // 12499 ms gives 12, 12500 ms gives 13.
                                    duration += 500;
                                    duration /= 1000;
                                    durationSeconds = duration;
                                }

                                // The single-input video chain starts from stream [0:v]. The first
                                // stage written follows it directly, while later stages open with
                                // ';[v<n>]'.
                                videoGraph.append("[0:v]");

                                // Input 0 is the main file, so the water mark, chartlets and mixed
                                // track are numbered from 1.
                                startInputIndex = 1;
                            }
                        }
                    }
                }
            }

            if (0 == retVal) {
                if (singleInput) {

                    // Video features need a video stream, and volume or mixing need an audio
                    // stream; the same rules are checked for each of several inputs below.
                    if ((hasCrop || hasColourAdjust || hasWaterMark || hasChartlet || hasFade) && 0 == inputInfo.iHaveVideo) {
                        return LSMediaTrascodingErrCode_InputFileLoseVideoError;
                    }

                    if ((hasVolume || hasMixAudio) && 0 == inputInfo.iHaveAudio) {
                        return LSMediaTrascodingErrCode_InputFileLoseAudioError;
                    }
                }


                if (singleInput && 0 == inputInfo.iHaveAudio) {
                    checkAudio = false;
                } else {
                    checkAudio = true;
                }

                // Concatenating several inputs is itself the first video and first audio stage, so
                // it writes [v0] and [a0] when further stages follow.
                if (multiInput) {
                    videoStageCount++;

                    audioStageCount++;
                }

                // Colour adjustment and cutting add no stage: the first is set up on the codec
                // object and the second travels as -ss and -t values.
                if (hasCrop) {
                    videoStageCount++;
                }

                if (hasScale) {
                    videoStageCount++;
                }

                if (hasWaterMark) {
                    videoStageCount++;
                }

                if (hasChartlet) {
                    videoStageCount++;
                }

                if (hasFade) {
                    videoStageCount++;
                }

                if (hasVolume) {
                    audioStageCount++;
                }

                if (hasMixAudio) {
                    audioStageCount++;
                }

                // index and audioIndex count the stages already written, which decides whether the
                // next stage reads the input stream or the previous [v<n>] / [a<n>] label.
                int i = 0;
                int index = 0;
                int audioIndex = 0;

                if (multiInput) {
                    inputCount = inputFiles.length;

                    SInputFileInfo[] inputInfos = new SInputFileInfo[inputFiles.length];

                    // Every input is probed before any graph text is written, and the first
                    // failing input ends the job with its error code.
                    for (i = 0; i < inputFiles.length; i++) {
                        inputInfos[i] = new SInputFileInfo();

                        ret = TranscodingNative.FfmpegTranscodingGetInputInfo(inputFiles[i], inputInfos[i]);

                        if (0 != ret) {
                            return LSMediaTrascodingErrCode_InputFileParseError;
                        }

                        if (0 >= inputInfos[i].iDurationMS || 0 >= inputInfos[i].iVideoWidth || 0 >= inputInfos[i].iVideoHeight) {
                            return LSMediaTrascodingErrCode_InputFileParamError;
                        }
                        if (0 == inputInfos[i].iHaveAudio && 0 == inputInfos[i].iHaveVideo) {
                            return LSMediaTrascodingErrCode_InputFileLoseVideoAndAudioError;
                        } else {
                            totalDuration += inputInfos[i].iDurationMS;

                            if ((hasCrop || hasColourAdjust || hasWaterMark || hasChartlet || hasFade) && 0 == inputInfos[i].iHaveVideo) {
                                return LSMediaTrascodingErrCode_InputFileLoseVideoError;
                            }

                            if ((hasVolume || hasMixAudio) && 0 == inputInfos[i].iHaveAudio) {
                                return LSMediaTrascodingErrCode_InputFileLoseAudioError;
                            }

                            // The first input sets checkAudio from its audio flag, and later
                            // inputs can only clear it. With 0/1 flags, the concatenated audio
                            // branch is therefore written only when all inputs have audio.
                            if (0 == i && 1 == inputInfos[i].iHaveAudio) {
                                checkAudio = true;
                            } else if (0 == i && 0 == inputInfos[i].iHaveAudio) {
                                checkAudio = false;
                            } else if (0 < i && 1 == inputInfos[i].iHaveAudio && !checkAudio) {
                                checkAudio = false;
                            } else if (0 < i && 0 == inputInfos[i].iHaveAudio && checkAudio) {
                                checkAudio = false;
                            }
                        }
                    }

                    // Without an encode size, the output takes the first input's size; giving only
                    // one of width and height is an error.
                    if (0 == outputWidth && 0 == outputHeight) {
                        outputWidth = inputInfos[0].iVideoWidth;
                        outputHeight = inputInfos[0].iVideoHeight;
                    } else if (0 >= outputWidth || 0 >= outputHeight) {
                        return LSMediaTrascodingErrCode_MultiInputFileEncodeParamError;
                    }

                    // Each input i gets its own chain fitting it into outputWidth x outputHeight,
                    // so concat receives equal frame sizes. Stages run in the order fade, scale,
                    // crop, pad; intermediate results are named [vinner<i>_<stage>] and the final
                    // one [vout<i>]. startInputIndex starts at 0 here, so it equals i in this
                    // loop.
                    for (i = 0; i < inputFiles.length; i++) {
                        int stage = 0;
                        int stageCount = 0;

                        int innerCropWidth = 0;
                        int innerCropHeight = 0;
                        int innerCropX = 0;
                        int innerCropY = 0;

                        int curWidth = outputWidth;
                        int curHeight = outputHeight;
                        int scaledWidth;

                        boolean needPad;
                        boolean needCrop;
                        boolean needScale;

                        // Aspect ratios are compared as doubles to choose the fit: wider than the
                        // output, taller, the same shape at another size, or exactly the output
                        // size.
                        if (inputInfos[i].iVideoWidth * 1.0 / inputInfos[i].iVideoHeight > outputWidth * 1.0 / outputHeight) {

                            // Wider than the output: fit the width and pad above and below. The
                            // scaled height is rounded to an even number of rows: a 1000x563 input
                            // into 640x480 is scaled to 640x360 and padded by 60 rows each side.
                            // The scale stage then sets square pixels again, as concat needs.
                            curHeight = Math.round(inputInfos[i].iVideoHeight * curWidth / 2.0f / inputInfos[i].iVideoWidth) * 2;

                            needCrop = false;

                            scaledWidth = curWidth;

                            // When the input already has the output width, only padding is added.
                            if (scaledWidth == inputInfos[i].iVideoWidth) {
                                needScale = false;
                            } else {
                                needScale = true;
                            }

                            needPad = true;

                        } else if (inputInfos[i].iVideoWidth * 1.0 / inputInfos[i].iVideoHeight < outputWidth * 1.0 / outputHeight) {

                            // Taller than the output: fit the height and pad left and right, the
                            // scaled width rounded to an even number of columns.
                            scaledWidth = Math.round(inputInfos[i].iVideoWidth * curHeight / 2.0f / inputInfos[i].iVideoHeight) * 2;

                            needCrop = false;

                            // Example: a 720x1280 input into 1280x720 gives 720*720/2/1280 =
                            // 202.5, rounded to 203, so it becomes 406x720 and is padded by (1280
                            // - 406) / 2 = 437 columns on the left. Scaling is skipped when the
                            // height already matches.
                            if (curHeight == inputInfos[i].iVideoHeight) {
                                needScale = false;
                            } else {
                                needScale = true;
                            }

                            needPad = true;
                        } else if (inputInfos[i].iVideoWidth * outputHeight == inputInfos[i].iVideoHeight * outputWidth
                                && inputInfos[i].iVideoWidth != outputWidth) {
                            // Same shape at another size: one scale stage, no padding.
                            needPad = false;
                            needCrop = false;

                            needScale = true;

                            scaledWidth = curWidth;
                        } else {
                            // Exactly the output size: no fit stage, unless fadeDuration adds one.
                            needPad = false;
                            needCrop = false;

                            needScale = false;

                            scaledWidth = curWidth;
                        }

                        // stageCount is counted before anything is written, so each stage knows
                        // whether it is the last and must write [vout<i>]. For example, fade,
                        // scale and pad give
                        // [i:v]fade...[vinner<i>_0];[vinner<i>_0]scale...[vinner<i>_1];[vinner<i>_1]pad...[vout<i>];
                        if (0 < fadeDuration) {
                            stageCount = 1;
                        }

                        if (needScale) {
                            stageCount += 1;
                        }

                        if (needCrop) {
                            stageCount += 1;
                        }

                        if (needPad) {
                            stageCount += 1;
                        }

                        if (0 < fadeDuration) {
                            // Each input fades in from its own time 0 and out over its last
                            // fadeDuration whole seconds. The fade must be shorter than the
                            // input's whole seconds: an 8700 ms input with fade 2 fades out from
                            // 6, while fade 8 fails the job.
                            if (fadeDuration < inputInfos[i].iDurationMS / 1000 && fadeDuration >= 0) {
                                videoFilterGraph.append("[");
                                videoFilterGraph.append(startInputIndex);
                                videoFilterGraph.append(":v]");
                                videoFilterGraph.append("fade=t=in:st=0:d=");
                                videoFilterGraph.append(fadeDuration);
                                videoFilterGraph.append(":alpha=0");
                                videoFilterGraph.append(",");
                                videoFilterGraph.append("fade=t=out:st=");
                                videoFilterGraph.append(inputInfos[i].iDurationMS / 1000 - fadeDuration);
                                videoFilterGraph.append(":d=");
                                videoFilterGraph.append(fadeDuration);
                                videoFilterGraph.append(":alpha=0");

                                if ((stageCount - 1) > 0) {
                                    videoFilterGraph.append("[vinner");
                                    videoFilterGraph.append(i);
                                    videoFilterGraph.append("_");
                                    videoFilterGraph.append(0);
                                } else {
                                    videoFilterGraph.append("[vout");
                                    videoFilterGraph.append(i);
                                }

                                videoFilterGraph.append("];");

                                stage = 1;

                            } else {
                                return LSMediaTrascodingErrCode_MultiInputFileFadeTimeParamError;
                            }
                        }

                        if (needScale) {
                            if (0 == stage) {
                                videoFilterGraph.append("[");
                                videoFilterGraph.append(startInputIndex);
                                videoFilterGraph.append(":v]");
                            } else {
                                videoFilterGraph.append("[vinner");
                                videoFilterGraph.append(i);
                                videoFilterGraph.append("_");
                                videoFilterGraph.append((stage - 1));
                                videoFilterGraph.append("]");
                            }

                            videoFilterGraph.append(scaleFilter);
                            videoFilterGraph.append(scaledWidth);
                            videoFilterGraph.append("x");
                            videoFilterGraph.append(curHeight);
                            videoFilterGraph.append(",setsar=1");

                            if (stage < stageCount - 1) {
                                videoFilterGraph.append("[vinner");
                                videoFilterGraph.append(i);
                                videoFilterGraph.append("_");
                                videoFilterGraph.append(stage);
                            } else {
                                videoFilterGraph.append("[vout");

                                videoFilterGraph.append(i);
                            }

                            videoFilterGraph.append("];");

                            stage += 1;
                        }


                        if (needCrop) {
                            if (0 == stage) {
                                videoFilterGraph.append("[");
                                videoFilterGraph.append(startInputIndex);
                                videoFilterGraph.append(":v]");
                            } else {
                                videoFilterGraph.append("[vinner");
                                videoFilterGraph.append(i);
                                videoFilterGraph.append("_");
                                videoFilterGraph.append((stage - 1));
                                videoFilterGraph.append("]");
                            }

                            videoFilterGraph.append(cropFilter);
                            videoFilterGraph.append(innerCropWidth);
                            videoFilterGraph.append(":");
                            videoFilterGraph.append(innerCropHeight);
                            videoFilterGraph.append(":");
                            videoFilterGraph.append(innerCropX);
                            videoFilterGraph.append(":");
                            videoFilterGraph.append(innerCropY);

                            if (stage < stageCount - 1) {
                                videoFilterGraph.append("[vinner");
                                videoFilterGraph.append(i);
                                videoFilterGraph.append("_");
                                videoFilterGraph.append(stage);
                            } else {
                                videoFilterGraph.append("[vout");

                                videoFilterGraph.append(i);
                            }

                            videoFilterGraph.append("];");

                            stage += 1;
                        }

                        if (needPad) {
                            if (0 == stage) {
                                videoFilterGraph.append("[");
                                videoFilterGraph.append(startInputIndex);
                                videoFilterGraph.append(":v]");
                            } else {
                                videoFilterGraph.append("[vinner");
                                videoFilterGraph.append(i);
                                videoFilterGraph.append("_");
                                videoFilterGraph.append((stage - 1));
                                videoFilterGraph.append("]");
                            }

                            // Pads to the full output size with black, placing the scaled picture
                            // in the centre, e.g. (1280 - 406) / 2 = 437 columns on the left.
                            videoFilterGraph.append(padFilter);
                            videoFilterGraph.append(outputWidth);
                            videoFilterGraph.append(":");
                            videoFilterGraph.append(outputHeight);
                            videoFilterGraph.append(":");

                            if (needCrop) {
                                videoFilterGraph.append((outputWidth - innerCropWidth) / 2);
                                videoFilterGraph.append(":");
                                videoFilterGraph.append((outputHeight - innerCropHeight) / 2);
                            } else {
                                videoFilterGraph.append((outputWidth - scaledWidth) / 2);
                                videoFilterGraph.append(":");
                                videoFilterGraph.append((outputHeight - curHeight) / 2);
                            }

                            videoFilterGraph.append(":");
                            videoFilterGraph.append("black");


                            if (stage < stageCount - 1) {
                                videoFilterGraph.append("[vinner");
                                videoFilterGraph.append(i);
                                videoFilterGraph.append("_");
                                videoFilterGraph.append(stage);
                            } else {
                                videoFilterGraph.append("[vout");

                                videoFilterGraph.append(i);
                            }

                            videoFilterGraph.append("];");
                        }

                        // An input with no fit stage goes to concat as [i:v], and any other as
                        // [vout<i>]. Its audio [i:a] is always listed, and the leading ';' keeps
                        // the audio half apart from the video half once both are joined.
                        if (0 >= fadeDuration && !needScale && !needPad) {
                            videoConcatGraph.append("[");
                            videoConcatGraph.append(startInputIndex);
                            videoConcatGraph.append(":v]");
                        } else {
                            videoConcatGraph.append("[vout");
                            videoConcatGraph.append(startInputIndex);
                            videoConcatGraph.append("]");
                        }

                        if (0 == i) {
                            audioConcatGraph.append(";");
                        }

                        audioConcatGraph.append("[");
                        audioConcatGraph.append(startInputIndex);
                        audioConcatGraph.append(":a]");

                        startInputIndex++;
                    }

                    // Closes the video concat, e.g. [vout0][1:v]concat=n=2:v=1:a=0, labelled [v0]
                    // when another video stage follows and [v] otherwise.
                    videoConcatGraph.append("concat=n=");
                    videoConcatGraph.append(inputCount);
                    videoGraph.append(videoFilterGraph);
                    videoGraph.append(videoConcatGraph);
                    videoGraph.append(":v=1:a=0");
                    videoGraph.append("[v");
                    if (videoStageCount - 1 > 0) {
                        videoGraph.append(0);
                    }
                    videoGraph.append("]");

                    audioConcatGraph.append("concat=n=");
                    audioConcatGraph.append(inputCount);

                    // The audio concat is written only when every input has audio; it is labelled
                    // [a0] or [aout] by the same rule as the video label.
                    if (checkAudio) {
                        audioGraph.append(audioConcatGraph);
                        audioGraph.append(":v=0:a=1");
                        audioGraph.append("[a");
                        if (audioStageCount - 1 > 0) {
                            audioGraph.append(0);
                            audioGraph.append("]");
                        } else {
                            audioGraph.append("out]");
                        }
                    }

                    // After concat the frame is the output size, which the later crop, scale and
                    // overlay checks use.
                    currentWidth = outputWidth;
                    currentHeight = outputHeight;

                    int duration = 0;

                    // The combined length follows the same cut and rounding rules as one input,
                    // applied to the summed milliseconds.
                    duration = (int) totalDuration;

                    if (hasFileCut) {
                        if (cutDuration + cutOffset > duration / 1000) {
                            return LSMediaTrascodingErrCode_CutFileTimeParamError;
                        }

                        durationSeconds = cutDuration;
                    } else {
                        duration += 500;
                        duration /= 1000;

                        durationSeconds = duration;
                    }

                    // Concat has already been written as stage 0 on both sides.
                    index = 1;
                    audioIndex = 1;
                }

                // Crop sizes were rounded up to even in VODProcess, so a 641-wide crop at x 640 on
                // a 1280-wide frame becomes 642 and fails here (640 + 642 > 1280).
                if (hasCrop) {
                    if (cropWidth + cropX > currentWidth || cropHeight + cropY > currentHeight) {
                        return LSMediaTrascodingErrCode_CropSizeTooLargeParamError;
                    }

                    if (0 >= cropWidth || 0 > cropX || 0 >= cropHeight || 0 > cropY) {
                        return LSMediaTrascodingErrCode_CropSizeIsMinusZeroParamError;
                    }

                    // A crop covering the whole frame is dropped, and videoStageCount is reduced
                    // so that later stages still know which one is last and writes [v]; a stage
                    // already written that is now the last is relabelled [v].
                    if (cropWidth == currentWidth && cropHeight == currentHeight
                            && 0 == cropX && 0 == cropY) {
                        hasCrop = false;

                        videoStageCount--;
                        relabelLastStage(index);
                    } else {

                        // Only a stage that follows another opens with ';[v<index-1>]'; the first
                        // stage of a single input follows the '[0:v]' already in the graph.
                        if (0 < index) {
                            videoGraph.append(";[v");
                            videoGraph.append(index - 1);
                            videoGraph.append("]");
                        }

                        videoGraph.append(cropFilterName);
                        videoGraph.append("=");
                        videoGraph.append(cropWidth);
                        videoGraph.append(":");
                        videoGraph.append(cropHeight);
                        videoGraph.append(":");
                        videoGraph.append(cropX);
                        videoGraph.append(":");
                        videoGraph.append(cropY);

                        videoGraph.append("[v");
                        if (index < videoStageCount - 1) {
                            videoGraph.append(index);
                        }
                        videoGraph.append("]");

                        index += 1;

                        // Later stages see the cropped frame.
                        currentWidth = cropWidth;
                        currentHeight = cropHeight;
                    }
                }


                // The scale must keep the current shape exactly, checked by cross-multiplying. For
                // example, 1280x720 to 640x360 passes (1280*360 = 720*640), but 1280x720 to
                // 640x480 fails.
                if (hasScale) {
                    if (0 >= scaleWidth || 0 >= scaleHeight) {
                        return LSMediaTrascodingErrCode_ScaleSizeIsMinusZeroParamError;
                    }

                    if (hasCrop) {
                        if (cropWidth * scaleHeight != cropHeight * scaleWidth) {
                            return LSMediaTrascodingErrCode_ScaleSizeIsNotProportionalParamError;
                        }
                    } else {
                        if (currentWidth * scaleHeight != currentHeight * scaleWidth) {
                            return LSMediaTrascodingErrCode_ScaleSizeIsNotProportionalParamError;
                        }
                    }

                    // Scaling to the current size is dropped like a whole-frame crop, and the
                    // previous stage's label is fixed up.
                    if (scaleWidth == currentWidth && scaleHeight == currentHeight) {
                        hasScale = false;

                        videoStageCount--;
                        relabelLastStage(index);
                    } else {

                        if (0 < index) {
                            videoGraph.append(";[v");
                            videoGraph.append(index - 1);
                            videoGraph.append("]");
                        }

                        videoGraph.append(scaleFilter);
                        videoGraph.append(scaleWidth);
                        videoGraph.append("x");
                        videoGraph.append(scaleHeight);

                        videoGraph.append("[v");
                        if (index < videoStageCount - 1) {
                            videoGraph.append(index);
                        }
                        videoGraph.append("]");

                        index += 1;

                        currentWidth = scaleWidth;
                        currentHeight = scaleHeight;
                    }
                }

                // The water mark file becomes the next ffmpeg input: index 1 after one main input,
                // or the input count after several. It is overlaid from its stream 0.
                if (hasWaterMark) {
                    ret = TranscodingNative.FfmpegTranscodingGetInputInfo(waterMarkFile, waterMarkInfo);

                    if (0 != ret) {
                        return LSMediaTrascodingErrCode_InputFileParseError;
                    }

                    if (0 == waterMarkInfo.iHaveVideo) {
                        return LSMediaTrascodingErrCode_InputFileLoseVideoError;
                    }

                    // A mark wider or taller than the current frame is rejected before its
                    // position is adjusted.
                    if (waterMarkInfo.iVideoWidth > currentWidth || waterMarkInfo.iVideoHeight > currentHeight) {
                        return LSMediaTrascodingErrCode_WaterMarkSizeTooLargeOrSmallParamError;
                    }

                    // Negative offsets become 0, and offsets that would push the mark past an edge
                    // are pulled back: a 200-wide mark at x 1200 on a 1280-wide frame moves to x
                    // 1080.
                    if (0 > waterMarkX) {
                        waterMarkX = 0;
                    }

                    if (0 > waterMarkY) {
                        waterMarkY = 0;
                    }

                    if (waterMarkInfo.iVideoWidth + waterMarkX > currentWidth) {
                        waterMarkX = currentWidth - waterMarkInfo.iVideoWidth;
                    }

                    if (waterMarkInfo.iVideoHeight + waterMarkY > currentHeight) {
                        waterMarkY = currentHeight - waterMarkInfo.iVideoHeight;
                    }

                    if (0 > waterMarkOffset || 0 >= waterMarkDuration) {
                        return LSMediaTrascodingErrCode_WaterMarkTimeMinusZeroParamError;
                    }

                    if (0 > waterMarkMode || 3 < waterMarkMode) {
                        return LSMediaTrascodingErrCode_WaterMarkModeParamError;
                    }

                    // A display window that runs past the end is shortened. For example, with a 30
                    // s output, offset 25 and duration 10 become the window 25 to 30. An offset at
                    // or after the end fails.
                    if (waterMarkOffset + waterMarkDuration > durationSeconds) {
                        if (waterMarkOffset >= durationSeconds) {
                            return LSMediaTrascodingErrCode_WaterMarkTimeTooLongParamError;
                        }
                        waterMarkDuration = durationSeconds - waterMarkOffset;
                    }

                    if (0 < index) {
                        videoGraph.append(";[v");
                        videoGraph.append(index - 1);
                        videoGraph.append("]");
                    }

                    videoGraph.append("[");
                    videoGraph.append(startInputIndex);
                    videoGraph.append(":0]");

                    videoGraph.append(overlayFilter);
                    videoGraph.append("=");

                    // The mode picks the corner that x and y are measured from: 0 top-left, 1
                    // top-right, 2 bottom-right, 3 bottom-left. For example, a 1280x720 frame, a
                    // 200x100 mark, x 20, y 10 and mode 2 give overlay=1060:610.
                    if (0 == waterMarkMode) {
                        videoGraph.append(waterMarkX);
                        videoGraph.append(":");
                        videoGraph.append(waterMarkY);
                    } else if (1 == waterMarkMode) {
                        videoGraph.append(currentWidth - waterMarkX - waterMarkInfo.iVideoWidth);
                        videoGraph.append(":");
                        videoGraph.append(waterMarkY);
                    } else if (2 == waterMarkMode) {
                        videoGraph.append(currentWidth - waterMarkX - waterMarkInfo.iVideoWidth);
                        videoGraph.append(":");
                        videoGraph.append(currentHeight - waterMarkY - waterMarkInfo.iVideoHeight);
                    } else if (3 == waterMarkMode) {
                        videoGraph.append(waterMarkX);
                        videoGraph.append(":");
                        videoGraph.append(currentHeight - waterMarkY - waterMarkInfo.iVideoHeight);
                    }

                    videoGraph.append(":format=rgb");

                    // The mark is shown only while t lies between the offset and the offset plus
                    // duration, in seconds.
                    if (-1 != waterMarkOffset || -1 != waterMarkDuration) {
                        videoGraph.append(":enable='");
                        videoGraph.append("between(t,");
                        videoGraph.append(waterMarkOffset);
                        videoGraph.append(",");
                        videoGraph.append(waterMarkOffset + waterMarkDuration);
                        videoGraph.append(")'");
                    }

                    videoGraph.append("[v");
                    if (index < videoStageCount - 1) {
                        videoGraph.append(index);
                    }
                    videoGraph.append("]");

                    index += 1;

                    // The water mark used one input number, so chartlets and the mixed track start
                    // after it.
                    startInputIndex++;

                }

                // Each chartlet file is its own input; they are overlaid in a chain with enable
                // windows so that they appear one after another like animation frames.
                if (hasChartlet) {
                    chartletCount = chartletFiles.length;

                    SInputFileInfo[] inputInfos = new SInputFileInfo[chartletFiles.length];

                    for (i = 0; i < chartletFiles.length; i++) {
                        inputInfos[i] = new SInputFileInfo();

                        ret = TranscodingNative.FfmpegTranscodingGetInputInfo(chartletFiles[i], inputInfos[i]);

                        if (0 != ret) {
                            return LSMediaTrascodingErrCode_InputFileParseError;
                        }

                        if (0 == inputInfos[i].iHaveVideo) {
                            return LSMediaTrascodingErrCode_InputFileLoseVideoError;
                        }

                        // Each chartlet must fit when placed at chartletX / chartletY from the
                        // top-left. Negative positions are an error here, whereas the water mark's
                        // are clamped.
                        if (0 > chartletX || 0 > chartletY ||
                                inputInfos[i].iVideoWidth + chartletX > currentWidth || inputInfos[i].iVideoHeight + chartletY > currentHeight) {
                            return LSMediaTrascodingErrCode_ChartletSizeTooLargeOrSmallParamError;
                        }
                    }
                    if (0 > chartletOffset || 0 >= chartletDuration) {
                        return LSMediaTrascodingErrCode_ChartletTimeMinusZeroError;
                    }

                    if (0 >= chartletFreq) {
                        return LSMediaTrascodingErrCode_ChartletFreqMinusZeroError;
                    }

                    if (!(0 == chartletLoop || 1 == chartletLoop)) {
                        return LSMediaTrascodingErrCode_ChartletLoopParaError;
                    }

                    if (0 > chartletMode || 3 < chartletMode) {
                        return LSMediaTrascodingErrCode_ChartletModeIsError;
                    }

                    // Unlike the water mark window, a chartlet window that runs past the output
                    // end is an error rather than being shortened.
                    if (chartletOffset + chartletDuration > durationSeconds) {
                        return LSMediaTrascodingErrCode_ChartletTimeTooLongParamError;
                    }

                    // At freq frames per second, each chartlet is shown for offsetDelta = 1/freq
                    // seconds, and a full cycle through all files takes stepDuration = count/freq
                    // seconds.
                    double stepDuration = 1.0 * chartletCount / chartletFreq;

                    double stamp;

                    double offsetDelta = 1.0 / chartletFreq;

                    if (0 < index) {
                        videoGraph.append(";[v");
                        videoGraph.append(index - 1);
                        videoGraph.append("]");
                    }

                    // Overlay i reads the previous result [out<i>] (the incoming video for the
                    // first) and input startInputIndex + i. All but the last write [out<i+1>]; the
                    // last writes the stage's [v] label.
                    for (i = 0; i < chartletCount; i++) {
                        if (0 < i) {
                            videoGraph.append("[out");
                            videoGraph.append(i);
                            videoGraph.append("]");
                        }

                        videoGraph.append("[");
                        videoGraph.append(startInputIndex + i);
                        videoGraph.append(":v]");

                        videoGraph.append(overlayFilter);
                        videoGraph.append("=");

                        // Corner modes match the water mark's, but the offsets from the right or
                        // bottom edge use the first chartlet's size for every file.
                        if (0 == chartletMode) {
                            videoGraph.append(chartletX);
                            videoGraph.append(":");
                            videoGraph.append(chartletY);
                        } else if (1 == chartletMode) {
                            videoGraph.append(currentWidth - chartletX - inputInfos[0].iVideoWidth);
                            videoGraph.append(":");
                            videoGraph.append(chartletY);
                        } else if (2 == chartletMode) {
                            videoGraph.append(currentWidth - chartletX - inputInfos[0].iVideoWidth);
                            videoGraph.append(":");
                            videoGraph.append(currentHeight - chartletY - inputInfos[0].iVideoHeight);
                        } else if (3 == chartletMode) {
                            videoGraph.append(chartletX);
                            videoGraph.append(":");
                            videoGraph.append(currentHeight - chartletY - inputInfos[0].iVideoHeight);
                        }

                        videoGraph.append(":format=rgb");

                        videoGraph.append(":enable=");

                        videoGraph.append("'");
                        // The enable expression multiplies the overall window between(t, offset,
                        // offset + duration) by a sum of per-cycle windows, so a chartlet shows
                        // only where both are non-zero.
                        if (0 != chartletOffset || 0 != chartletDuration) {
                            videoGraph.append("between(t,");
                            videoGraph.append(chartletOffset);
                            videoGraph.append(",");
                            videoGraph.append(chartletOffset + chartletDuration);
                            videoGraph.append(")");

                            videoGraph.append("*(");
                        }

                        stamp = 0;

                        // Chartlet i gets the window i/freq to (i+1)/freq in each cycle. For
                        // example, 3 files at freq 2 give step 1.5 and delta 0.5, so in a 4 s
                        // output chartlet 1 is enabled in 0.5-1.0, 2.0-2.5 and 3.5-4.0. With loop
                        // 0 only the first window is written.
                        while (stamp < durationSeconds) {
                            videoGraph.append("between(");

                            videoGraph.append("t,");
                            videoGraph.append(i * offsetDelta + stamp);
                            videoGraph.append(",");
                            videoGraph.append(i * offsetDelta + stamp + offsetDelta);
                            videoGraph.append(")");

                            if (0 != chartletLoop) {
                                // '+' is written only when another cycle will follow, that is when
                                // stamp plus step is still below the output length: at stamp 3.0
                                // with step 1.5 and length 4, no '+' is added.
                                if (stamp < durationSeconds - stepDuration) {
                                    videoGraph.append("+");
                                }

                            } else {

                                break;
                            }

                            stamp += stepDuration;
                        }

                        if (0 != chartletOffset || 0 != chartletDuration) {
                            videoGraph.append(")");
                        }

                        videoGraph.append("'");

                        if (i < chartletCount - 1) {
                            videoGraph.append("[out");
                            videoGraph.append(i + 1);
                            videoGraph.append("];");
                        }
                    }

                    videoGraph.append("[v");
                    if (index < videoStageCount - 1) {
                        videoGraph.append(index);
                    }
                    videoGraph.append("]");

                    index += 1;

                    startInputIndex += chartletCount;
                }

                // Fade in starts at the output's start and fade out ends at its end; with a cut,
                // both times move by cutOffset. For example, cutOffset 10, cutDuration 20 and fade
                // 3 give fade in at 10 and fade out from 27. A fade equal to the whole length is
                // accepted.
                if (hasFade) {
                    if (fadeDuration > durationSeconds) {
                        return LSMediaTrascodingErrCode_VideoFadeTimeTooLargeError;
                    }

                    if (0 > fadeDuration) {
                        return LSMediaTrascodingErrCode_VideoFadeTimeMinusZeroError;
                    }

                    if (0 < index) {
                        videoGraph.append(";[v");
                        videoGraph.append(index - 1);
                        videoGraph.append("]");
                    }

                    videoGraph.append("fade=t=in:st=");

                    if (hasFileCut) {
                        videoGraph.append(cutOffset);
                    } else {
                        videoGraph.append("0");
                    }

                    videoGraph.append(":d=");
                    videoGraph.append(fadeDuration);

                    videoGraph.append(",");
                    videoGraph.append("fade=t=out:st=");

                    if (hasFileCut) {
                        videoGraph.append(cutOffset + durationSeconds - fadeDuration);
                    } else {
                        videoGraph.append(durationSeconds - fadeDuration);
                    }

                    videoGraph.append(":d=");
                    videoGraph.append(fadeDuration);

                    // Fade is the last planned video stage, so it writes [v] and index is not
                    // advanced.
                    videoGraph.append("[v");
                    if (index < videoStageCount - 1) {
                        videoGraph.append(index);
                    }
                    videoGraph.append("]");
                }

                // With no video stage, a one-input concat passes [0:v] on as [v]. hasVideoOutput
                // stays false, so this half is left out unless a bitrate is given; colour
                // adjustment alone does not count as a stage.
                if (0 == videoStageCount) {
                    videoGraph.append("concat=n=1:v=1:a=0");
                    videoGraph.append("[v]");
                    hasVideoOutput = false;
                } else {
                    hasVideoOutput = true;
                }


                // Volume must be between 0 and 2. It is applied to [0:a] for one input, or to the
                // concatenated [a0] for several.
                if (hasVolume) {

                    if (0.0f > volume || 2.0f < volume) {
                        return LSMediaTrascodingErrCode_AudioVolumeAdjustParamError;
                    }

                    if (0 < audioIndex) {
                        audioGraph.append(";[a");
                        audioGraph.append(audioIndex - 1);
                        audioGraph.append("]");
                    } else {
                        audioGraph.append(";[0:a]");
                    }

                    audioGraph.append("volume=");
                    audioGraph.append(volume);

                    audioGraph.append("[a");
                    if (audioIndex < audioStageCount - 1) {
                        audioGraph.append(audioIndex);
                        audioGraph.append("];");
                    } else {
                        audioGraph.append("out]");
                    }

                    audioIndex += 1;
                }


                // The mixed-in track is probed for its length, which sets the repeat count and
                // fade-out start. The main audio is resampled to 44100 Hz, given its volume and
                // labelled [ainner0].
                if (hasMixAudio) {
                    if (null != secondaryAudioFile) {
                        ret = TranscodingNative.FfmpegTranscodingGetInputInfo(secondaryAudioFile, secondaryAudioInfo);

                        if (0 != ret) {
                            return LSMediaTrascodingErrCode_InputFileParseError;
                        }

                        secondaryAudioDuration = secondaryAudioInfo.iDurationMS;

                        if (0 == secondaryAudioInfo.iHaveAudio) {
                            return LSMediaTrascodingErrCode_InputFileLoseAudioError;
                        }
                    }

                    if (0.0f > volume || 0.0f > mixAudioVolume) {
                        return LSMediaTrascodingErrCode_MixAudioVolumeParamError;
                    }

                    if (0 < audioIndex) {
                        audioGraph.append(";[a");
                        audioGraph.append(audioIndex - 1);
                        audioGraph.append("]");
                    } else {
                        audioGraph.append(";[0:a]");
                    }

                    audioGraph.append("aformat=sample_rates=44100,");
                    audioGraph.append("volume=");
                    audioGraph.append(volume);
                    audioGraph.append("[ainner0];");

                    // A mixed-track fade longer than the whole output is rejected before either
                    // branch is written.
                    if (audioFadeDuration > durationSeconds) {
                        return LSMediaTrascodingErrCode_MixAudioFadeTimeParamError;
                    }

                    // When the second track is shorter than the output, it is added as several
                    // inputs and concatenated. Example: a 25 s output and a 10000 ms track give
                    // 25000 / 10000 + 1 = 3 copies; a 500 ms track under a 4 s output gives 9.
                    if (durationSeconds > secondaryAudioDuration / 1000) {
                        // The mixed-in audio is shorter than the output, so it is repeated.
                        loopMixAudio = true;
                        // The comparison above uses the track's whole seconds. A 24900 ms track
                        // under a 25 s output counts as 24 s and loops (25000 / 24900 + 1 = 2
                        // copies), while a 25900 ms track counts as 25 s and is used once.
                        mixAudioLoops = (int) (durationSeconds * 1000L / secondaryAudioDuration + 1);

                        // Each copy fades in and out on its own, so audioFadeDuration is applied
                        // per repeat, not to the joined result.
                        // Fade 0 asks for no fade; the fade-out starts at the copy's exact end less the fade.
                        if (0 < audioFadeDuration) {
                            audioFilterGraph.append("afade=t=in:st=0:d=");
                            audioFilterGraph.append(audioFadeDuration);
                            audioFilterGraph.append(",");

                            audioFilterGraph.append("afade=t=out:st=");
                            // For example, a 10000 ms track with a 2 s fade fades out from 8.0 s
                            // of each copy.
                            audioFilterGraph.append((secondaryAudioDuration - audioFadeDuration * 1000L) / 1000.0);
                            audioFilterGraph.append(":d=");
                            audioFilterGraph.append(audioFadeDuration);
                            audioFilterGraph.append(",");
                        } else if (audioFadeDuration < 0) {
                            return LSMediaTrascodingErrCode_MixAudioFadeTimeParamError;
                        }

                        audioFilterGraph.append("aformat=sample_rates=44100,");
                        audioFilterGraph.append("volume=");
                        audioFilterGraph.append(mixAudioVolume);

                        StringBuilder concatInputs = new StringBuilder();

                        // Each copy is referenced as its own input number, counted from
                        // startInputIndex, and gets the same chain with labels [ainner1],
                        // [ainner2] and so on. The labels are then concatenated into [aloop].
                        for (i = 0; i < mixAudioLoops; i++) {
                            StringBuilder streamLabel = new StringBuilder();

                            streamLabel.append("[ainner");
                            streamLabel.append(i + 1);
                            streamLabel.append("]");

                            concatInputs.append(streamLabel.toString());
                            concatInputs.append(" ");

                            audioGraph.append("[" + (i + startInputIndex) + ":a]");
                            audioGraph.append(" ");
                            audioGraph.append(audioFilterGraph.toString());
                            audioGraph.append(streamLabel.toString());
                            audioGraph.append(";");
                        }

                        audioGraph.append(concatInputs.toString());
                        audioGraph.append(" ");
                        audioGraph.append("concat=n=");
                        audioGraph.append(mixAudioLoops);
                        audioGraph.append(":v=0:a=1");
                        audioGraph.append(loopAudioLabel);

                    } else {
                        // A track at least as long as the output is used once: it goes through the
                        // same chain and a one-input concat, so it also ends up labelled [aloop].
                        loopMixAudio = false;
                        mixAudioLoops = 1;

                        if (audioFadeDuration > 0) {
                            audioFilterGraph.append("afade=t=in:st=0:d=");
                            audioFilterGraph.append(audioFadeDuration);
                            audioFilterGraph.append(",");

                            audioFilterGraph.append("afade=t=out:st=");
                            audioFilterGraph.append((secondaryAudioDuration - audioFadeDuration * 1000L) / 1000.0);
                            audioFilterGraph.append(":d=");
                            audioFilterGraph.append(audioFadeDuration);

                            audioFilterGraph.append(",");
                        } else if (audioFadeDuration < 0) {
                            return LSMediaTrascodingErrCode_MixAudioFadeTimeParamError;
                        }

                        audioFilterGraph.append("aformat=sample_rates=44100,");

                        audioFilterGraph.append("volume=");
                        audioFilterGraph.append(mixAudioVolume);

                        StringBuilder secondaryInput = new StringBuilder();
                        StringBuilder streamLabel = new StringBuilder();

                        secondaryInput.append("[")
                                .append(startInputIndex)
                                .append(":a]");

                        streamLabel.append("[ainner");
                        streamLabel.append(1);
                        streamLabel.append("]");

                        String innerStreamName = streamLabel.toString();

                        audioGraph.append(secondaryInput.toString());
                        audioGraph.append(" ");
                        audioGraph.append(audioFilterGraph.toString());
                        audioGraph.append(streamLabel.toString());
                        audioGraph.append(";");
                        audioGraph.append(innerStreamName + " ");
                        audioGraph.append(" concat=n=");
                        audioGraph.append(mixAudioLoops);
                        audioGraph.append(":v=0:a=1");
                        audioGraph.append(loopAudioLabel);
                    }

                    // Both branches end the same way, with [ainner0] and [aloop] mixed into
                    // [aout]. duration=first ends the mix with the main audio, so the repeated
                    // track is cut to that length.
                    if (loopMixAudio) {
                        audioGraph.append(";[ainner0]");
                        audioGraph.append(loopAudioLabel.toString());
                        audioGraph.append("amix=inputs=2:duration=first:dropout_transition=2");
                        audioGraph.append("[aout]");
                    } else {
                        audioGraph.append(";[ainner0]");
                        audioGraph.append("[aloop]");
                        audioGraph.append("amix=inputs=2:duration=first:dropout_transition=2");
                        audioGraph.append("[aout]");
                    }
                } else if (0 == audioIndex && checkAudio) {
                    audioGraph.append(";[0:a]");
                    audioGraph.append("concat=n=1:v=0:a=1");
                    audioGraph.append("[aout]");
                }

                // A positive bitrate forces the video half into the graph even without stages, and
                // any video output then requires a positive bitrate.
                if (0 < outBitrate) {
                    hasVideoOutput = true;
                }

                if (hasVideoOutput) {
                    combinedGraph.append(videoGraph);
                }

                combinedGraph.append(audioGraph);

                // The cut start is written as 00:MM:SS, so cutOffset 75 gives 00:01:15; the length
                // is passed as a plain number of seconds after -t.
                if (hasFileCut) {
                    int minutes = cutOffset / 60;
                    int seconds = cutOffset % 60;

                    StringBuilder minuteStr = new StringBuilder();
                    StringBuilder secondStr = new StringBuilder();

                    if (minutes < 10) {
                        minuteStr.append("0");
                        minuteStr.append(minutes);
                    } else {
                        minuteStr.append(minutes);
                    }

                    if (seconds < 10) {
                        secondStr.append("0");
                        secondStr.append(seconds);
                    } else {
                        secondStr.append(seconds);
                    }

                    startTimeArgs.append("00");
                    startTimeArgs.append(":");
                    startTimeArgs.append(minuteStr.toString());
                    startTimeArgs.append(":");
                    startTimeArgs.append(secondStr.toString());

                    durationValue.append(cutDuration);
                }

                if (!hasVideoOutput) {
                    useHardwareEncoder = false;
                }

                if (hasVideoOutput) {
                    if (0 >= outBitrate) {
                        return LSMediaTrascodingErrCode_TranscodeBitrateParamError;
                    }

                    bitrateValue.append(outBitrate);
                }

                // The codec object is created for hardware encoding or for colour adjustment, and
                // colour adjustment alone can create it. The encoder and the colour filter take
                // the output frame size (after crop and scale).
                if (useHardwareEncoder || hasColourAdjust) {
                    videoCodec = new lsVideoMediaCodec();
                }

                // startEncoder's result replaces the flag, so a failed start carries on without
                // the hardware encoder and leaves mediaCodecActive false.
                if (useHardwareEncoder) {
                    useHardwareEncoder = videoCodec.startEncoder(currentWidth, currentHeight, outBitrate);
                }

                if (useHardwareEncoder) {
                    mediaCodecActive = true;
                }

                if (hasColourAdjust) {
                    videoCodec.setupEffect(context, currentWidth, currentHeight);

                    videoCodec.setEffectValues(brightness, contrast, saturation, hue, sharpness);
                }

                // Hands the native side the input paths, feature flags, joined graph, labels to
                // map, encoder and bitrate tokens, cut tokens, output length, and codec object. A
                // return of 0 means success; any other value is handled as a failure below.
                ret = TranscodingNative.FfmpegShortVideoProcess(singleInput, inputFile,
                        multiInput, inputFiles, inputCount,
                        hasWaterMark, waterMarkFile,
                        hasChartlet, chartletFiles, chartletCount,
                        hasVolume,
                        hasMixAudio, secondaryAudioFile,
                        mixAudioLoops,
                        outputFile, inputArgs.toString(), formatArgs.toString(),
                        overwriteArgs.toString(), filterComplexArgs.toString(),
                        combinedGraph.toString(), mapArgs.toString(),
                        videoOutputLabel.toString(), outputAudioLabel.toString(),
                        videoCodecArgs.toString(), encoderName.toString(),
                        pixelFormatOption.toString(), pixelFormatName.toString(),
                        bitrateArgs.toString(), bitrateValue.toString(),
                        hasFileCut, seekArgs.toString(),
                        startTimeArgs.toString(),
                        durationArgs.toString(), durationValue.toString(), durationSeconds, hasVideoOutput,
                        useHardwareEncoder, hasColourAdjust, checkAudio, videoCodec);

                // The callback gets one progress report after the native call returns, with both
                // values equal to the output length in seconds, whether or not the run succeeded.
                if (null != callBack) {
                    Log.d(logTag, " manual process totalDuration = " + durationSeconds);
                    callBack.progress(durationSeconds, durationSeconds);
                }

                // On failure the partly written output file is deleted and TranscodingError is
                // returned.
                if (0 != ret) {
                    File file = new File(outputFile);

                    if (file.exists()) {
                        file.delete();
                    }

                    retVal = LSMediaTrascodingErrCode_TranscodingError;
                } else {
                    retVal = 0;
                }
            }
        }

        return retVal;
    }

    /**
     * After a stage is dropped: when the stage written before it (index - 1) is now the last one,
     * its label [v(index - 1)] becomes the final [v].
     */
    private void relabelLastStage(int index) {
        // Example: with several inputs and a whole-frame crop, videoStageCount falls from 2 to 1
        // while index is 1. The trailing '[v0]' after concat is cut at its last '[v' and replaced
        // by '[v]'. With index 0 nothing has been written yet, so nothing changes.
        if (0 < index && index == videoStageCount) {
            videoGraph.setLength(videoGraph.lastIndexOf("[v"));
            videoGraph.append("[v]");
        }
    }

    /**
     * Creates each directory of the path in turn and never creates the part after the last '/',
     * which is taken as the file name. For example, "a/b/out.mp4" creates a and a/b. A path
     * without '/' returns false, and a leading '/' starts from the root; "a//b/out.mp4" creates
     * a and a/b. A failure in a deeper level is not passed back up.
     */
    private boolean createDirectories(File parent, String path) {
        int end = 0;

        String text = null;

        // Only the first part of the path is handled in this call; the rest is passed to the
        // recursive call with the new directory as parent.
        end = path.indexOf("/");

        if (-1 == end) {
            return false;
        }

        // A leading '/' is stripped and, at the top level, the root becomes the parent, so
        // absolute paths are built from the root.
        if (0 == end) {
            end += 1;
            path = path.substring(end, path.length());
            if (null == parent) {
                parent = new File("/");
            }

            end = path.indexOf("/");

            // An empty part ("//") stays in the parent; when only the file name is left, every
            // directory exists.
            if (-1 == end) {
                return true;
            }
        }

        // For "a/b/out.mp4" this is "a", created under the parent or relative to the working
        // directory when there is no parent.
        text = path.substring(0, end);

        File file = null;

        if (null != parent) {
            file = new File(parent.getPath() + "/" + text);
        } else {
            file = new File(text);
        }

        if (!file.exists()) {
            if (!file.mkdir()) {
                return false;
            }
        }

        // Recurses while text follows the slash. "b/out.mp4" creates a/b, then "out.mp4" has no
        // '/' and returns false, which is not passed back.
        if (end < path.length() - 1) {
            end += 1;
            createDirectories(file, path.substring(end, path.length()));
        }

        return true;
    }

    /**
     * Public entry for an edit job. It refuses to run before verification (returning -1), rejects
     * a missing output path before taking the lock, and copies every parameter object into fields.
     * It then refills the builders, initialises the native side with the caller's callback and
     * runs runTranscode, with cleanup in finally. It returns 0 or the error code from
     * runTranscode.
     */
    @Override
    public final int VODProcess(final InputFilePara inputFilePara, final WaterMarkPara waterMarkPara,
                                final ChartletPara chartletPara, final CropPara cropPara,
                                final ScalePara scalePara, final FileCutPara fileCutPara,
                                final MixAudioPara mixAudioPara, final ColourAdjustPara colourAdjustPara,
                                final TranscodePara transcodePara, final OutputFilePara outputFilePara,
                                final Context context) {

        if (!VerifyManager.Holder.instance.verifyState) {
            lsLogUtil.instance().e(logTag, "VODProcess but not verify : ");
            return -1;
        } else {
            if (null == outputFilePara || null == outputFilePara.getOutputFile()) {
                return LSMediaTrascodingErrCode_OutputFileIsNULL;
            }

            // Only one job runs at a time; a second call while processing returns 1, and the flag
            // is cleared when the job ends. The check and the set are one step under the lock.
            synchronized (this) {
                if (processing) {
                    return LSMediaTrascodingErrCode_IsTranscoding;
                }

                processing = true;
            }

            // Values are read into locals first and copied into fields after the flags are reset.
            String[] input_file = inputFilePara.getInputMainFileArray();
            int fadeDuration = inputFilePara.getVideoFadeDuration();
            int outputWidth = inputFilePara.getVideoEncodeWidth();
            int outputHeight = inputFilePara.getVideoEncodeHeight();

            // Water mark.
            String water_mark_file = waterMarkPara.getWaterMarkFile();
            int water_mark_mode = waterMarkPara.getWaterMarkMode();
            int x_position = waterMarkPara.getxPos();
            int y_position = waterMarkPara.getyPos();
            int offset = waterMarkPara.getWaterMarkOffset();
            int duration = waterMarkPara.getWaterMarkDuration();

            // Chartlet.
            String[] chartlet_files = chartletPara.getChartletFileArray();
            int mode = chartletPara.getChartletMode();
            int freq = chartletPara.getChartletFreq();
            int loop = chartletPara.getChartletLoop();
            int chartletX = chartletPara.getxChartletPos();
            int chartletY = chartletPara.getyChartletPos();
            int chartletOffset = chartletPara.getChartletOffset();
            int chartletDuration = chartletPara.getChartletDuration();

            // Crop.
            int cropX = cropPara.getxPos();
            int cropY = cropPara.getyPos();
            int cropWidth = cropPara.getCropTargetWidth();
            int cropHeight = cropPara.getCropTargetHeight();

            // Scale.
            int scaleWidth = scalePara.getScaleTargetWidth();
            int scaleHeight = scalePara.getScaleTargetHeight();

            // Cut.
            int cutPos = fileCutPara.getOffset();
            int cutDuration = fileCutPara.getDuration();

            // Mix audio.
            String mix_audio_file = mixAudioPara.getInputSecondaryFile();
            float origin_volume = mixAudioPara.getVolumeLevel();
            float insert_volume = mixAudioPara.getMixAudioVolumeLevel();
            int audioFadeDuration = mixAudioPara.getAudioFadeDuration();

            // Colour adjust.
            float brightness = colourAdjustPara.getBrightness();
            float contrast = colourAdjustPara.getContrast();
            float saturation = colourAdjustPara.getSaturation();
            float sharpness = colourAdjustPara.getSharpenness();
            float hue = colourAdjustPara.getHue();

            // Output bitrate and callback.
            int outBitrate = transcodePara.getOutBitrate();
            TranscodingNative.NativeCallBack callBack = transcodePara.getCallBack();

            // Every feature flag is cleared so that nothing from an earlier job carries over;
            // runTranscode sets them again from this job's values.
            singleInput = false;
            multiInput = false;
            hasWaterMark = false;
            hasChartlet = false;
            hasCrop = false;
            hasScale = false;
            hasColourAdjust = false;
            hasFade = false;
            hasFileCut = false;
            hasVolume = false;
            hasMixAudio = false;
            hasVideoOutput = false;
            mediaCodecActive = false;

            this.inputFiles = input_file;

            this.fadeDuration = fadeDuration;

            this.outputWidth = outputWidth;
            this.outputHeight = outputHeight;

            this.cropX = cropX;
            this.cropY = cropY;
            this.cropWidth = cropWidth;
            this.cropHeight = cropHeight;

            this.scaleWidth = scaleWidth;
            this.scaleHeight = scaleHeight;

            // Encode and crop sizes are rounded up to even, so 721 becomes 722; runTranscode
            // validates the rounded values.
            if (0 != this.outputWidth % 2) {
                this.outputWidth += 1;
            }

            if (0 != this.outputHeight % 2) {
                this.outputHeight += 1;
            }

            if (0 != this.cropWidth % 2) {
                this.cropWidth += 1;
            }

            if (0 != this.cropHeight % 2) {
                this.cropHeight += 1;
            }

            this.waterMarkFile = water_mark_file;
            this.waterMarkMode = water_mark_mode;
            this.waterMarkX = x_position;
            this.waterMarkY = y_position;
            this.waterMarkOffset = offset;
            this.waterMarkDuration = duration;

            this.chartletFiles = chartlet_files;
            this.chartletMode = mode;
            this.chartletFreq = freq;
            this.chartletLoop = loop;
            this.chartletX = chartletX;
            this.chartletY = chartletY;
            this.chartletOffset = chartletOffset;
            this.chartletDuration = chartletDuration;

            this.cutOffset = cutPos;
            this.cutDuration = cutDuration;

            this.secondaryAudioFile = mix_audio_file;
            this.volume = origin_volume;
            this.mixAudioVolume = insert_volume;
            this.audioFadeDuration = audioFadeDuration;

            this.brightness = brightness;
            this.contrast = contrast;
            this.saturation = saturation;
            this.sharpness = sharpness;
            this.hue = hue;

            this.useHardwareEncoder = false;
            this.outBitrate = outBitrate;
            this.outputFile = outputFilePara.getOutputFile();

            // Builds the directories leading to the output file before anything is written.
            createDirectories(null, this.outputFile);

            this.context = context;

            inputArgs.delete(0, inputArgs.length());
            formatArgs.delete(0, formatArgs.length());
            overwriteArgs.delete(0, overwriteArgs.length());

            filterComplexArgs.delete(0, filterComplexArgs.length());
            mapArgs.delete(0, mapArgs.length());

            videoOutputLabel.delete(0, videoOutputLabel.length());
            audioLabel.delete(0, audioLabel.length());

            audioOutputLabel.delete(0, audioOutputLabel.length());
            overlayFilter.delete(0, overlayFilter.length());
            cropFilterName.delete(0, cropFilterName.length());
            seekArgs.delete(0, seekArgs.length());
            startTimeArgs.delete(0, startTimeArgs.length());
            durationArgs.delete(0, durationArgs.length());
            durationValue.delete(0, durationValue.length());

            scaleFilter.delete(0, scaleFilter.length());
            cropFilter.delete(0, cropFilter.length());
            padFilter.delete(0, padFilter.length());

            videoGraph.delete(0, videoGraph.length());
            audioGraph.delete(0, audioGraph.length());
            combinedGraph.delete(0, combinedGraph.length());
            loopAudioLabel.delete(0, loopAudioLabel.length());
            outputAudioLabel.delete(0, outputAudioLabel.length());

            videoFilterGraph.delete(0, videoFilterGraph.length());
            audioFilterGraph.delete(0, audioFilterGraph.length());
            videoConcatGraph.delete(0, videoConcatGraph.length());
            audioConcatGraph.delete(0, audioConcatGraph.length());

            videoCodecArgs.delete(0, videoCodecArgs.length());
            encoderName.delete(0, encoderName.length());
            pixelFormatOption.delete(0, pixelFormatOption.length());
            pixelFormatName.delete(0, pixelFormatName.length());
            bitrateArgs.delete(0, bitrateArgs.length());
            bitrateValue.delete(0, bitrateValue.length());

            // After clearing, the tokens are refilled: option names such as -i, -filter_complex,
            // -map and -b:v; the fixed labels [v], [aout] and [aloop]; the filter prefixes; and
            // the encoder libopenh264 with pixel format yuv420p.
            inputArgs.append("-i");
            formatArgs.append("-f");
            overwriteArgs.append("-y");
            filterComplexArgs.append("-filter_complex");
            mapArgs.append("-map");
            videoOutputLabel.append("[v]");
            audioLabel.append("[a]");
            audioOutputLabel.append("[aout]");
            overlayFilter.append("overlay");

            cropFilterName.append("crop");
            seekArgs.append("-ss");

            durationArgs.append("-t");

            scaleFilter.append("scale=");
            cropFilter.append("crop=");
            padFilter.append("pad=");

            loopAudioLabel.append("[aloop]");
            outputAudioLabel.append("[aout]");

            videoCodecArgs.append("-c:v");
            encoderName.append("libopenh264");
            pixelFormatOption.append("-pix_fmt");
            pixelFormatName.append("yuv420p");
            bitrateArgs.append("-b:v");

            // Stage counts and the duration sum are reset because runTranscode only adds to them.
            videoStageCount = 0;
            audioStageCount = 0;

            totalDuration = 0L;

            // The native side is initialised with the callback before the try block;
            // FfmpegUninitTranscoding in finally pairs with it.
            TranscodingNative.FfmpegTranscodingInit(callBack);

            TranscodingNative.NativeCallBack pCallBack = null;

            if (null != transcodePara) {
                pCallBack = transcodePara.getCallBack();
            }

            int retValue;

            try {
                retValue = runTranscode(pCallBack);
            } finally {
                inputFile = null;

                this.waterMarkFile = null;

                // The native side is always uninitialised, even after a failed run or an exception,
                // before the encoder and colour filter are released, and processing is cleared.
                TranscodingNative.FfmpegUninitTranscoding();

                // The hardware codec is stopped and released only when an encoder was actually
                // started; the flags are then cleared for the next job.
                if (useHardwareEncoder) {
                    if (mediaCodecActive) {
                        if (null != videoCodec) {
                            if (null != videoCodec.codec) {
                                videoCodec.codec.stop();
                                videoCodec.codec.release();
                                videoCodec.codec = null;
                            }
                        }
                    }
                }

                useHardwareEncoder = false;
                mediaCodecActive = false;

                if (hasColourAdjust) {
                    if (null != videoCodec) {
                        if (null != videoCodec.videoEffect) {
                            // The colour effect's unInit is called only on API level 21 and above
                            // (SDK_INT > 20), but the reference is dropped on any level.
                            if (Build.VERSION.SDK_INT > 20) {
                                videoCodec.videoEffect.unInit();
                            }
                            videoCodec.videoEffect = null;
                        }
                    }
                }

                hasColourAdjust = false;

                // processing is cleared last, after all cleanup, so a new job cannot start while
                // resources are still being released.
                processing = false;
            }

            return retValue;
        }
    }


    /**
     * Passes the context to VerifyManager and returns the result of verifying appKey. VODProcess
     * and snapShot return -1, and stopVODProcess only logs, while VerifyManager's verifyState is
     * false.
     */
    @Override
    public final boolean init(final Context context, final String appKey) {
        VerifyManager.Holder.instance.init(context);
        return VerifyManager.Holder.instance.verify(appKey);
    }

    /**
     * Takes still pictures from one video under the same one-job lock. It checks the input and
     * output names, copies the SnapshotPara values into fields, builds the scale, start time,
     * frame rate and duration values, and calls FfmpegSnapshot. The finally block then clears the
     * file fields, uninitialises the native side and clears processing.
     */
    @Override
    public final int snapShot(final SnapshotPara snapShotPara) {

        if (!VerifyManager.Holder.instance.verifyState) {
            lsLogUtil.instance().e(logTag, "snapShot but not verify : ");
            return -1;
        } else {
            if (null == snapShotPara || null == snapShotPara.getInputFile()) {
                return LSMediaTrascodingErrCode_InputFileIsNULL;
            }

            if (null == snapShotPara.getOutputFile()) {
                return LSMediaTrascodingErrCode_OutputFileIsNULL;
            }

            // Shares the lock and flag with VODProcess, so a snapshot and an edit job never run
            // together.
            synchronized (this) {
                if (processing) {
                    return LSMediaTrascodingErrCode_IsTranscoding;
                }

                processing = true;
            }

            String inputFile = snapShotPara.getInputFile();
            float offset = snapShotPara.getOffset();
            float duration = snapShotPara.getDuration();
            float interval = snapShotPara.getInterval();
            int picWidth = snapShotPara.getPicWidth();
            int picHeight = snapShotPara.getPicHeight();
            String outputFile = snapShotPara.getOutputFile();

            TranscodingNative.NativeCallBack callback = snapShotPara.getCallBack();

            this.inputFile = inputFile;
            this.snapshotOffset = offset;
            this.snapshotDuration = duration;
            this.snapshotInterval = interval;
            this.snapshotWidth = picWidth;
            this.snapshotHeight = picHeight;
            this.outputFile = outputFile;

            createDirectories(null, this.outputFile);

            inputArgs.delete(0, inputArgs.length());
            formatArgs.delete(0, formatArgs.length());
            overwriteArgs.delete(0, overwriteArgs.length());

            seekArgs.delete(0, seekArgs.length());

            durationArgs.delete(0, durationArgs.length());

            durationValue.delete(0, durationValue.length());
            frameCountArgs.delete(0, frameCountArgs.length());
            videoFilterArgs.delete(0, videoFilterArgs.length());

            scaleFilter.delete(0, scaleFilter.length());
            frameRateValue.delete(0, frameRateValue.length());

            frameRateArgs.delete(0, frameRateArgs.length());

            mjpegCodec.delete(0, mjpegCodec.length());
            image2Format.delete(0, image2Format.length());
            snapshotTimeArgs.delete(0, snapshotTimeArgs.length());

            inputArgs.append("-i");
            formatArgs.append("-f");
            overwriteArgs.append("-y");
            seekArgs.append("-ss");
            durationArgs.append("-t");
            frameCountArgs.append("-vframes");
            videoFilterArgs.append("-vf");

            scaleFilter.append("scale=");
            frameRateArgs.append("-r");

            mjpegCodec.append("mjpeg");
            image2Format.append("image2");

            int retVal = 0;

            TranscodingNative.FfmpegTranscodingInit(callback);

            TranscodingNative.NativeCallBack pCallBack = null;

            if (null != snapShotPara) {
                pCallBack = snapShotPara.getCallBack();
            }

            try {
                if (null == this.inputFile) {
                    retVal = 4;
                } else {
                    int ret = 0;

                    SInputFileInfo inputInfo = new SInputFileInfo();

                    ret = TranscodingNative.FfmpegTranscodingGetInputInfo(this.inputFile, inputInfo);

                    if (0 != ret) {
                        retVal = LSMediaTrascodingErrCode_InputFileParseError;
                    } else {
                        // Checks run in order: parse, positive length and size, video present,
                        // picture no larger than the source and at least 1x1, offset within the
                        // source, interval not negative. The first failure sets retVal and skips
                        // the native call.
                        if (0 >= inputInfo.iDurationMS || 0 >= inputInfo.iVideoWidth || 0 >= inputInfo.iVideoHeight) {
                            retVal = LSMediaTrascodingErrCode_InputFileParamError;
                        } else {
                            if (0 == inputInfo.iHaveVideo) {
                                retVal = LSMediaTrascodingErrCode_InputFileLoseVideoError;
                            } else {
                                if (this.snapshotWidth > inputInfo.iVideoWidth || this.snapshotHeight > inputInfo.iVideoHeight) {
                                    retVal = LSMediaTrascodingErrCode_SnapshotPicSizeTooLargeError;
                                } else {
                                    if (0 >= this.snapshotWidth || 0 >= this.snapshotHeight) {
                                        retVal = LSMediaTrascodingErrCode_SnapshotPicSizeTooSmallError;
                                    } else {
                                        this.snapshotSourceDuration = inputInfo.iDurationMS;

                                        // An offset exactly equal to the source length passes this
                                        // check and is moved back below.
                                        if (this.snapshotOffset > this.snapshotSourceDuration * 1.0 / 1000 || this.snapshotOffset < 0) {
                                            retVal = LSMediaTrascodingErrCode_SnapshotTimeTooLargeOrMinusZeroError;
                                        } else {
                                            if (0 > this.snapshotInterval) {
                                                retVal = LSMediaTrascodingErrCode_SnapshotTimeIntervalMinusZeroError;
                                            } else {

                                                // Keep at least half a second before the end of the source.
                                                if (this.snapshotSourceDuration * 1.0 / 1000 - this.snapshotOffset < 0.5) {
                                                    // For example, a 10000 ms source with offset 9.8
                                                    // moves to 9.5; a 400 ms source gives -0.1, which
                                                    // becomes 0.
                                                    this.snapshotOffset = (float) (this.snapshotSourceDuration * 1.0 / 1000 - 0.5);

                                                    if (0 >= this.snapshotOffset) {
                                                        this.snapshotOffset = 0;
                                                    }
                                                }

                                                snapshotTimeArgs.append(this.snapshotOffset);
                                                scaleFilter.append(this.snapshotWidth);

                                                scaleFilter.append("x");

                                                scaleFilter.append(this.snapshotHeight);

                                                boolean intervalTooLong = false;

                                                // A non-zero interval asks for a picture every
                                                // interval seconds over a duration. A duration of 0
                                                // or less means the whole source. The duration is
                                                // shortened to end at the source's end, so source 10
                                                // s, offset 4, duration 8 gives 6. If offset plus
                                                // interval is past the end, the call fails.
                                                if (0 != this.snapshotInterval) {

                                                    if (0 >= snapshotDuration) {
                                                        snapshotDuration = (float) (snapshotSourceDuration * 1.0 / 1000);
                                                    }

                                                    if (this.snapshotOffset + this.snapshotInterval > this.snapshotSourceDuration * 1.0 / 1000) {
                                                        retVal = LSMediaTrascodingErrCode_SnapshotIntervalTooLargeError;

                                                        intervalTooLong = true;
                                                    } else {
                                                        if (this.snapshotOffset + this.snapshotDuration > this.snapshotSourceDuration * 1.0 / 1000) {
                                                            this.snapshotDuration = (float) (this.snapshotSourceDuration * 1.0 / 1000 - this.snapshotOffset);
                                                        }

                                                        // The frame rate is the reciprocal of the interval,
                                                        // so interval 2 gives 0.5 pictures per second.
                                                        frameRateValue.append(1.0 / this.snapshotInterval);

                                                        durationValue.append(this.snapshotDuration);

                                                        useFrameInterval = true;
                                                    }
                                                } else {
                                                    // With interval 0, no frame rate or duration value
                                                    // is added; only the start time and scale are set.
                                                    useFrameInterval = false;
                                                }

                                                if (!intervalTooLong) {
                                                    ret = TranscodingNative.FfmpegSnapshot(this.inputFile, this.outputFile, useFrameInterval, inputArgs.toString(),
                                                            formatArgs.toString(), overwriteArgs.toString(),
                                                            videoFilterArgs.toString(), scaleFilter.toString(), frameRateValue.toString(),
                                                            seekArgs.toString(), frameRateArgs.toString(), snapshotTimeArgs.toString(),
                                                            durationArgs.toString(), durationValue.toString(),
                                                            frameCountArgs.toString(), mjpegCodec.toString(), image2Format.toString(), this.snapshotDuration);

                                                    // Reports progress once after FfmpegSnapshot
                                                    // returns, with both values equal to the duration
                                                    // truncated to whole seconds.
                                                    if (null != pCallBack) {
                                                        Log.d(logTag, " manual FfmpegSnapshot process totalDuration = " + snapshotDuration);
                                                        pCallBack.progress((int) snapshotDuration, (int) snapshotDuration);
                                                    }

                                                    if (0 != ret) {
                                                        retVal = LSMediaTrascodingErrCode_TranscodingError;
                                                    } else {
                                                        retVal = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                }
            } finally {
                // Clearing outputFile here means a later stopVODProcess call finds no file to
                // delete.
                this.inputFile = null;
                this.outputFile = null;

                TranscodingNative.FfmpegUninitTranscoding();

                processing = false;
            }

            return retVal;
        }
    }

    /**
     * Interrupts the running job through the native side and deletes the file outputFile names.
     * Both job kinds set outputFile, so this applies to a snapshot too. With no job running it
     * does nothing, and when not verified it only logs.
     */
    @Override
    public final void stopVODProcess() {

        if (!VerifyManager.Holder.instance.verifyState) {
            lsLogUtil.instance().e(logTag, "stopVODProcess but not verify : ");
        } else {
            // processing is read without the lock; volatile makes the job thread's latest write
            // visible here.
            if (processing) {
                TranscodingNative.FfmpegTranscodingInterrupt();

                if (null != outputFile) {
                    File file = new File(outputFile);

                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
        }

    }

}
