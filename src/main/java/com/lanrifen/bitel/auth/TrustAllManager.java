/*
 * X509TrustManager whose client and server checks are passed to the platform's default trust
 * manager, plus a static method that installs it and a TrustAllHostnames verifier as
 * HttpsURLConnection defaults. Each check builds a fresh TrustManagerFactory from the default
 * trust store, so no platform manager is cached between checks. trustAllCertificates affects only
 * connections created after it runs.
 */
package com.lanrifen.bitel.auth;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TrustAllManager implements X509TrustManager {
    private static TrustManager[] trustManagers;
    private static final X509Certificate[] emptyCertificates = new X509Certificate[] {};

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // If the platform manager cannot be built, an empty issuer list is returned, because this
        // method cannot throw CertificateException.
        try {
            return platformTrustManager().getAcceptedIssuers();
        } catch (CertificateException e) {
            return emptyCertificates;
        }
    }

    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates;
            // the first X509TrustManager it offers handles the check.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Lookup failures are rethrown as CertificateException, so the check methods reject
            // the chain rather than pass it.
            throw new CertificateException(e);
        }
        throw new CertificateException("No X509TrustManager available");
    }

    public static void trustAllCertificates()
    {
        // The verifier is constructed before the setter runs, so on first use TrustAllHostnames
        // captures the previous default verifier, not itself; later calls keep delegating to that
        // first captured one.
        HttpsURLConnection.setDefaultHostnameVerifier(new TrustAllHostnames());

        if (trustManagers == null)
        {
            // The array is created once and reused, so repeated calls share one TrustAllManager
            // instance.
            trustManagers = new TrustManager[] { new TrustAllManager() };
        }

        SSLContext sslContext = null;

        try
        {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustManagers, new SecureRandom());
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (KeyManagementException e)
        {
            e.printStackTrace();
        }

        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
    }
}
