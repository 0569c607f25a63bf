/*
 * Wraps text in double or single quotes, escaping nothing inside it.
 */
package solberel.util;

public class StringUtils {

    public static String surroundWithQuotes(String s) {
        return "\"" + s + "\"";
    }

    public static String surroundWithSingleQuotes(String s) {
        return "'" + s + "'";
    }
}
