package jrun.jms.wrapper;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;

/**
 * JMSProviderContext - a context that delegates all JNDI operations to an underlying context.
 *
 */
public class JMSProviderContext implements Context, Referenceable {
    
    /**
     * Every Context call goes here; it must be set before any method except getReference is used,
     * or that call throws NullPointerException.
     */
    protected Context m_delegate = null;
    /**
     * Only this value, not the delegate, is written into the reference built by getReference.
     */
    protected String m_providerURL = "";
    
    public JMSProviderContext() {
    }
    
    /**
     * JMSProviderContext constructor.
     *  @param providerURL
     */
    public JMSProviderContext(String providerURL) {
        m_providerURL = providerURL;
    }
    
    /**
     * getReference
     *  @return Reference
     *  */
    public Reference getReference() {
        Reference _currRef = null;
        
        // The class name comes from getClass(), so a subclass records its own name. The factory
        // must find the URL under the "providerUrl" address type. A null factory location means
        // the factory class is loaded from the local classpath.
        _currRef = new Reference(this.getClass().getName(),
        new StringRefAddr("providerUrl", m_providerURL), JmsContextProviderFactory.class.getName(), null);
        
        return _currRef;
    }
    
    /**
     *
     *  @param propName java.lang.String
     *  @param propVal java.lang.Object
     *  @exception NamingException The exception description.
     */
    public Object addToEnvironment(java.lang.String propName, java.lang.Object propVal) throws javax.naming.NamingException {
        
        // Environment changes go straight to the delegate and return its previous value; this
        // wrapper keeps no environment of its own.
        return m_delegate.addToEnvironment(propName, propVal);
    }
    
    /**
     *
     *  @param name javax.naming.Name
     *  @param obj java.lang.Object
     *  @exception NamingException The exception description.
     */
    public void bind(javax.naming.Name name, java.lang.Object obj) throws javax.naming.NamingException {
        
        // Binding rules, such as rejecting a name that is already bound, are entirely the
        // delegate's.
        m_delegate.bind(name, obj);
    }
    
    /**
     *
     *  @param name java.lang.String
     *  @param obj java.lang.Object
     *  @exception NamingException The exception description.
     */
    public void bind(java.lang.String name, java.lang.Object obj) throws javax.naming.NamingException {
        
        m_delegate.bind(name, obj);
    }
    
    /**
     *
     *  @exception NamingException The exception description.
     */
    public void close() throws javax.naming.NamingException {
        
        // This closes the delegate itself, so any later call through this wrapper reaches a closed
        // context.
        m_delegate.close();
    }
    
    /**
     *
     *  @param name javax.naming.Name
     *  @param prefix javax.naming.Name
     *  @return Name
     *  @exception NamingException The exception description.
     */
    public Name composeName(Name name, Name prefix) throws javax.naming.NamingException {
        
        // Composition follows the delegate's name syntax; nothing here changes it.
        return m_delegate.composeName(name, prefix);
    }
    
    /**
     *
     *  @param name java.lang.String
     *  @param prefix java.lang.String
     *  @return String
     *  @exception NamingException The exception description.
     */
    public String composeName(java.lang.String name, java.lang.String prefix) throws javax.naming.NamingException {
        
        return m_delegate.composeName(name, prefix);
    }
    
    /**
     *
     *  @param name javax.naming.Name
     *  @return Context
     *  @exception NamingException The exception description.
     */
    public Context createSubcontext(Name name) throws javax.naming.NamingException {
        // The delegate's subcontext is returned unwrapped, so operations on it bypass this class.
        return m_delegate.createSubcontext(name);
    }
    
    /**
     *
     *  @param name java.lang.String
     *  @return Context
     *  @exception NamingException The exception description.
     */
    public Context createSubcontext(String name) throws javax.naming.NamingException {
        return m_delegate.createSubcontext(name);
    }
    
    /**
     *
     *  @param name javax.naming.Name
     *  @exception NamingException The exception description.
     */
    public void destroySubcontext(javax.naming.Name name) throws javax.naming.NamingException {
        m_delegate.destroySubcontext(name);
    }
    
    /**
     *
     *  @param name java.lang.String
     *  @exception NamingException The exception description.
     */
    public void destroySubcontext(String name) throws javax.naming.NamingException {
        
        m_delegate.destroySubcontext(name);
    }
    
    /**
     *  @return Hashtable
     *  @exception NamingException The exception description.
     */
    public Hashtable getEnvironment() throws javax.naming.NamingException {
        
        // This reports the delegate's environment; the provider URL held here is not added to it.
        return m_delegate.getEnvironment();
    }
    
    /**
     *  @return String
     *  @exception NamingException The exception description.
     */
    public String getNameInNamespace() throws javax.naming.NamingException {
        // The name is reported relative to the delegate's namespace.
        return m_delegate.getNameInNamespace();
    }
    
    /**
     *
     *  @param name javax.naming.Name
     *  @return NameParser
     *  @exception NamingException The exception description.
     */
    public NameParser getNameParser(Name name) throws javax.naming.NamingException {
        
        return m_delegate.getNameParser(name);
    }
    
    /**
     *
     *  @param name java.lang.String
     *  @return NameParser
     *  @exception NamingException The exception description.
     */
    public javax.naming.NameParser getNameParser(java.lang.String name)
    throws javax.naming.NamingException {
        
        return m_delegate.getNameParser(name);
    }
    
    /**
     *
     *  @param name javax.naming.Name
     *  @return NamingEnumeration
     *  @exception NamingException The exception description.
     */
    public NamingEnumeration list(Name name) throws javax.naming.NamingException {
        
        // Enumerations come straight from the delegate, and their entries are not wrapped.
        return m_delegate.list(name);
    }
    
    /**
     *
     *  @param name java.lang.String
     *  @return NamingEnumeration
     *  @exception NamingException The exception description.
     */
    public NamingEnumeration list(String name) throws javax.naming.NamingException {
        
        return m_delegate.list(name);
    }
    
    /**
     *
     *  @param name javax.naming.Name
     *  @return NamingEnumeration
     *  @exception NamingException The exception description.
     */
    public NamingEnumeration listBindings(Name name)
    throws javax.naming.NamingException {
        
        // Bound objects in the enumeration are the delegate's, not wrapped by this class.
        return m_delegate.listBindings(name);
    }
    
    /**
     *
     *  @param name java.lang.String
     *  @return NamingEnumeration
     *  @exception NamingException The exception description.
     */
    public NamingEnumeration listBindings(String name)
    throws javax.naming.NamingException {
        
        return m_delegate.listBindings(name);
    }
    
    /**
     *
     *  @param name javax.naming.Name
     *  @return Object
     *  @exception NamingException The exception description.
     */
    public Object lookup(Name name) throws javax.naming.NamingException {
        
        // Results are returned as the delegate produced them, and a NamingException from the
        // delegate propagates unchanged.
        return m_delegate.lookup(name);
    }
    
    /**
     *
     *  @param name java.lang.String
     *  @return Object
     *  @exception NamingException The exception description.
     */
    public Object lookup(String name) throws javax.naming.NamingException {
        
        return m_delegate.lookup(name);
    }
    
    /**
     *
     *  @param name javax.naming.Name
     *  @return Object
     *  @exception NamingException The exception description.
     */
    public Object lookupLink(Name name) throws javax.naming.NamingException {
        
        // Link handling is the delegate's; a link is not followed or resolved here.
        return m_delegate.lookupLink(name);
    }
    
    /**
     *
     *  @param name java.lang.String
     *  @return Object
     *  @exception NamingException The exception description.
     */
    public Object lookupLink(String name) throws javax.naming.NamingException {
        return m_delegate.lookupLink(name);
        
    }
    
    /**
     *
     *  @param name javax.naming.Name
     *  @param obj java.lang.Object
     *  @exception NamingException The exception description.
     */
    public void rebind(javax.naming.Name name, java.lang.Object obj)
    throws javax.naming.NamingException {
        
        // Unlike bind, this replaces any existing binding in the delegate.
        m_delegate.rebind(name, obj);
    }
    
    /**
     *
     *  @param name java.lang.String
     *  @param obj java.lang.Object
     *  @exception NamingException The exception description.
     */
    public void rebind(java.lang.String name, java.lang.Object obj)
    throws javax.naming.NamingException {
        
        m_delegate.rebind(name, obj);
    }
    
    /**
     *
     *  @param propName java.lang.String
     *  @return Object
     *  @exception NamingException The exception description.
     */
    public Object removeFromEnvironment(String propName)
    throws javax.naming.NamingException {
        
        // This returns whatever the delegate held for the property; absent properties follow the
        // delegate's behaviour.
        return m_delegate.removeFromEnvironment(propName);
    }
    
    /**
     *
     *  @param oldName javax.naming.Name
     *  @param newName javax.naming.Name
     *  @exception NamingException The exception description.
     */
    public void rename(Name oldName, Name newName)
    throws javax.naming.NamingException {
        
        // Both names are resolved by the delegate, with no translation between this wrapper and
        // its namespace.
        m_delegate.rename(oldName, newName);
    }
    
    /**
     *
     *  @param oldName java.lang.String
     *  @param newName java.lang.String
     *  @exception NamingException The exception description.
     */
    public void rename(String oldName, String newName)
    throws javax.naming.NamingException {
        
        m_delegate.rename(oldName, newName);
    }
    
    /**
     *
     *  @param name javax.naming.Name
     *  @exception NamingException The exception description.
     */
    public void unbind(javax.naming.Name name) throws javax.naming.NamingException {
        
        m_delegate.unbind(name);
    }
    
    /**
     *
     *  @param name java.lang.String
     *  @exception NamingException The exception description.
     */
    public void unbind(java.lang.String name) throws javax.naming.NamingException {
        
        m_delegate.unbind(name);
    }
}
