/*
 * JRun J2EE module that hosts one Axis server for a web application. init sets the system
 * properties Axis reads for its server factory, compiler and jws class directory. start builds the
 * server once from server-config.wsdd under webInfPath, binds a reference to it as
 * comp/env/AxisServer, starts it and logs the deployed services. Every Axis call runs with the web
 * application's class loader set as the thread context loader through pushClassLoader and
 * popClassLoader. stop halts the server; destroy deregisters the module from the servlet engine
 * and removes the binding.
 */
package solberel.axis;

import javax.management.ObjectName;
import javax.naming.Context;
import javax.naming.InitialContext;

import jrun.j2ee.J2EEModule;
import jrun.servlet.WebApplicationService;

import solberel.util.RB;

import org.apache.axis.AxisFault;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.deployment.wsdd.WSDDDocument;
import org.apache.axis.deployment.wsdd.WSDDService;
import org.apache.axis.server.AxisServer;
import org.apache.axis.utils.Admin;
import org.apache.axis.utils.XMLUtils;
import org.w3c.dom.Document;

public class AxisService extends J2EEModule implements AxisServiceMBean {

    /**
     * Static, so every instance shares it; getFullName joins it to parentName, e.g. parent
     * "default" gives "default.AxisService".
     */
    private static String serviceLastName = "AxisService";

    private String parentName;
    /**
     * Directory that FileProvider reads server-config.wsdd from; it must be set before start runs.
     */
    private String webInfPath;

    private AxisServer axisServer = null;
    
    /**
     * Both loaders are captured on the first pushClassLoader and reused on every later push and
     * pop.
     */
    private ClassLoader startupClassLoader = null;
    private ClassLoader webappClassLoader = null;

    public AxisService(){}

    public void setParentName(String parent) {
	parentName = parent;
    }

    public static String getServiceLastName() {
	return serviceLastName;
    }

    public static String getConfigFileLastName() {
	return "server-config.wsdd";
    }

    public String getParentName() {
	return parentName;
    }

    public String getWebInfPath() {
	return webInfPath;
    }

    public void setWebInfPath(String path) {
	webInfPath = path;
    }

    private String getFullName() {
	StringBuffer b = new StringBuffer();
	b.append(parentName);
	b.append(".");
	b.append(getServiceLastName());
	return b.toString();
    }

    /**
     * The first call caches the current context loader and the parent web application's loader,
     * which requires getParentService to be a WebApplicationService; later calls only switch to
     * the cached web application loader.
     */
    private void pushClassLoader() {
	if (null==startupClassLoader) {
	    startupClassLoader = Thread.currentThread().getContextClassLoader();
	}
	if (null==webappClassLoader) {
	    WebApplicationService webappService = (WebApplicationService) getParentService();
	    webappClassLoader = webappService.getClassLoader();
	}
	Thread.currentThread().setContextClassLoader(webappClassLoader);
    }

    /**
     * Restores the loader cached on the first push rather than whatever was set just before the
     * latest push, so nested pushes all unwind to that one loader.
     */
    private void popClassLoader() {
	Thread.currentThread().setContextClassLoader(startupClassLoader);
    }
    
    /**
     * Status moves 1 here, 2 then 3 in start, 4 then 5 in stop, and 0 in destroy; the properties
     * are set here so they are in place before start creates the AxisServer.
     */
    public void init() throws Exception {
	updateStatus(1);
	
	super.init();
	setBindToJNDI(false);
	System.setProperty("axis.ServerFactory",
			   "solberel.axis.JRunServerFactory");
	System.setProperty("axis.Compiler",
		"solberel.compiler.AxisCompiler");
	System.setProperty("axis.jws.servletClassDir",
			   "WEB-INF/jwsClasses");
    }

    public void start() throws Exception {
	updateStatus(2);
	super.start();

	//setup logging bridge to JRun
	Logging.setup();
	
	// The finally block restores the startup loader even if creating, binding or starting the
	// server throws.
	pushClassLoader();
	try {
	    // The server is built only on the first start, so a start after stop reuses the same
	    // instance and JNDI binding.
	    if (null==axisServer) {
		FileProvider _provider = new FileProvider(webInfPath,
							  getConfigFileLastName());
		// Configuration comes only from webInfPath; the classpath is not searched for the file.
		_provider.setSearchClasspath(false);
		axisServer = new AxisServer(_provider);

		if (null == axisServer) {
		    throw new IllegalArgumentException(RB.getString(this,"AxisService.NullAxisService", getFullName()));
		}

		//publish server object
		AxisServerReference _axisServerRef = new AxisServerReference(axisServer);
		// Binding under comp/env lets code in the web application look up "AxisServer" and receive
		// the server through AxisServerObjectFactory.
		Context _ic = (Context) (new InitialContext()).lookup("comp/env");
		_ic.bind("AxisServer", _axisServerRef);
	    }

	    axisServer.start();
	    listServices();
	} finally {
	    popClassLoader();
	}
	// Status 3 is reached only when every step above succeeded.
	updateStatus(3);
    }
    
    public void stop() throws Exception {
	updateStatus(4);
	super.stop();
	pushClassLoader();
	axisServer.stop();
	popClassLoader();
	updateStatus(5);  
    }

    public void destroy()
	throws Exception {

	// Deregisters this module from the servlet engine MBean named after parentName before dropping
	// the JNDI entry.
	ObjectName on = new ObjectName("ServletEngineService:service=" + parentName);

	Object params[] = { this };

	String sig[] = { "solberel.kernel.ServiceMBean" };

	invokeMethod(on, "removeService", params, sig);
	pushClassLoader();
	InitialContext c = new InitialContext();
	// Removes the same entry that start bound through the comp/env subcontext.
	c.unbind("comp/env/AxisServer");
	popClassLoader();

	//destroy bindings
	axisServer = null;

	updateStatus(0);
    }

    /**
     * Only logs; the server is neither stopped nor started.
     */
    public void restart() {
	getLogger().logDebug(RB.getString(this,"AxisService.Restart", getFullName()));
    }

    /**
     * Reads the deployed configuration as a DOM and parses it into a WSDD deployment, then logs
     * the local part of each service's QName; an empty deployment logs a single no-entries line
     * instead.
     */
    private void listServices() throws Exception {
	getLogger().logInfo(RB.getString(this,"AxisService.ListServicesHeader", getParentName()));
	pushClassLoader();
	Document _doc = Admin.listConfig(axisServer);
	WSDDDocument wsddDoc = new WSDDDocument(_doc);
	WSDDService[] _serviceList = wsddDoc.getDeployment().getServices();
	if ( 0 == _serviceList.length){
	    getLogger().logInfo(RB.getString(this, "AxisService.ListServiceNoEntries"));
	}
	for(int i = 0; i < _serviceList.length;i++){
	    getLogger().logInfo(RB.getString(this, "AxisService.ListServiceEntry", _serviceList[i].getQName().getLocalPart()));
	}
	popClassLoader();
    }

    /**
     * Returns the whole deployed configuration serialized as an XML string, read under the web
     * application loader.
     */
    public String listConfiguration() throws AxisFault {
	getLogger().logDebug(RB.getString(this,"AxisService.ListConfiguration", getFullName()));
	pushClassLoader();
	Document _doc = Admin.listConfig(axisServer);
	String config = XMLUtils.DocumentToString(_doc);
	popClassLoader();
	return config;
    }

    /**
     * Only logs the request; the service's state is not changed, and the same holds for
     * stopWebService.
     */
    public void startWebService(String serviceName){
	getLogger().logDebug(RB.getString(this,"AxisService.StartWebService", serviceName, getFullName()));
    }

    public void stopWebService(String serviceName){
	getLogger().logDebug(RB.getString(this,"AxisService.StopWebService", serviceName, getFullName()));
    }

}
