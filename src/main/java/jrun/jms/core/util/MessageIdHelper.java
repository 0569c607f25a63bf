package jrun.jms.core.util;

/**
 * The MessageIdHelper class takes care of generating message ids and converting them.
 * All JRun message ids must have a prefix of ID: then followed by a long value.
 * 
 *
 */
public class MessageIdHelper {
    
    private static final String ID_PREFIX = "ID:";
    /**
     * This equals generate(0), so a real id of 0 cannot be told apart from the null id.
     */
    private static final String NULL_ID = ID_PREFIX + 0;

    
    /**
     * Returns the MessageID used when the null string has to be set as message id
     * 
     * @return      the null message id (ID:0)
     */
    public static String getNull() {
        return NULL_ID;        
    }

    
    /**
     * Generates a new message id by adding the id prefix to the id
     * @param Id
     * @return      the message id
     */
    public static String generate(long Id) {
        StringBuffer _buf = new StringBuffer();
        _buf.append(ID_PREFIX);
        // For example, generate(42) gives "ID:42" and generate(-42) gives "ID:-42", and convert
        // parses both back.
        _buf.append(Id);
        return _buf.toString();    
    }
    
    
    /**
     * Converts a message id by removing the id prefix and then converting it to a long value.
     * @param messageId
     * @return      a long representation of the messageId
     */
    public static long convert(String messageId) {
        // The first three characters are dropped without checking them; shorter input throws
        // StringIndexOutOfBoundsException and a non-long rest throws NumberFormatException.
        return Long.parseLong(messageId.substring(ID_PREFIX.length()));    
    }
    

}
