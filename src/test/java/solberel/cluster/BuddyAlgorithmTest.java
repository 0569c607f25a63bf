/*
 * Tests how BuddyAlgorithm keeps a primary and a secondary over a list of counting services, and
 * what happens as members leave the list. selectService returns the primary while it is in the
 * list. When the primary is gone, the secondary is promoted and a new secondary is chosen from
 * what remains. With nothing left, it throws a RemoteException whose message is resolved text.
 */
package solberel.cluster;

import static org.junit.Assert.*;

import java.rmi.RemoteException;
import java.util.ArrayList;

import org.junit.Test;

public class BuddyAlgorithmTest {

    @Test
    public void primaryLeavingPromotesSecondaryAndChoosesNewSecondary() throws Exception {
        ArrayList list = ClusterAlgorithmTest.services(ClusterAlgorithmTest.servers(3));
        Object a = list.get(0);
        AbstractBuddyAlgorithm algorithm = new BuddyAlgorithm((ClusterableService) a, list);
        // The constructor already picks a secondary, distinct from the primary, from the other
        // services in the list.
        Object buddy = algorithm.secondary;
        assertNotNull(buddy);
        assertNotSame(a, buddy);
        assertSame(a, algorithm.selectService(list));
        assertSame(buddy, algorithm.secondary);

        // After the primary leaves, the next selectService returns the old secondary and makes it
        // primary. In the same step it picks the one remaining service as the new secondary.
        list.remove(a);
        assertSame(buddy, algorithm.selectService(list));
        assertSame(buddy, algorithm.primary);
        list.remove(buddy);
        // No selectService call is needed here. The secondary was set to the remaining service
        // during the previous promotion, and list.get(0) is that service.
        assertSame(list.get(0), algorithm.secondary);
    }

    @Test
    public void noBuddyLeftThrows() throws Exception {
        ArrayList list = ClusterAlgorithmTest.services(ClusterAlgorithmTest.servers(1));
        AbstractBuddyAlgorithm algorithm = new BuddyAlgorithm((ClusterableService) list.get(0), list);
        // With a single service there is no candidate for a secondary.
        assertNull(algorithm.secondary);
        list.clear();
        try {
            algorithm.selectService(list);
            fail();
        } catch (RemoteException e) {
            // The message must be text looked up from resources, not the bare key.
            assertNotEquals("BuddyAlgorithm.noBuddies", e.getMessage());
        }
    }
}
