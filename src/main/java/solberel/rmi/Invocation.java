package solberel.rmi;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A call of a method on a clustered service: the method's name and arguments,
 * the services known to offer it, and the result or the throwable of the call.
 */
public class Invocation implements Serializable
{
    private String methodName;
    private Object[] arguments;
    private ArrayList knownServices;
    private Object result;
    private Throwable throwable;

    public Invocation(String methodName, Object[] arguments, ArrayList knownServices)
    {
        this.methodName = methodName;
        this.arguments = arguments;
        this.knownServices = knownServices;
    }

    public String getMethodName()
    {
        return methodName;
    }

    public Object[] getArguments()
    {
        return arguments;
    }

    public ArrayList getKnownServices()
    {
        return knownServices;
    }

    public void removeService(Object service)
    {
        knownServices.remove(service);
    }

    public Object getResult()
    {
        return result;
    }

    public void setResult(Object result)
    {
        this.result = result;
    }

    public void setThrowable(Throwable throwable)
    {
        this.throwable = throwable;
    }

    public boolean threwThrowable()
    {
        return throwable != null;
    }

    public Throwable getThrowable()
    {
        return throwable;
    }
}
