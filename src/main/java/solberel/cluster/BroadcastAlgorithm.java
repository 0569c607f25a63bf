package solberel.cluster;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import solberel.kernel.JRun;
import solberel.logger.Logger;
import solberel.rmi.Invocation;
import solberel.util.RB;

/**
 * This class specializes on the default behaviour of the StickyRoundRobinAlgorithm.
 * For registered broadcast methods, after the sticky invocation all other
 * "known" services are invoked as well, optionally limited to a list of servers.
 */
public class BroadcastAlgorithm extends StickyRoundRobinAlgorithm
{
    private Map broadcastMethods = new HashMap();

    public void addBroadcastMethod(String method)
    {
        addBroadcastMethod(method, null);
    }

    public void addBroadcastMethod(String method, Collection serversToUse)
    {
        // The first registration of a method wins, and later server lists for it are ignored. A
        // null or empty list means broadcast to every known service.
        if(!broadcastMethods.containsKey(method))
            broadcastMethods.put(method, serversToUse);
    }

    protected Invocation invokeService(Invocation inv, ClusterableService svc) throws Throwable
    {
        inv = super.invokeService(inv, svc); // perform sticky invocation
        // Runs only for registered methods, and only when some service besides the one just called
        // is known. A service that failed over is gone from the list: the reinvocation broadcast.
        if(broadcastMethods.containsKey(inv.getMethodName()) && inv.getKnownServices().size() > 1
           && inv.getKnownServices().contains(svc)) {
            Collection broadcastTo = (Collection)broadcastMethods.get(inv.getMethodName());
            ArrayList services = inv.getKnownServices();
            // Locks the shared known-services list while it is temporarily edited.
            synchronized(services) {
                // remove a service that's already been called, but save it to append to end
                int broadcastToNum = 1;
                ClusterableService leadSvc = (ClusterableService)services.remove(services.indexOf(svc));
                for(int i = 0; i < services.size(); i++) {
                    svc = (ClusterableService)services.get(i);
                    try {
                        boolean invoke = true;
                        // if there's a list specified that's non empty
                        if(broadcastTo != null && broadcastTo.size() != 0) {
                            String remoteServer = svc.getRemoteServerName();
                            if(broadcastTo.contains(remoteServer))
                                broadcastToNum++;
                            else {
                                Logger logger = JRun.getLogger();
                                if(logger.isDebugEnabled())
                                    logger.logDebug(RB.getString(this, "BroadcastAlgorithm.Skipping", remoteServer));
                                invoke = false;
                            }
                        }
                        if(invoke)
                            svc.invoke(inv);
                    } catch(Exception e) {
                        // A failing server is dropped from the invocation, and the loop continues
                        // with the rest.
                        inv.removeService(svc);
                        i--;
                        Logger logger = JRun.getLogger();
                        if(logger.isErrorEnabled())
                            logger.logError(RB.getString(this, "BroadcastAlgorithm.broadcastFailure"), e);
                    }
                }
                // Membership is restored, but the lead now sits last in the list.
                services.add(leadSvc); // add the lead service back in so we don't change the list
                if(broadcastTo != null && broadcastTo.size() != 0 && broadcastTo.size() != broadcastToNum) {
                    Logger logger = JRun.getLogger();
                    if(logger.isWarningEnabled())
                        logger.logWarning(RB.getString(this, "BroadcastAlgorithm.MissingServers", broadcastTo));
                }
            }
        }
        return inv;
    }

}
