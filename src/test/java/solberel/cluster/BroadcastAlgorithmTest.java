/*
 * Tests BroadcastAlgorithm over three counting targets built by ClusterAlgorithmTest. Each test
 * first makes a call that is not broadcast to learn which target leads, then registers "call" as a
 * broadcast method. The per-target call counters show who received the call. The shared service
 * list shows which targets were dropped after failures.
 */
package solberel.cluster;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import solberel.rmi.Invocation;

public class BroadcastAlgorithmTest {

    /**
     * Field initialisers run again for each test because JUnit builds a new instance per test, so
     * counters, failures and the list never carry over between tests.
     */
    ClusterAlgorithmTest.Server[] servers = ClusterAlgorithmTest.servers(3);
    ArrayList list = ClusterAlgorithmTest.services(servers);
    BroadcastAlgorithm algorithm = new BroadcastAlgorithm();

    /** Invokes a method that is not broadcast and gives the target that took it. */
    ClusterAlgorithmTest.Server lead() throws Throwable {
        Object name = ClusterAlgorithmTest.call(algorithm, list);
        ClusterAlgorithmTest.Server lead = ClusterAlgorithmTest.byName(servers, name);
        // The lead's counter is reset so that later counts hold only calls made after
        // registration. The other targets were not called, so they are still at zero.
        lead.calls = 0;
        return lead;
    }

    int[] calls() {
        int[] calls = new int[servers.length];
        for (int i = 0; i < servers.length; i++)
            calls[i] = servers[i].calls;
        return calls;
    }

    @Test
    public void registeredMethodReachesEveryKnownService() throws Throwable {
        lead();
        assertArrayEquals(new int[] { 0, 0, 0 }, calls());
        algorithm.addBroadcastMethod("call");
        // Invoking directly with an Invocation gives access to threwThrowable. Each of the three
        // targets receives exactly one call and none is dropped from the list.
        Invocation inv = algorithm.invokeService(new Invocation("call", null, list));
        assertFalse(inv.threwThrowable());
        assertArrayEquals(new int[] { 1, 1, 1 }, calls());
        assertEquals(3, list.size());
    }

    @Test
    public void serverListLimitsTheBroadcast() throws Throwable {
        ClusterAlgorithmTest.Server lead = lead();
        // With a server list, only the lead and serverB get the call. If the lead is serverB, it
        // is still called only once, so every expected count is 1 or 0.
        algorithm.addBroadcastMethod("call", Arrays.asList(new String[] { "serverB" }));
        ClusterAlgorithmTest.call(algorithm, list);
        for (int i = 0; i < servers.length; i++)
            assertEquals(servers[i].name, servers[i] == lead || servers[i].name.equals("serverB") ? 1 : 0, servers[i].calls);
    }

    @Test
    public void broadcastGoesOnPastAFailingService() throws Throwable {
        ClusterAlgorithmTest.Server lead = lead();
        ArrayList others = new ArrayList(list);
        // Removing the lead's stub leaves the other two services in list order. The first is made
        // to fail and the second is checked to still be reached.
        others.remove(ClusterAlgorithm.chooseStub(list, lead.name));
        ClusterAlgorithmTest.Server failing = ClusterAlgorithmTest.byName(servers, others.get(0).toString());
        ClusterAlgorithmTest.Server last = ClusterAlgorithmTest.byName(servers, others.get(1).toString());
        // A non-reinvokable failure on a broadcast target does not change the caller's result: the
        // lead's name comes back. The failing target is dropped from the list and the broadcast
        // still reaches the target after it.
        failing.failure = new IllegalStateException("broken");
        failing.calls = 0;
        last.calls = 0;

        algorithm.addBroadcastMethod("call");
        assertEquals(lead.name, ClusterAlgorithmTest.call(algorithm, list));
        assertEquals(1, failing.calls);
        assertEquals(1, last.calls);
        assertEquals(2, list.size());
        assertNull(ClusterAlgorithm.chooseStub(list, failing.name));
    }

    @Test
    public void failedOverLeadBroadcastsOnce() throws Throwable {
        ClusterAlgorithmTest.Server lead = lead();
        // A ConnectException makes the lead fail over. The service that takes over does the
        // broadcast once. The dead lead is dropped, and its counter shows only the failed attempt,
        // so each target counts exactly one call.
        lead.failure = new java.rmi.ConnectException("down");
        algorithm.addBroadcastMethod("call");
        ClusterAlgorithmTest.call(algorithm, list);
        assertNull(ClusterAlgorithm.chooseStub(list, lead.name));
        for (int i = 0; i < servers.length; i++)
            assertEquals(servers[i].name, 1, servers[i].calls);
    }
}
