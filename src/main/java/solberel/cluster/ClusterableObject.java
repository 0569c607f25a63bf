package solberel.cluster;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import solberel.rmi.Invocation;
import solberel.util.RB;

/**
 * A ClusterableService that invokes the invocation's method on a target object
 * held in this process. It is its own stub.
 */
public class ClusterableObject implements ClusterableService, Serializable
{
    private Object target;
    private String serverName;

    public ClusterableObject(Object target, String serverName)
    {
        this.target = target;
        this.serverName = serverName;
    }

    /**
     * Calls the target's public method of the invocation's name that takes as many
     * arguments as the invocation has. As from a remote call, the result comes back on
     * a new invocation and the given one stays as it was.
     */
    public Invocation invoke(Invocation inv) throws Exception
    {
        Object[] args = inv.getArguments() == null ? new Object[0] : inv.getArguments();
        Method[] methods = target.getClass().getMethods();
        Method method = null;
        for(int i = 0; i < methods.length && method == null; i++) {
            if(methods[i].getName().equals(inv.getMethodName()) && methods[i].getParameterTypes().length == args.length)
                method = methods[i];
        }
        if(method == null)
            throw new NoSuchMethodException(RB.getString(this, "ClusterableObject.noSuchMethod", inv.getMethodName(), serverName));

        Invocation returned = new Invocation(inv.getMethodName(), inv.getArguments(), inv.getKnownServices());
        try {
            returned.setResult(method.invoke(target, args));
        } catch(InvocationTargetException e) {
            Throwable t = e.getTargetException();
            if(t instanceof Exception)
                throw (Exception)t;
            throw (Error)t;
        }
        return returned;
    }

    public ClusterableService toStub()
    {
        return this;
    }

    public String getRemoteServerName()
    {
        return serverName;
    }

    public String toString()
    {
        return serverName;
    }
}
