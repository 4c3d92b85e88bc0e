/*
 * Checks server certificate chains for TLS by delegating to the platform's default X509 trust
 * manager, taken from a TrustManagerFactory. On SDK 15 and below it first changes each
 * certificate's critical-extension set before handing the chain to the delegate. Client checks do
 * nothing, and accepted issuers come from the delegate.
 */
package com.netease.verify.ssl;

import android.os.Build;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class LegacyTrustManager implements X509TrustManager {
    private X509TrustManager delegate = null;

    public LegacyTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the system's default trust store.
        factory.init((KeyStore) null);
        TrustManager[] trustManagers = factory.getTrustManagers();
        if (trustManagers.length == 0) {
            throw new NoSuchAlgorithmException("no trust manager found");
        }
        // Only the first manager is used, and the cast throws ClassCastException if it is not an
        // X509TrustManager.
        this.delegate = (X509TrustManager) trustManagers[0];
    }

    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    }

    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // On old platforms, drop the critical key-usage extension (2.5.29.15) before validation
        if (Build.VERSION.SDK_INT <= 15) {
            for (X509Certificate certificate : chain) {
                certificate.getCriticalExtensionOIDs().remove("2.5.29.15");
            }
        }
        this.delegate.checkServerTrusted(chain, authType);
    }

    public final X509Certificate[] getAcceptedIssuers() {
        return this.delegate.getAcceptedIssuers();
    }
}
