package jrun.jms.wrapper;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
 * JmsContextProviderFactory - rebuilds a JMSProviderContext from the Reference made by its
 * getReference(), with an InitialContext for the reference's provider URL as its delegate.
 */
public class JmsContextProviderFactory implements ObjectFactory {

    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable environment) throws Exception {
        if (!(obj instanceof Reference))
            return null;
        RefAddr _addr = ((Reference) obj).get("providerUrl");
        if (_addr == null)
            return null;
        String _providerURL = (String) _addr.getContent();
        Hashtable _env = new Hashtable();
        if (environment != null)
            _env.putAll(environment);
        _env.put(Context.PROVIDER_URL, _providerURL);
        JMSProviderContext _ctx = new JMSProviderContext(_providerURL);
        _ctx.m_delegate = new InitialContext(_env);
        return _ctx;
    }
}
