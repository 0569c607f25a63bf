package jrun.security;

/**
 * The security context id of the current thread's caller.
 */
public class JRunClientSecurityContext {

    private static ThreadLocal securityID = new ThreadLocal();

    public static Object getSecurityID() {
        return securityID.get();
    }

    public static void setSecurityID(Object id) {
        securityID.set(id);
    }
}
