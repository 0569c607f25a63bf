/*
 * Commons-logging Log adapter that forwards Axis log calls to one shared default JRun logger, with
 * "[axis] " prepended to each message. setup sets the system property commons-logging reads to
 * choose its Log class, so Axis's loggers become instances of this class. AxisService.start calls
 * setup before it creates the server. Fatal is mapped onto the error level, trace output is
 * dropped, and null messages are ignored.
 */
package solberel.axis;

import solberel.logger.Logger;
import solberel.logger.LoggerService;

import org.apache.commons.logging.Log;

public class Logging implements Log {

    /**
     * One static logger serves every instance, so all Axis categories share its level settings.
     */
    private static Logger jrunLog = LoggerService.createDefaultLogger();
    private String name;
    private static final String prefix = "[axis] ";

    public static void setup() {
	//this is a bridge between axis and JRun logging
	System.setProperty("org.apache.commons.logging.Log", "solberel.axis.Logging");
    }
    
    /**
     * Takes the logger name, the constructor form commons-logging uses when it instantiates a
     * configured Log class.
     */
    public Logging(String name) {
	this.name = name;
    }
    
    public void debug(Object message) {
	if (message != null && jrunLog.isDebugEnabled()) {
	    jrunLog.logDebug(prefix + message.toString());
	}
    }
    
    public void debug(Object message, Throwable t) {
	if (message != null && jrunLog.isDebugEnabled()) {
	    jrunLog.logDebug(prefix + message.toString(), t);
	}
    }
    
    public void error(Object message) {
	if (message != null && isErrorEnabled()) {
	    jrunLog.logError(prefix + message.toString());
	}
    }
    
    public void error(Object message, Throwable t) {
	if (message != null && isErrorEnabled()) {
	    jrunLog.logError(prefix + message.toString(), t);
	}
    }
    
    /**
     * Fatal messages go to logError under the error level check, so JRun output does not
     * distinguish them from errors.
     */
    public void fatal(Object message) {
	if (message != null && isErrorEnabled()) {
	    jrunLog.logError(prefix + message.toString());
	}
    }
    
    public void fatal(Object message, Throwable t) {
	if (message != null && isErrorEnabled()) {
	    jrunLog.logError(prefix + message.toString(), t);
	}
    }
    
    public void info(Object message) {
	if (message != null && isInfoEnabled()) {
	    jrunLog.logInfo(prefix + message.toString());
	}
    }
    
    public void info(Object message, Throwable t) {
	if (message != null && isInfoEnabled()) {
	    jrunLog.logInfo(prefix + message.toString(), t);
	}
    }
    
    /**
     * Trace calls are discarded, and isTraceEnabled returns false so callers that check first skip
     * building the message.
     */
    public void trace(Object message) {
    }
    
    public void trace(Object message, Throwable t) {	
    }
    
    public void warn(Object message) {
	if (message != null && isWarnEnabled()) {
	    jrunLog.logWarning(prefix + message.toString());
	}
    }
    
    public void warn(Object message, Throwable t) {
	if (message != null && isWarnEnabled()) {
	    jrunLog.logWarning(prefix + message.toString(), t);
	}
    }
    
    public boolean isDebugEnabled() {
	return jrunLog.isDebugEnabled();
    }
    
    public boolean isErrorEnabled() {
	return jrunLog.isErrorEnabled();
    }
    
    public boolean isFatalEnabled() {
	return jrunLog.isErrorEnabled();
    }
    
    public boolean isInfoEnabled() {
	return jrunLog.isInfoEnabled();
    }
    
    public boolean isTraceEnabled() {
	return false;
    }
    
    public boolean isWarnEnabled() {
	return jrunLog.isWarningEnabled();
    }
    
}
