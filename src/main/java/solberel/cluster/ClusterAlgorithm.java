package solberel.cluster;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;

import javax.naming.InitialContext;

import solberel.kernel.JRun;
import solberel.rmi.Invocation;
import solberel.util.RB;

/**
 * Selects a clustered service and invokes it, reinvoking on another
 * service when the failure allows it.
 */
public abstract class ClusterAlgorithm implements ClusterConstants, Serializable
{
    /**
     * Shared by all algorithms and seeded from the clock when the class loads.
     */
    protected static Random rand = new Random(System.currentTimeMillis());

    public abstract ClusterableService selectService(ArrayList svcs) throws RemoteException;

    /**
     * Chooses from the invocation's known services and throws a RemoteException when selection
     * yields none.
     */
    public Invocation invokeService(Invocation inv) throws Throwable
    {
        ClusterableService svc = selectService(inv.getKnownServices());
        if(svc == null)
            throw new RemoteException(RB.getString(ClusterAlgorithm.class, "ClusterAlgorithm.noAvailableServers"));

        return invokeService(inv, svc);
    }

    /**
     * A thrown Throwable is recorded on the invocation, so thrown and returned failures take the
     * same path below.
     */
    protected Invocation invokeService(Invocation invoc, ClusterableService svc) throws Throwable
    {
        Invocation returnedInv = null;
        try {
            returnedInv = svc.invoke(invoc);
        } catch (Throwable re) {
            if (returnedInv == null) returnedInv = invoc;
            returnedInv.setThrowable(re);
        }

        if(returnedInv == null) returnedInv = invoc;
        if(returnedInv.threwThrowable()) {
            // A reinvokable failure drops the failed service and reselects from the rest. This
            // repeats until success, a non-reinvokable failure, or one service left, and then the
            // throwable is rethrown.
            if (ClusterException.isReinvokable(returnedInv.getThrowable()) &&
                (returnedInv.getKnownServices().size() > 1)) {
                invoc.removeService(svc);
                return invokeService(invoc);
            } else { // let the application handle any other exceptions
                // fillInStackTrace replaces the original trace with the current thread's before
                // rethrowing.
                throw returnedInv.getThrowable().fillInStackTrace();
            }
        }

        return returnedInv;
    }

    /**
     * Used to select a random ClusterableService after ascertaining the
     * ClusterableObjects that are still available.
     * @param objs ArrayList of ClusterableObjects that we can select from.
     *
     * @return ClusterableObject that was randomly selected or null if it could not be.
     */

    public static Object chooseRandom(ArrayList objs) {
        // An empty list gives null; otherwise each element is equally likely, so size 3 picks
        // index 0, 1 or 2.
        if (objs.size() < 1)
            return null;

        int index = rand.nextInt(objs.size());
        return(objs.get(index));
    }

    /**
     * Used to select ClusterableObject by a known name of server.
     * @param objs ArrayList of ClusterableObjects that we can select from.
     * @param serverName String with the name of the server you want in a ClusterableObject format.
     *
     * @return ClusterableObject that was selected or null if it could not be.
     */

    public static Object chooseStub(ArrayList objs, String serverName) {
	// Names match case-insensitively and the first hit wins. Null entries and entries whose name
	// lookup throws are skipped.
	Object _obj = null;
	int index = -1;
	ClusterableService _svc = null;

	for (int i=0;i<objs.size();i++) {
	    _svc = (ClusterableService)objs.get(i);
	    try {
		if (null!=_svc) {
		    if (serverName.equalsIgnoreCase(_svc.getRemoteServerName())) {
			index = i;
			break;
		    }
		}
	    } catch (RemoteException re) {
	    }
	}

	if (index>=0) {
	    _obj = objs.get(index);
	}

        return _obj;
    }

    /**
     * Edits the caller's list in place: exclude is removed for the draw and re-added at the end,
     * so its position changes. Returns null when exclude was the only element.
     */
    public static Object chooseRandom(ArrayList objs, Object exclude) {
        Object result = null;
        boolean contained = false;
        if(objs.contains(exclude)) {
            objs.remove(exclude);
            contained = true;
        }

        result = chooseRandom(objs);
        if(contained)
            objs.add(exclude);

        return result;
    }

    public static ClusterableService getPrefered() {
	ClusterableService service = null;
	if (null != JRun.getServerName() && ClusterManager.PROCESS_CLUSTERED) {
	    Properties _props = new Properties();
	    _props.setProperty("jrun.naming.local", "true");
	    try {
		service = (ClusterableService) ((new InitialContext(_props)).lookup("service/JRunRMIBroker"));
	    } catch (Exception nee) { }
	}
	return service;
    }
}
