package com.norrevan.android;

/**
 * Each permission name starts with the application id com.norrevan.android.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.norrevan.android.permission.C2D_MESSAGE";
        public static final String MESSAGE = "com.norrevan.android.push.permission.MESSAGE";
        public static final String MIPUSH_RECEIVE = "com.norrevan.android.permission.MIPUSH_RECEIVE";
    }
}
