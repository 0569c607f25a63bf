package solberel.kernel;

/**
 * A service that is one part of a larger service, configured by it.
 */
public class ConfigurableServicePartition extends ServiceAdapter {
}
