package solberel.persistence;

/**
 * Constants of the persistence layer, shared by the metadata that implements this interface.
 */
public interface Constants
{
}
