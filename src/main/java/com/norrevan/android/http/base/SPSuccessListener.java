package com.norrevan.android.http.base;

/**
 * Called on the main thread with the server's message and the parsed result of a request.
 */
public interface SPSuccessListener {

    /**
     * In SPHomeRequest, response is a JSONObject or an ArrayList of SPProduct, depending on the
     * request.
     */
    void onRespone(String msg, Object response);
}
