/*
 * Tests the kernel's start and shutdown cycle and the security manager it binds in naming.
 * Starting the default server registers service MBeans and binds JRunSecurityManager in the server
 * context, where the java: namespace sees the same object. Shutdown unregisters the MBeans. The
 * security manager authenticates against the users file and checks roles.
 */
package solberel.kernel;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.HashSet;

import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.security.auth.login.LoginException;

import jrun.naming.NamingService;
import jrun.security.JRunSecurityManager;
import jrun.security.SimplePrincipal;

import org.junit.Test;

import static org.junit.Assert.*;

public class JRunTest {

    @Test
    public void startsServicesAndStopsThem() throws Exception {
        JRun.start(new File("servers/default"));
        assertEquals("default", JRun.getServerName());
        ObjectName naming = new ObjectName(":service=NamingService");
        // The NamingService MBean must be registered and report status 3 after start.
        assertEquals(new Integer(3), ManagementFactory.getPlatformMBeanServer().getAttribute(naming, "Status"));
        // The server context and the java: namespace must hand back the same object.
        assertSame(NamingService.serverContext.lookup("JRunSecurityManager"),
                new InitialContext().lookup("java:JRunSecurityManager"));

        JRun.shutdown();
        assertFalse(ManagementFactory.getPlatformMBeanServer().isRegistered(naming));
        // Restarted so the server is running again for the next test.
        JRun.start(new File("servers/default"));
    }

    @Test
    public void securityManagerAuthenticatesUsersOfTheUsersFile() throws Exception {
        JRun.start(new File("servers/default"));
        JRunSecurityManager sm = (JRunSecurityManager) NamingService.serverContext.lookup("JRunSecurityManager");

        // A principal object and a plain user name are both accepted. The context from a
        // successful login is closed right away.
        Object context = sm.authenticateSecurityContext(new SimplePrincipal("guest"), "guest");
        assertNotNull(context);
        sm.closeSecurityContext(context);
        try {
            sm.authenticateSecurityContext("guest", "admin");
            fail("wrong password");
        } catch (LoginException expected) {
        }
        try {
            sm.authenticateSecurityContext("nobody", "guest");
            fail("unknown user");
        } catch (LoginException expected) {
        }

        // True when the principal holds any one of the listed roles: guest has "user" but not
        // "admin". Roles can be passed as a List or a Set. An unknown user is in no role.
        assertTrue(sm.isPrincipalInRole(new SimplePrincipal("guest"), Arrays.asList(new String[] { "admin", "user" }), null));
        assertFalse(sm.isPrincipalInRole(new SimplePrincipal("guest"), new HashSet(Arrays.asList(new String[] { "admin" })), null));
        assertFalse(sm.isPrincipalInRole(new SimplePrincipal("nobody"), Arrays.asList(new String[] { "user" }), null));
    }
}
