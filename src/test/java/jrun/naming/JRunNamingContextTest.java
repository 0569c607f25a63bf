/*
 * Exercises JRunNamingContext directly: subcontexts, the "java:" prefix, duplicate binds,
 * intermediate contexts created by ContextUtil.rebind, Referenceable objects rebuilt by their
 * factory, treeToString and unbind. The second test starts the naming service and shows that
 * java:comp/env bindings are kept per thread context class loader. A binding made under one loader
 * is invisible under another, and both can hold the same name.
 */
package jrun.naming;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.naming.spi.ObjectFactory;

import org.junit.Test;

import solberel.util.ContextUtil;

import static org.junit.Assert.*;

public class JRunNamingContextTest {

    /**
     * A Referenceable whose reference carries its text and names GreetingFactory. Binding one
     * therefore stores a reference that lookup turns back into an object.
     */
    public static class Greeting implements Referenceable {
        final String text;

        public Greeting(String text) {
            this.text = text;
        }

        public Reference getReference() {
            return new Reference(Greeting.class.getName(), new StringRefAddr("text", text),
                    GreetingFactory.class.getName(), null);
        }
    }

    /**
     * Builds a new Greeting from a reference's "text" address. The "rebuilt " prefix shows that a
     * looked-up Greeting came through this factory.
     */
    public static class GreetingFactory implements ObjectFactory {
        public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable env) {
            RefAddr addr = ((Reference) obj).get("text");
            return new Greeting("rebuilt " + addr.getContent());
        }
    }

    @Test
    public void subcontextsBindingsAndReferences() throws Exception {
        Context root = new JRunNamingContext();
        Context jdbc = root.createSubcontext("jdbc");
        jdbc.bind("a", "first");
        // The "java:" prefix is accepted on a lookup from the root and reaches the binding made
        // through the subcontext.
        assertEquals("first", root.lookup("java:jdbc/a"));
        try {
            root.bind("jdbc/a", "again");
            fail();
        } catch (NameAlreadyBoundException expected) {
        }
        // Neither x nor x/y exists yet, yet the next line finds x/y as a Context.
        ContextUtil.rebind(root, "x/y/z", "deep");
        assertEquals("deep", ((Context) root.lookup("x/y")).lookup("z"));

        Greeting original = new Greeting("hello");
        root.bind("jdbc/greeting", original);
        Greeting found = (Greeting) root.lookup("jdbc/greeting");
        assertNotSame(original, found);
        assertEquals("rebuilt hello", found.text);
        // The tree listing shows the greeting indented under jdbc together with its class name.
        assertTrue(JRunNamingContext.treeToString(root).indexOf("  greeting: " + Greeting.class.getName()) >= 0);

        root.unbind("jdbc/a");
        try {
            root.lookup("jdbc/a");
            fail();
        } catch (NameNotFoundException expected) {
        }
    }

    @Test
    public void compEnvIsKeptApartPerClassLoader() throws Exception {
        // Initializes the naming service that the InitialContext calls below and
        // NamingService.serverContext rely on.
        new NamingService().init();
        ClassLoader saved = Thread.currentThread().getContextClassLoader();
        // Two loaders with no URLs of their own, delegating to the saved one. Only their identity
        // matters here.
        ClassLoader one = new URLClassLoader(new URL[0], saved);
        ClassLoader two = new URLClassLoader(new URL[0], saved);
        try {
            Thread.currentThread().setContextClassLoader(one);
            new InitialContext().bind("java:comp/env/AxisServer", "one's");
            Thread.currentThread().setContextClassLoader(two);
            try {
                new InitialContext().lookup("java:comp/env/AxisServer");
                fail();
            } catch (NameNotFoundException expected) {
            }
            // Binding the same name under the second loader succeeds, so the first loader's
            // binding did not clash.
            new InitialContext().bind("java:comp/env/AxisServer", "two's");
            Thread.currentThread().setContextClassLoader(one);
            // Even through the shared server context, java:comp/env resolves by the current
            // context class loader, so the first value comes back.
            assertEquals("one's", NamingService.serverContext.lookup("java:comp/env/AxisServer"));
        } finally {
            Thread.currentThread().setContextClassLoader(saved);
        }
    }
}
