package solberel.axis;

import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.axis.AxisFault;
import org.apache.axis.server.AxisServer;
import org.apache.axis.server.DefaultAxisServerFactory;

/**
 * Hands the Axis servlet the server that AxisService bound under comp/env/AxisServer for the web
 * application of the calling thread; without one, Axis builds its own.
 */
public class JRunServerFactory extends DefaultAxisServerFactory {

    public AxisServer getServer(Map environment) throws AxisFault {
        try {
            return (AxisServer) new InitialContext().lookup("comp/env/AxisServer");
        } catch (NamingException e) {
            return super.getServer(environment);
        }
    }
}
