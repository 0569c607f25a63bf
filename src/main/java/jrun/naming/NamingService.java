/*
 * Serves one static naming context to server code and, after init registers this class as the
 * JVM's initial context factory, to new InitialContext() too.
 */
package jrun.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import solberel.kernel.ServiceAdapter;

/**
 * The naming service: one in-memory tree that new InitialContext() reaches too.
 */
public class NamingService extends ServiceAdapter implements InitialContextFactory {

    public static Context serverContext = new JRunNamingContext();

    public void init() throws Exception {
        super.init();
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NamingService.class.getName());
    }

    public Context getInitialContext(Hashtable environment) throws NamingException {
        // Ignores the environment; every call returns that one context.
        return serverContext;
    }
}
