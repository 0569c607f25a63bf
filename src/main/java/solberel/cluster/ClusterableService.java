package solberel.cluster;

import java.rmi.Remote;
import java.rmi.RemoteException;

import solberel.rmi.Invocation;

/**
 * A service that one of several servers offers and a cluster algorithm can invoke.
 * The known-services lists of an invocation hold the services' stubs.
 */
public interface ClusterableService extends Remote
{
    /**
     * Invokes the invocation's method and returns the invocation with its result;
     * a failure of the call is thrown.
     */
    public Invocation invoke(Invocation inv) throws Exception;

    public ClusterableService toStub() throws RemoteException;

    public String getRemoteServerName() throws RemoteException;
}
