package solberel.util;

/**
 * Metadata that could not be read or bound.
 */
public class MetaDataException extends Exception {

    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
