package solberel.util;

import java.lang.reflect.InvocationTargetException;

public class ReflectionMessageException {

    /**
     * The message of the exception at the bottom of t's causes, found through getCause, the target of
     * a reflection wrapper, or a getRootCause method.
     */
    public static String getMessage(Throwable t) {
        Throwable cause = t;
        while (true) {
            Throwable next = cause instanceof InvocationTargetException
                    ? ((InvocationTargetException) cause).getTargetException() : cause.getCause();
            if (next == null) {
                // Exceptions older than getCause() keep theirs under getRootCause().
                try {
                    next = (Throwable) cause.getClass().getMethod("getRootCause", new Class[0]).invoke(cause, new Object[0]);
                } catch (Exception e) {
                }
            }
            if (next == null || next == cause)
                break;
            cause = next;
        }
        return cause == t ? t.getClass().getName() : cause.toString();
    }
}
