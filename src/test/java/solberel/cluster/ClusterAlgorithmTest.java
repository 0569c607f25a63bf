/*
 * Provides the counting Server target and the static helpers that the cluster tests share, and
 * tests StickyRoundRobinAlgorithm and ClusterAlgorithm's static lookups. The algorithm drops a
 * service from the shared list when it fails with a reinvokable exception, such as
 * ConnectException or ClusterException, and tries another. Other failures are rethrown at once.
 * The last test starts the kernel to bind a broker and toggles the static
 * ClusterManager.PROCESS_CLUSTERED flag, which it resets in finally.
 */
package solberel.cluster;

import static org.junit.Assert.*;

import java.io.File;
import java.rmi.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;

import jrun.naming.NamingService;

import org.junit.Test;

import solberel.kernel.JRun;
import solberel.rmi.Invocation;
import solberel.util.ContextUtil;
import solberel.util.RB;

public class ClusterAlgorithmTest {

    /** A target that answers with its name, or throws its failure; it counts its calls. */
    public static class Server {
        String name;
        Exception failure;
        /**
         * Counts every call, including calls that end by throwing failure. The tests use this to
         * see how many attempts reached a target.
         */
        int calls;

        public Server(String name) {
            this.name = name;
        }

        public String call() throws Exception {
            // Incremented before the failure check, so a failed attempt is counted too.
            calls++;
            if (failure != null)
                throw failure;
            return name;
        }
    }

    /**
     * Each server is wrapped as a ClusterableObject named after it, so chooseStub and byName can
     * match services to servers by name.
     */
    static ArrayList services(Server[] servers) {
        ArrayList list = new ArrayList();
        for (int i = 0; i < servers.length; i++)
            list.add(new ClusterableObject(servers[i], servers[i].name));
        return list;
    }

    /**
     * Names run serverA, serverB, serverC and so on, from 'A' plus the index.
     */
    static Server[] servers(int n) {
        Server[] servers = new Server[n];
        for (int i = 0; i < n; i++)
            servers[i] = new Server("server" + (char) ('A' + i));
        return servers;
    }

    static Server byName(Server[] servers, Object name) {
        for (int i = 0; i < servers.length; i++)
            if (servers[i].name.equals(name))
                return servers[i];
        return null;
    }

    static Object call(ClusterAlgorithm algorithm, ArrayList list) throws Throwable {
        // Calls the no-argument method "call". getResult throws the target's failure when the
        // invocation failed, so the tests catch the exception here.
        return algorithm.invokeService(new Invocation("call", null, list)).getResult();
    }

    @Test
    public void stickyServiceFailsOverAfterReinvokableFailureAndStaysOnTheNext() throws Throwable {
        Server[] servers = servers(3);
        ArrayList list = services(servers);
        StickyRoundRobinAlgorithm algorithm = new StickyRoundRobinAlgorithm();

        Object first = call(algorithm, list);
        // Sticky: the second call goes to the same target, whose counter reaches 2.
        assertEquals(first, call(algorithm, list));
        Server chosen = byName(servers, first);
        assertEquals(2, chosen.calls);

        // After the ConnectException, the sticky target is tried once (3 calls), removed from the
        // list, and the call fails over. The new target then stays sticky: 1 call now and 2 after
        // the next call.
        chosen.failure = new ConnectException("refused");
        Object next = call(algorithm, list);
        assertNotEquals(first, next);
        assertEquals(3, chosen.calls);
        assertEquals(2, list.size());
        assertNull(ClusterAlgorithm.chooseStub(list, (String) first));
        assertEquals(next, call(algorithm, list));
        assertEquals(2, byName(servers, next).calls);
    }

    @Test
    public void failureThatIsNotReinvokableIsRethrownAtOnce() throws Throwable {
        Server[] servers = servers(3);
        // The same non-reinvokable exception on every target. Exactly one attempt is made in
        // total, the exact instance is rethrown and no service is removed.
        IllegalStateException failure = new IllegalStateException("application failure");
        for (int i = 0; i < servers.length; i++)
            servers[i].failure = failure;
        ArrayList list = services(servers);
        try {
            call(new StickyRoundRobinAlgorithm(), list);
            fail();
        } catch (IllegalStateException e) {
            assertSame(failure, e);
        }
        assertEquals(1, servers[0].calls + servers[1].calls + servers[2].calls);
        assertEquals(3, list.size());
    }

    @Test
    public void lastServiceFailureIsRethrownThenNoAvailableServers() throws Throwable {
        Server[] servers = servers(2);
        // Both targets fail with ClusterException. Each is tried once, the last failure is
        // rethrown, and only the first service is dropped, so one service remains in the list.
        servers[0].failure = new ClusterException("down");
        servers[1].failure = new ClusterException("down");
        ArrayList list = services(servers);
        StickyRoundRobinAlgorithm algorithm = new StickyRoundRobinAlgorithm();
        try {
            call(algorithm, list);
            fail();
        } catch (ClusterException e) {
        }
        assertEquals(1, servers[0].calls);
        assertEquals(1, servers[1].calls);
        assertEquals(1, list.size());

        // With an empty list, the algorithm throws a plain RemoteException with the
        // resource-bundle text, not a ClusterException.
        list.clear();
        try {
            call(algorithm, list);
            fail();
        } catch (RemoteException e) {
            assertFalse(e instanceof ClusterException);
            assertEquals(RB.getString(ClusterAlgorithm.class, "ClusterAlgorithm.noAvailableServers"), e.getMessage());
            assertNotEquals("ClusterAlgorithm.noAvailableServers", e.getMessage());
        }
    }

    @Test
    public void chooseStubMatchesServerNameRegardlessOfCase() {
        ArrayList list = services(servers(3));
        // "SERVERb" finds serverB, so names are compared ignoring case. A name that is not in the
        // list gives null.
        assertSame(list.get(1), ClusterAlgorithm.chooseStub(list, "SERVERb"));
        assertNull(ClusterAlgorithm.chooseStub(list, "serverD"));
    }

    @Test
    public void preferedIsTheBrokerOnlyWhenClustered() throws Exception {
        JRun.start(new File("servers/default"));
        // Named after the running server so that getPrefered can recognise it as the local broker.
        ClusterableObject broker = new ClusterableObject(new Server("broker"), JRun.getServerName());
        try {
            ContextUtil.rebind(NamingService.serverContext, "service/JRunRMIBroker", broker);
            assertNull(ClusterAlgorithm.getPrefered());
            // The flag is static, so finally sets it back to false before other tests run.
            ClusterManager.PROCESS_CLUSTERED = true;
            assertSame(broker, ClusterAlgorithm.getPrefered());
        } finally {
            ClusterManager.PROCESS_CLUSTERED = false;
            JRun.shutdown();
        }
    }
}
