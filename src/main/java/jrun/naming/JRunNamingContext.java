/*
 * Keeps a tree of names in memory: each context maps single name parts to objects. Nested contexts
 * are themselves JRunNamingContext instances that share the root and the environment table. Every
 * public call first normalizes its name through toName, then either handles a one-part name in its
 * own bindings or finds the parent context and hands it the last part. At the root, the part comp
 * is not read from the bindings but picked per thread context class loader, each with its own env
 * subcontext. Stored References and Referenceables are turned into objects by NamingManager when
 * looked up.
 */
package jrun.naming;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.WeakHashMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.spi.NamingManager;

/**
 * One in-memory JNDI tree. References are resolved through their factories on lookup, and
 * "comp" is a separate context for each thread context class loader.
 */
public class JRunNamingContext implements Context {

    /**
     * Every name is parsed as a CompositeName, with '/' separating parts.
     */
    private static final NameParser parser = new NameParser() {
        public Name parse(String name) throws NamingException {
            return new CompositeName(name);
        }
    };

    private Hashtable bindings = new Hashtable();
    /**
     * One Hashtable shared by the root and every context made from it, so addToEnvironment on any
     * of them changes all.
     */
    private Hashtable environment;
    private String fullName;
    private JRunNamingContext root;
    /**
     * Only the root has this map; getBinding checks this == root before using it.
     */
    private Map compContexts;

    public JRunNamingContext() {
        this(null, "", new Hashtable());
        root = this;
        compContexts = new WeakHashMap();
    }

    private JRunNamingContext(JRunNamingContext root, String fullName, Hashtable environment) {
        this.root = root;
        this.fullName = fullName;
        this.environment = environment;
    }

    /**
     * Drops a leading java: before parsing, so java:comp/env/x becomes the parts comp, env, x.
     */
    private Name toName(String name) throws NamingException {
        if (name.startsWith("java:"))
            name = name.substring(5);
        return toName(parser.parse(name));
    }

    private Name toName(Name name) throws NamingException {
        // Works on a clone so the caller's Name is not changed; /a/b/ parses to an empty part, a,
        // b and an empty part, and is trimmed to a, b.
        Name n = (Name) name.clone();
        while (n.size() > 0 && n.get(0).length() == 0)
            n.remove(0);
        while (n.size() > 0 && n.get(n.size() - 1).length() == 0)
            n.remove(n.size() - 1);
        // Covers a Name built outside toName(String), whose first part may still carry java:.
        if (n.size() > 0 && n.get(0).startsWith("java:"))
            n = new CompositeName(n.get(0).substring(5)).addAll(n.getSuffix(1));
        return n;
    }

    private Object getBinding(String atom) {
        if (this == root && "comp".equals(atom)) {
            synchronized (compContexts) {
                ClassLoader loader = Thread.currentThread().getContextClassLoader();
                // Keyed weakly by class loader, so an entry can go once its loader is collected;
                // each new comp gets its own empty env. These comp contexts never enter bindings,
                // so the root's listings do not show comp.
                JRunNamingContext comp = (JRunNamingContext) compContexts.get(loader);
                if (comp == null) {
                    comp = new JRunNamingContext(root, "comp", environment);
                    comp.bindings.put("env", new JRunNamingContext(root, "comp/env", environment));
                    compContexts.put(loader, comp);
                }
                return comp;
            }
        }
        return bindings.get(atom);
    }

    /**
     * The context that holds the last part of the name.
     */
    private Context parentOf(Name name) throws NamingException {
        if (name.size() == 0)
            throw new InvalidNameException();
        // For a/b/c this looks up a/b from here; a one-part name's parent is this context.
        Object next = name.size() == 1 ? this : lookup(name.getPrefix(name.size() - 1));
        if (!(next instanceof Context))
            throw new NotContextException(name.getPrefix(name.size() - 1).toString());
        return (Context) next;
    }

    public Object lookup(Name name) throws NamingException {
        Name n = toName(name);
        // An empty name, such as an empty string or a lone slash, names this context itself.
        if (n.size() == 0)
            return this;
        Object obj = getBinding(n.get(0));
        if (obj == null)
            throw new NameNotFoundException(n.get(0) + " in " + (fullName.length() == 0 ? "/" : fullName));
        if (n.size() > 1) {
            if (!(obj instanceof Context))
                throw new NotContextException(n.get(0));
            // The child runs its own lookup on the rest of the name, so References are resolved
            // only at the last part.
            return ((Context) obj).lookup(n.getSuffix(1));
        }
        if (obj instanceof Reference) {
            try {
                // Any failure other than a NamingException is wrapped in one with the original as
                // root cause.
                return NamingManager.getObjectInstance(obj, n, this, environment);
            } catch (NamingException e) {
                throw e;
            } catch (Exception e) {
                NamingException ne = new NamingException(e.toString());
                ne.setRootCause(e);
                throw ne;
            }
        }
        return obj;
    }

    public Object lookup(String name) throws NamingException {
        return lookup(toName(name));
    }

    public void bind(Name name, Object obj) throws NamingException {
        bind(toName(name), obj, false);
    }

    public void bind(String name, Object obj) throws NamingException {
        bind(toName(name), obj, false);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        bind(toName(name), obj, true);
    }

    public void rebind(String name, Object obj) throws NamingException {
        bind(toName(name), obj, true);
    }

    private void bind(Name n, Object obj, boolean replace) throws NamingException {
        Context parent = parentOf(n);
        String atom = n.get(n.size() - 1);
        // A multi-part name is passed to the parent as its last part alone, where it is normalized
        // and bound again.
        if (parent != this) {
            if (replace)
                parent.rebind(atom, obj);
            else
                parent.bind(atom, obj);
            return;
        }
        // A Referenceable is stored as its Reference, so lookup gives back whatever its factory
        // builds.
        if (obj instanceof Referenceable)
            obj = ((Referenceable) obj).getReference();
        synchronized (bindings) {
            // Check and put share the lock so two binds of one name on this context cannot both
            // pass; at the root getBinding makes comp always count as bound.
            if (!replace && getBinding(atom) != null)
                throw new NameAlreadyBoundException(atom);
            bindings.put(atom, obj);
        }
    }

    public void unbind(Name name) throws NamingException {
        Name n = toName(name);
        Context parent = parentOf(n);
        // Here, removing an absent name raises nothing; the empty name fails earlier in parentOf
        // with InvalidNameException.
        if (parent != this)
            parent.unbind(n.get(n.size() - 1));
        else
            bindings.remove(n.get(0));
    }

    public void unbind(String name) throws NamingException {
        unbind(toName(name));
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        // Binding the new name first means a taken name throws before the old binding is removed.
        bind(newName, lookup(oldName));
        unbind(oldName);
    }

    public void rename(String oldName, String newName) throws NamingException {
        rename(toName(oldName), toName(newName));
    }

    public NamingEnumeration list(Name name) throws NamingException {
        return new ListEnumeration(contextOf(name), false);
    }

    public NamingEnumeration list(String name) throws NamingException {
        return list(toName(name));
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        return new ListEnumeration(contextOf(name), true);
    }

    public NamingEnumeration listBindings(String name) throws NamingException {
        return listBindings(toName(name));
    }

    private JRunNamingContext contextOf(Name name) throws NamingException {
        Object obj = lookup(name);
        // Listing needs a context of this class, since ListEnumeration reads its bindings table
        // directly.
        if (!(obj instanceof JRunNamingContext))
            throw new NotContextException(name.toString());
        return (JRunNamingContext) obj;
    }

    public void destroySubcontext(Name name) throws NamingException {
        // Removes whatever the name holds, whether or not it is a context or empty.
        unbind(name);
    }

    public void destroySubcontext(String name) throws NamingException {
        destroySubcontext(toName(name));
    }

    public Context createSubcontext(Name name) throws NamingException {
        Name n = toName(name);
        Context parent = parentOf(n);
        if (parent != this)
            return parent.createSubcontext(n.get(n.size() - 1));
        // Child names are slash paths from the root: jdbc under comp/env becomes comp/env/jdbc.
        String childName = fullName.length() == 0 ? n.get(0) : fullName + "/" + n.get(0);
        JRunNamingContext child = new JRunNamingContext(root, childName, environment);
        // Throws NameAlreadyBoundException when the part is taken, leaving the new child unused.
        bind(n, child, false);
        return child;
    }

    public Context createSubcontext(String name) throws NamingException {
        return createSubcontext(toName(name));
    }

    public Object lookupLink(Name name) throws NamingException {
        return lookup(name);
    }

    public Object lookupLink(String name) throws NamingException {
        return lookup(name);
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return parser;
    }

    public NameParser getNameParser(String name) throws NamingException {
        return parser;
    }

    public Name composeName(Name name, Name prefix) throws NamingException {
        // Prefix goes first: name x with prefix a/b gives a/b/x.
        return ((Name) prefix.clone()).addAll(name);
    }

    public String composeName(String name, String prefix) throws NamingException {
        return composeName(parser.parse(name), parser.parse(prefix)).toString();
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException {
        return environment.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException {
        return environment.remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException {
        // A shallow copy, so changing the returned table does not touch the shared environment,
        // though the values are the same objects.
        return (Hashtable) environment.clone();
    }

    public void close() throws NamingException {
    }

    public String getNameInNamespace() throws NamingException {
        return fullName;
    }

    public String toString() {
        return "JRunNamingContext[" + fullName + "]";
    }

    /**
     * The names below ctx, one a line, indented by depth.
     */
    public static String treeToString(Context ctx) {
        StringBuffer sb = new StringBuffer();
        try {
            // A NamingException is appended after whatever was already written.
            appendTree(sb, ctx, "");
        } catch (NamingException e) {
            sb.append(e.toString());
        }
        return sb.toString();
    }

    private static void appendTree(StringBuffer sb, Context ctx, String indent) throws NamingException {
        NamingEnumeration e = ctx.listBindings("");
        while (e.hasMore()) {
            Binding b = (Binding) e.next();
            sb.append(indent).append(b.getName()).append(": ").append(b.getClassName()).append('\n');
            // Each nested context adds two spaces of indent.
            if (b.getObject() instanceof Context)
                appendTree(sb, (Context) b.getObject(), indent + "  ");
        }
    }

    private static class ListEnumeration implements NamingEnumeration {

        private Iterator entries;
        private boolean withObjects;

        ListEnumeration(JRunNamingContext ctx, boolean withObjects) {
            // Copies the bindings at creation, so later binds and unbinds do not affect an
            // enumeration in progress.
            this.entries = new Hashtable(ctx.bindings).entrySet().iterator();
            this.withObjects = withObjects;
        }

        public boolean hasMore() {
            return entries.hasNext();
        }

        public boolean hasMoreElements() {
            return entries.hasNext();
        }

        public Object next() {
            return nextElement();
        }

        public Object nextElement() {
            if (!entries.hasNext())
                throw new NoSuchElementException();
            Map.Entry entry = (Map.Entry) entries.next();
            Object obj = entry.getValue();
            // A Reference reports the class it will produce rather than Reference; the object
            // itself is not resolved.
            String className = obj instanceof Reference ? ((Reference) obj).getClassName() : obj.getClass().getName();
            if (withObjects)
                return new Binding((String) entry.getKey(), className, obj);
            return new NameClassPair((String) entry.getKey(), className);
        }

        public void close() {
        }
    }
}
