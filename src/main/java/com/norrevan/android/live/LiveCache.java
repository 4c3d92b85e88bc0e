/*
 * Keeps the current live room's info in one static field shared across the process; each set
 * replaces it.
 */
package com.norrevan.android.live;

import com.norrevan.android.live.server.entity.RoomInfoEntity;

/**
 * 当前直播间信息
 */
public class LiveCache {
    private static RoomInfoEntity roomInfoEntity;

    public static void setRoomInfoEntity(RoomInfoEntity entity) {
        roomInfoEntity = entity;
    }
}
