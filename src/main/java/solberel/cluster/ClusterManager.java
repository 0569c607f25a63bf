package solberel.cluster;

/**
 * The server's cluster state.
 */
public class ClusterManager {

    /**
     * True only when the server runs clustered.
     */
    public static boolean PROCESS_CLUSTERED = false;
}
