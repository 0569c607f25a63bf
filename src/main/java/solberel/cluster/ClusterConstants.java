package solberel.cluster;

/**
 * Constants shared by the cluster algorithms.
 */
public interface ClusterConstants
{
}
