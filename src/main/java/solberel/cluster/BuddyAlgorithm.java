/*
 * Supplies the buddy choice for AbstractBuddyAlgorithm: a random member of the list other than the
 * owner's stub, or any random member when there is no owner.
 */
package solberel.cluster;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;

/**
 * Chooses a random buddy other than the given primary service.
 */

public class BuddyAlgorithm extends AbstractBuddyAlgorithm implements Serializable
{
    public ClusterableService primary;
    public ClusterableService secondary;
    private boolean initialized = false;

    // Default Constructor
    public BuddyAlgorithm()
    {
    }

    public BuddyAlgorithm(ArrayList services)
    {
        super(services);
    }

    public BuddyAlgorithm(ClusterableService svc, ArrayList services)
    {
        super(svc, services);
    }

    public ClusterableService getBuddy(ArrayList services, ClusterableService owner)
    {
        try {
            // The owner's stub is removed for the draw and appended back at the end, so the list's
            // order can change; a RemoteException yields null, meaning no buddy.
            return (owner != null) ? (ClusterableService)chooseRandom(services, owner.toStub()) : (ClusterableService)chooseRandom(services);
        } catch (RemoteException e) {
            return null;
        }
    }
}
