/*
 * Keeps a primary service and a secondary buddy, leaving subclasses to decide through getBuddy how
 * a buddy is picked. selectService returns the primary while it is still available; otherwise it
 * promotes the secondary and picks a new buddy.
 */
package solberel.cluster;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;

import solberel.util.RB;

/**
 * This subclass of ClusterAlgorithm keeps the primary and secondary
 * buddies and fails over from the primary to the secondary.
 */
public abstract class AbstractBuddyAlgorithm extends ClusterAlgorithm implements Serializable
{
    public ClusterableService primary;
    public ClusterableService secondary;

    // Default Constructor
    public AbstractBuddyAlgorithm()
    {
    }

    /**
     * The primary is picked at random, so an empty list leaves it null; the secondary comes from
     * the subclass's getBuddy.
     */
    public AbstractBuddyAlgorithm(ArrayList services)
    {
        primary = (ClusterableService)chooseRandom(services);
        secondary = getBuddy(services, primary);
    }

    public AbstractBuddyAlgorithm(ClusterableService svc, ArrayList services)
    {
	primary = svc;
	secondary = getBuddy(services, svc);
    }

    public ClusterableService selectService(ArrayList availServices) throws RemoteException
    {
        // Availability is checked by stub, so availServices holds stubs. Example: primary A is
        // gone and secondary B is present, so B becomes primary and getBuddy picks a new secondary
        // excluding B. If both are gone, a fresh buddy of the old primary is promoted, and an
        // empty choice throws.
        if(primary == null || !availServices.contains(primary.toStub())) {
	    if(secondary == null || !availServices.contains(secondary.toStub())) {
		secondary = getBuddy(availServices, primary);
		// The message bundle is BuddyAlgorithm's.
		if(secondary == null)
		    throw new RemoteException(RB.getString(BuddyAlgorithm.class, "BuddyAlgorithm.noBuddies"));
	    }
            if(secondary != null) {
                primary = secondary;
                secondary = getBuddy(availServices, primary);
            }
        }

        return primary;
    }

    public abstract ClusterableService getBuddy(ArrayList services, ClusterableService owner);

}
