/*
 * Stand-in for com.sun.net.ssl.KeyManagerFactory, a JDK class that JDK 17 no longer has: it hands
 * each call on to javax.net.ssl.KeyManagerFactory.
 */
package com.sun.net.ssl;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;

public class KeyManagerFactory {

    private javax.net.ssl.KeyManagerFactory factory;

    private KeyManagerFactory(javax.net.ssl.KeyManagerFactory factory) {
        this.factory = factory;
    }

    public static KeyManagerFactory getInstance(String algorithm) throws NoSuchAlgorithmException {
        return new KeyManagerFactory(javax.net.ssl.KeyManagerFactory.getInstance(algorithm));
    }

    public void init(KeyStore keyStore, char[] password)
            throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        factory.init(keyStore, password);
    }

    /**
     * Gives javax.net.ssl key managers; the JDK's com.sun.net.ssl class gave its own
     * com.sun.net.ssl.KeyManager type.
     */
    public KeyManager[] getKeyManagers() {
        return factory.getKeyManagers();
    }
}
