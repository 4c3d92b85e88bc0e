package com.norrevan.android.live.server.entity;

/**
 * A live room as the live-room server describes it. status: 0 idle, 1 live, 2 banned, 3 live and
 * recording.
 */
public class RoomInfoEntity {
    /**
     * Gson fills these fields by name from "ret". An absent field stays 0 or null.
     */
    private long roomid;
    private String pushUrl;
    private String rtmpPullUrl;
    private int status;

    public long getRoomid() {
        return roomid;
    }

    public String getPushUrl() {
        return pushUrl;
    }

    public String getRtmpPullUrl() {
        return rtmpPullUrl;
    }

    public int getStatus() {
        return status;
    }
}
