/*
 * Stand-in for com.sun.net.ssl.SSLContext, a JDK class that JDK 17 no longer has: it hands each call
 * on to javax.net.ssl.SSLContext.
 */
package com.sun.net.ssl;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;

public class SSLContext {

    private javax.net.ssl.SSLContext context;

    private SSLContext(javax.net.ssl.SSLContext context) {
        this.context = context;
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        return new SSLContext(javax.net.ssl.SSLContext.getInstance(protocol));
    }

    /**
     * Takes javax.net.ssl managers; the JDK's com.sun.net.ssl class took its own KeyManager and
     * TrustManager types.
     */
    public void init(KeyManager[] keyManagers, TrustManager[] trustManagers, SecureRandom random)
            throws KeyManagementException {
        context.init(keyManagers, trustManagers, random);
    }

    public SSLServerSocketFactory getServerSocketFactory() {
        return context.getServerSocketFactory();
    }
}
