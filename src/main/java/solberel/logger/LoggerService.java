/*
 * Service whose init copies the server setting log.level (default info) into the system property
 * the one-argument Logger constructor reads, so loggers built before init keep the earlier level.
 */
package solberel.logger;

import solberel.kernel.JRun;
import solberel.kernel.ServiceAdapter;

/**
 * The logging service: its level is the setting log.level.
 */
public class LoggerService extends ServiceAdapter {

    public void init() throws Exception {
        super.init();
        System.setProperty("solberel.log.level", JRun.getProperty("log.level", "info"));
    }

    public static Logger createDefaultLogger() {
        return new Logger(JRun.getServerName() == null ? "jrun" : JRun.getServerName());
    }
}
