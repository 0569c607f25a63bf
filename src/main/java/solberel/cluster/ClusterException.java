package solberel.cluster;

import java.rmi.ConnectException;
import java.rmi.ConnectIOException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.UnknownHostException;

/**
 * Thrown by a server whose service can not take the call; the call may be made
 * on another server.
 */
public class ClusterException extends RemoteException
{
    public ClusterException(String message)
    {
        super(message);
    }

    /**
     * True for the failures that show the call never reached a working service,
     * so that another server may take it.
     */
    public static boolean isReinvokable(Throwable t)
    {
        return t instanceof ClusterException || t instanceof ConnectException
            || t instanceof ConnectIOException || t instanceof UnknownHostException
            || t instanceof NoSuchObjectException;
    }
}
