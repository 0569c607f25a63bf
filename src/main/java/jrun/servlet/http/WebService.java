package jrun.servlet.http;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import javax.net.ServerSocketFactory;

import jrun.servlet.ServletEngineService;
import jrun.servlet.WebApplicationService;

import solberel.kernel.JRun;
import solberel.kernel.ServiceAdapter;
import solberel.scheduler.WorkerThread;
import solberel.util.RB;

/**
 * The HTTP listener. Its worker threads each accept a connection (createRunnable), read its
 * requests one after the other (swapRunnable, null when the connection ended), have the servlet
 * engine run each and close the connection (destroyRunnable) when it fails. The settings are read
 * under the service's metrics prefix ("web"): web.host, web.port, web.threads, web.timeout
 * (milliseconds a connection may wait for its next request), web.keepalive.
 */
public class WebService extends ServiceAdapter implements WebServiceMBean, Runnable {

	/** Virtual path prefixes and the real directories they stand for (one per web application). */
	Vector vpaths = new Vector();
	Vector rpaths = new Vector();

	private final long[] metrics = new long[2];
	private ServerSocket serverSocket;
	private final Vector threads = new Vector();
	private String host;
	private int port = 8100;
	private int threadCount;
	private int timeout;
	private boolean keepAlive;

	public void init() throws Exception {
		super.init();
		String prefix = getMetricsPrefix() + ".";
		host = JRun.getProperty(prefix + "host", "127.0.0.1");
		port = Integer.parseInt(JRun.getProperty(prefix + "port", String.valueOf(port)));
		threadCount = Integer.parseInt(JRun.getProperty(prefix + "threads", "10"));
		timeout = Integer.parseInt(JRun.getProperty(prefix + "timeout", "15000"));
		keepAlive = Boolean.valueOf(JRun.getProperty(prefix + "keepalive", "true")).booleanValue();
		WebApplicationService[] apps = ServletEngineService.getWebApplications();
		for (int i = 0; i < apps.length; i++) {
			vpaths.add(apps[i].getContextPath() + "/");
			rpaths.add(apps[i].getRealPath("/") + File.separator);
		}
	}

	public void start() throws Exception {
		updateStatus(2);
		serverSocket = createServerSocket(port, 50, InetAddress.getByName(host));
		for (int i = 0; i < threadCount; i++) {
			WorkerThread thread = new WorkerThread(this, getMetricsPrefix() + "-" + i);
			thread.setDaemon(true);
			threads.add(thread);
			thread.start();
		}
		getLogger().logInfo(RB.getString(WebService.class, "WebService.listening", getServiceName(), host, String.valueOf(getPort())));
		updateStatus(3);
	}

	public void stop() throws Exception {
		updateStatus(4);
		serverSocket.close();
		for (int i = 0; i < threads.size(); i++)
			((Thread) threads.get(i)).interrupt();
		for (int i = 0; i < threads.size(); i++)
			((Thread) threads.get(i)).join(3000);
		threads.clear();
		getLogger().logInfo(RB.getString(WebService.class, "WebService.metrics", getMetricsPrefix(),
				String.valueOf(metrics[getInputMetricIndex()]), String.valueOf(metrics[getOutputMetricIndex()])));
		updateStatus(5);
	}

	/**
	 * The listening socket; a listener of another kind gives its own.
	 */
	protected ServerSocket createServerSocket(int port, int backlog, InetAddress address) throws IOException {
		return ServerSocketFactory.getDefault().createServerSocket(port, backlog, address);
	}

	/**
	 * The next connection; InterruptedException once the service stops.
	 */
	protected Socket accept() throws IOException, InterruptedException {
		try {
			return serverSocket.accept();
		} catch (IOException e) {
			if (status != 3)
				throw new InterruptedException();
			throw e;
		}
	}

	protected WebEndpoint createEndpoint(WebService webService, Socket socket, int timeout) throws IOException {
		WebEndpoint endpoint = new WebEndpoint(webService, timeout);
		endpoint.setSocket(socket);
		return endpoint;
	}

	/**
	 * Accepts a connection; the worker thread keeps its endpoint for the next one.
	 */
	public Runnable createRunnable() throws InterruptedException {
		WorkerThread thread = (WorkerThread) Thread.currentThread();
		try {
			Socket socket = accept();
			WebEndpoint endpoint = (WebEndpoint) thread.getServletRequest();
			if (endpoint != null) {
				endpoint.setSocket(socket);
			} else {
				endpoint = createEndpoint(this, socket, timeout);
				thread.setServletRequest(endpoint);
			}
			return endpoint;
		} catch (IOException e) {
			if (status != 3 || e instanceof InterruptedIOException)
				throw new InterruptedException();
			getLogger().logError(e.getMessage(), e);
			return null;
		}
	}

	public Runnable swapRunnable(Runnable runnable) throws InterruptedException {
		WebEndpoint endpoint = (WebEndpoint) runnable;
		if (endpoint.getSocket() == null)
			return null;
		endpoint.setKeepalive(keepAlive);
		try {
			endpoint.readRequest();
			return endpoint;
		} catch (IOException e) {
			if (getLogger().isDebugEnabled())
				getLogger().logDebug(String.valueOf(e.getMessage()), e);
			destroyRunnable(endpoint, 3);
			if (status != 3)
				throw new InterruptedException();
			return null;
		}
	}

	public void destroyRunnable(Runnable runnable, int reason) {
		WebEndpoint endpoint = (WebEndpoint) runnable;
		endpoint.setKeepalive(false);
		try {
			endpoint.close();
		} catch (IOException e) {
		}
	}

	/**
	 * A worker thread: serves connections until the service stops. A read that timed out (the
	 * SSL service throws InterruptedException for it) closes its connection.
	 */
	public void run() {
		while (status == 2 || status == 3) {
			Runnable runnable = null;
			try {
				runnable = createRunnable();
				while (runnable != null && (runnable = swapRunnable(runnable)) != null) {
					WebEndpoint endpoint = (WebEndpoint) runnable;
					try {
						WebOutputStream out = (WebOutputStream) endpoint.getOutputStream();
						out.closed = false;
						ServletEngineService.service(endpoint);
						out.close();
						endpoint.close();
					} catch (Exception e) {
						if (!(e instanceof IOException))
							getLogger().logError(e);
						destroyRunnable(endpoint, 3);
					}
				}
			} catch (InterruptedException e) {
				if (runnable != null)
					destroyRunnable(runnable, 3);
			}
		}
	}

	public int getPort() {
		return serverSocket != null ? serverSocket.getLocalPort() : port;
	}

	public int getTimeoutMs() {
		return timeout;
	}

	public long[] getMetrics() {
		return metrics;
	}

	public int getInputMetricIndex() {
		return 0;
	}

	public int getOutputMetricIndex() {
		return 1;
	}

	public String getServiceName() {
		return "Web Service";
	}

	public String getMetricsPrefix() {
		return "web";
	}
}
