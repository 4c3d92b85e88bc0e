package com.norrevan.android.http.base;

/**
 * Called on the main thread with the reason and code when a request fails or the server refuses it.
 */
public interface SPFailuredListener {

    /**
     * In SPHomeRequest, errorCode is -1 for a network failure, -2 for an unreadable answer, and
     * otherwise the server's status.
     */
    void onRespone(String msg, int errorCode);
}
