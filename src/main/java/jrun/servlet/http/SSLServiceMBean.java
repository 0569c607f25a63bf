package jrun.servlet.http;

/**
 * The HTTPS listener: its port (getPort, where a transport guarantee redirects to), the service
 * itself, and the key and trust stores the start sets before it starts.
 */
public interface SSLServiceMBean extends WebServiceMBean {

	public SSL getSSL();

	public void setKeyStore(String keyStore);

	public void setKeyStorePassword(String keyStorePassword);

	public void setTrustStore(String trustStore);
}
