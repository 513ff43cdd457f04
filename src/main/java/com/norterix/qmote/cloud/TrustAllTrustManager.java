/*
 * X509 trust manager that hands server chain checks to the platform's default X509 trust manager,
 * found once at construction, and rethrows any failure as a CertificateException. Client chains
 * pass without checks, and it reports no accepted issuers.
 */
package com.norterix.qmote.cloud;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class TrustAllTrustManager implements X509TrustManager {
    final TrustAllSocketFactory factory;
    // Platform trust manager that validates the server certificate chain
    private final X509TrustManager systemTrustManager;

    TrustAllTrustManager(TrustAllSocketFactory factory) throws NoSuchAlgorithmException, KeyStoreException {
        this.factory = factory;
        this.systemTrustManager = findSystemTrustManager();
    }

    private static X509TrustManager findSystemTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trust store.
        trustManagerFactory.init((KeyStore) null);
        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        // If the provider offers no X509 manager, this exception also aborts
        // TrustAllSocketFactory's constructor.
        throw new KeyStoreException("No X509TrustManager available");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            // Any exception from the delegate, not only CertificateException, is caught and
            // wrapped. The original is kept as the cause, so callers can still read the real
            // reason.
            systemTrustManager.checkServerTrusted(chain, authType);
        } catch (Exception e) {
            throw new CertificateException("Certificate not trusted. It has expired", e);

        }
    }
}
