/*
 * Binds a JMSProviderContext into the started server's naming service and looks it up again. The
 * result must be a new JMSProviderContext rebuilt from its reference, still carrying the provider
 * URL and able to resolve JRunSecurityManager.
 */
package jrun.jms.wrapper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.naming.Context;
import javax.naming.InitialContext;

import jrun.security.JRunSecurityManager;

import org.junit.Test;

import solberel.kernel.JRun;

public class JmsContextProviderFactoryTest {

    @Test
    public void boundProviderContextComesBackThroughItsFactory() throws Exception {
        JRun.start(new File("servers/default"));
        JMSProviderContext bound = new JMSProviderContext("localhost:8910");
        Context ic = new InitialContext();
        ic.rebind("JMSProviderContext", bound);

        Object found = ic.lookup("JMSProviderContext");
        assertTrue(found instanceof JMSProviderContext);
        // A different instance shows that the binding was stored as a reference and rebuilt by its
        // factory on lookup.
        assertNotSame(bound, found);
        Context provider = (Context) found;
        assertTrue(provider.lookup("JRunSecurityManager") instanceof JRunSecurityManager);
        assertEquals("localhost:8910", ((JMSProviderContext) found).getReference().get("providerUrl").getContent());
        // The name is unbound so it does not stay in the server's naming tree for later code in
        // the same process.
        ic.unbind("JMSProviderContext");
    }
}
