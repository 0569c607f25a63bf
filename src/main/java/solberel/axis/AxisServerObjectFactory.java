/*
 * JNDI object factory that turns an AxisServerReference returned by a lookup into the AxisServer
 * it carries. Any other object prints a stack trace and yields null.
 */
package solberel.axis;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.spi.ObjectFactory;

public class AxisServerObjectFactory implements ObjectFactory {
    public Object 	getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
	Object          result = null;
	try{
	    AxisServerReference _axisServerRef = (AxisServerReference)obj;
	    result = _axisServerRef.getServer();
	}catch(Exception e){
	    e.printStackTrace();
	}
	return result;
    }
}
