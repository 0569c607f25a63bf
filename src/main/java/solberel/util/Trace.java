package solberel.util;

/**
 * Trace switches, set from the system property solberel.trace (a comma list of names, or "all").
 */
public class Trace {

    public static boolean jdbc = isOn("jdbc");
    public static boolean jndi = isOn("jndi");
    public static boolean websecurity = isOn("websecurity");
    public static boolean persistence = isOn("persistence");
    public static boolean clustertrn = isOn("clustertrn");

    private static boolean isOn(String name) {
        String value = System.getProperty("solberel.trace", "");
        return ("," + value + ",").indexOf("," + name + ",") >= 0 || "all".equals(value);
    }

    public static void trace(String message) {
        System.out.println("trace: " + message);
    }
}
