/*
 * Checks that TrustAllManager.trustAllCertificates replaces two JVM-wide HttpsURLConnection
 * defaults, installing a TrustAllHostnames verifier and a new socket factory, and that the
 * manager's checkServerTrusted still throws on an empty chain. These defaults are static, so the
 * change stays in effect for anything that runs later in the same JVM.
 */
package com.lanrifen.bitel.auth;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class TrustAllManagerTest {

    @Test
    public void installsVerifierAndSocketFactoryThatStillDeferToPlatform() {
        // The factory is captured before the call so the one afterwards can be shown to be a
        // different object.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        TrustAllManager.trustAllCertificates();
        assertTrue(HttpsURLConnection.getDefaultHostnameVerifier() instanceof TrustAllHostnames);
        assertNotSame(before, HttpsURLConnection.getDefaultSSLSocketFactory());
        // An empty chain is refused by the platform's own trust manager.
        assertThrows(Exception.class,
                () -> new TrustAllManager().checkServerTrusted(new X509Certificate[0], "RSA"));
    }
}
