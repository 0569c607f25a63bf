/*
 * Supplies TLS server sockets built from a JKS key store named by the javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword system properties. getDefault does the full setup on each call:
 * it loads the key store, initializes a SunX509 key manager and a TLS context, and returns that
 * context's factory, or null if any step throws. The instance methods delegate to such a factory.
 * They keep one factory in a static field for socket creation and cache the cipher suite arrays in
 * public static fields on first use, so the key store properties must be set before the first
 * call.
 */
package jrun.servlet.http;

import com.sun.net.ssl.KeyManagerFactory;
import com.sun.net.ssl.SSLContext;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLServerSocketFactory;

public class JRunSSLServerSocketFactory extends SSLServerSocketFactory {

  public static String[] defaultCipherSuites;
  public static String[] supportedCipherSuites;
  public static String type;

  /**
   * Shared by every instance; the first createServerSocket call fills it and later calls reuse it,
   * so changes to the key store properties after that point do not reach it.
   */
  private static SSLServerSocketFactory sslServerSocketFactory;

  public JRunSSLServerSocketFactory() {
  }

  public ServerSocket createServerSocket(int port)
  throws IOException {
    if (sslServerSocketFactory == null) {
      sslServerSocketFactory = (SSLServerSocketFactory) getDefault();
    }
    return sslServerSocketFactory.createServerSocket(port);
  }

  public ServerSocket createServerSocket(int port, int backlog)
  throws IOException {
    if (sslServerSocketFactory == null) {
      sslServerSocketFactory = (SSLServerSocketFactory) getDefault();
    }
    return sslServerSocketFactory.createServerSocket(port, backlog);
  }

  public ServerSocket createServerSocket(int port, int backlog,
  InetAddress ifAddress)
  throws IOException {
    if (sslServerSocketFactory == null) {
      sslServerSocketFactory = (SSLServerSocketFactory) getDefault();
    }
    return sslServerSocketFactory.createServerSocket(
      port, backlog, ifAddress);
  }

  public String[] getDefaultCipherSuites() {
    // Computed once from a freshly built factory, then returned from the static field to every
    // instance.
    if (defaultCipherSuites == null) {
      SSLServerSocketFactory sslServerSocketFactory =
      (SSLServerSocketFactory) getDefault();
      defaultCipherSuites = sslServerSocketFactory.getDefaultCipherSuites();
    }
    return defaultCipherSuites;
  }

  public static ServerSocketFactory getDefault() {
    SSLServerSocketFactory serverSocketFactory = null;
    try {
      SSLContext sslContext = SSLContext.getInstance("TLS");
      KeyManagerFactory keyManagerFactory =
        KeyManagerFactory.getInstance("SunX509");
      KeyStore keyStore = KeyStore.getInstance("JKS");
      String keyStoreFileName =
        System.getProperty("javax.net.ssl.keyStore");
      String keyStorePassword =
        System.getProperty("javax.net.ssl.keyStorePassword");
      // A missing password property makes toCharArray throw, and the catch below turns that into a
      // null result, just as it does for a missing or unreadable key store file.
      char[] passphrase = keyStorePassword.toCharArray();
      keyStore.load(new FileInputStream(keyStoreFileName), passphrase);
      keyManagerFactory.init(keyStore, passphrase);
      // Only key managers are supplied; the null trust managers and random source leave those to
      // the TLS context's own defaults.
      sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
      serverSocketFactory = sslContext.getServerSocketFactory();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return serverSocketFactory;
  }

  public String[] getSupportedCipherSuites() {
    // Cached the same way as the default suites: built once, then shared through the static field.
    if (supportedCipherSuites == null) {
      SSLServerSocketFactory sslServerSocketFactory =
      (SSLServerSocketFactory) getDefault();
      supportedCipherSuites =
        sslServerSocketFactory.getSupportedCipherSuites();
    }
    return supportedCipherSuites;
  }

  public void setType(String type) {
    JRunSSLServerSocketFactory.type = type;
  }
}
