/*
 * Plain holder with public int fields and no logic; whoever sends MSG_GET_STATICS_INFO fills a
 * fresh instance and readers take the fields as they are.
 */
package com.netease.LSMediaRecord;

/**
 * One statistics sample, delivered with MSG_GET_STATICS_INFO.
 */
public class Statistics {
    public int videoEncodeFrameRate;
    public int videoEncodeBitRate;
    public int videoEncodeWidth;
    public int videoEncodeHeight;
    public int videoSetFrameRate;
    public int videoSetBitRate;
    public int videoSetWidth;
    public int videoSetHeight;
    public int audioEncodeBitRate;
    public int videoRealSendBitRate;
    public int audioRealSendBitRate;
    public int totalRealSendBitRate;
    public int videoPreProcessTime;
    public int videoEncodeTime;
    public int videoMuxAndSendTime;
    public int audioPreProcessTime;
    public int audioEncodeTime;
    public int audioMuxAndSendTime;
    public int writeFrameTime;
    public int UidTxBytes;
    public int UidRxBytes;
    public int TotalTxBytes;
    public int percent;
}
