package solberel.cluster;

import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * Keeps the service it chose while that service stays available; otherwise moves
 * on to the service after it. The first choice is random.
 */
public class StickyRoundRobinAlgorithm extends ClusterAlgorithm
{
    private ClusterableService service;
    private int index = -1;

    public ClusterableService selectService(ArrayList svcs) throws RemoteException
    {
        int i = svcs.indexOf(service);
        if(i >= 0) {
            index = i;
            return service;
        }
        if(svcs.size() < 1)
            return service = null;

        // After a removal, the service after the lost one stands at its index.
        index = (index < 0) ? rand.nextInt(svcs.size()) : index % svcs.size();
        service = (ClusterableService)svcs.get(index);
        return service;
    }
}
