/*
 * Filters and formats log lines: each logger keeps a name and a threshold level. Every public log
 * method hands its level to log, which drops calls below the threshold. Otherwise it prints one
 * timestamped line to standard error, plus the throwable's stack trace when one is given.
 */
package solberel.logger;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes messages at or above its level (debug, info, warning, error) to the standard error stream.
 */
public class Logger {

    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 3;

    /**
     * Indexed by the level constants, so LEVELS[WARNING] is "warning"; the constructor matches
     * names against it and log prints them from it.
     */
    private static final String[] LEVELS = { "debug", "info", "warning", "error" };

    private String name;
    private int level;

    public Logger(String name) {
        // Reads the property solberel.log.level once, when the logger is built, and uses info when
        // it is unset.
        this(name, System.getProperty("solberel.log.level", "info"));
    }

    public Logger(String name, String levelName) {
        this.name = name;
        // A null or unknown name leaves INFO; matching ignores case, so "DEBUG" gives 0.
        this.level = INFO;
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equalsIgnoreCase(levelName))
                this.level = i;
        }
    }

    public boolean isDebugEnabled() { return level <= DEBUG; }
    public boolean isInfoEnabled() { return level <= INFO; }
    public boolean isWarningEnabled() { return level <= WARNING; }
    public boolean isErrorEnabled() { return level <= ERROR; }

    public void logDebug(String message) { log(DEBUG, message, null); }
    public void logDebug(Throwable t) { log(DEBUG, null, t); }
    public void logDebug(String message, Throwable t) { log(DEBUG, message, t); }
    public void logInfo(String message) { log(INFO, message, null); }
    public void logInfo(Throwable t) { log(INFO, null, t); }
    public void logInfo(String message, Throwable t) { log(INFO, message, t); }
    public void logWarning(String message) { log(WARNING, message, null); }
    public void logWarning(Throwable t) { log(WARNING, null, t); }
    public void logWarning(String message, Throwable t) { log(WARNING, message, t); }
    public void logError(String message) { log(ERROR, message, null); }
    public void logError(Throwable t) { log(ERROR, null, t); }
    public void logError(String message, Throwable t) { log(ERROR, message, t); }

    private void log(int at, String message, Throwable t) {
        // Example: a logger at WARNING (2) drops logInfo (1) and prints logError (3).
        if (at < level)
            return;
        StringBuffer sb = new StringBuffer();
        sb.append(new SimpleDateFormat("MM/dd HH:mm:ss").format(new Date()));
        sb.append(' ').append(LEVELS[at]).append(" [").append(name).append("] ");
        // With no message the throwable's toString stands in, and "null" when both are null.
        sb.append(message != null ? message : String.valueOf(t));
        // Locking System.err keeps the line and its stack trace together against other callers
        // that lock it too.
        synchronized (System.err) {
            System.err.println(sb.toString());
            if (t != null)
                t.printStackTrace();
        }
    }
}
