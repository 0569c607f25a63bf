/*
 * Binds an object under a compound JNDI name by walking the name one component at a time from the
 * given context.
 */
package solberel.util;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class ContextUtil {

    /**
     * Rebinds obj under name, creating the missing intermediate subcontexts.
     */
    public static void rebind(Context ctx, String name, Object obj) throws NamingException {
        Name n = ctx.getNameParser("").parse(name);
        Context current = ctx;
        // Every component but the last is a subcontext: for a/b/c, a and b are looked up or
        // created, and c is rebound.
        for (int i = 0; i < n.size() - 1; i++) {
            try {
                current = (Context) current.lookup(n.get(i));
            } catch (NameNotFoundException e) {
                current = current.createSubcontext(n.get(i));
            }
        }
        current.rebind(n.get(n.size() - 1), obj);
    }
}
