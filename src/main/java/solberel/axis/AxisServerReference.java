/*
 * JNDI Reference that names AxisServerObjectFactory as its factory and keeps the live AxisServer
 * in a field, so a lookup resolves to that same instance.
 */
package solberel.axis;

import javax.naming.Reference;

import org.apache.axis.server.AxisServer;

public class AxisServerReference extends Reference{
    private AxisServer server;
    
    AxisServerReference(AxisServer server){
	super("org.apache.axis.server.AxisServer",
	      "solberel.axis.AxisServerObjectFactory", null);
	this.server = server;
    }
    
    AxisServer getServer(){
	
	return server;
    }
}
