/*
 * Lazily builds one TLS SSLContext around LegacyTrustManager and keeps it in a static field for
 * later calls.
 */
package com.netease.verify.ssl;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class SslContextFactory {
    private static SSLContext sslContext = null;

    public static SSLContext getSslContext() {
        // When creation fails, null is returned and the field stays null, so the next call tries
        // again.
        if (sslContext == null) {
            sslContext = createSslContext();
        }
        return sslContext;
    }

    private static SSLContext createSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManager[] tm = { new LegacyTrustManager() };
            sslContext.init(null, tm, null);
            return sslContext;
        }catch (Exception e){e.printStackTrace();}
        return null;
    }
}
