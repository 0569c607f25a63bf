/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, the JDK's own JSSE provider ("SunJSSE"), a class
 * that JDK 17 no longer has under this name. JDK 17 installs SunJSSE itself, so adding this provider
 * (same name, no services of its own) changes nothing.
 */
package com.sun.net.ssl.internal.ssl;

public class Provider extends java.security.Provider {

    public Provider() {
        super("SunJSSE", "17", "Stand-in for the JDK's own JSSE provider");
    }
}
