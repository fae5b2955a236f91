package com.talnolio.liverebel.common.remote.base;

import org.mortbay.log.Log;
import org.mortbay.log.Slf4jLog;

public class JettyLogger extends Slf4jLog {

    /** Name of the org.mortbay.log.Log property that tells it what logger class to use. */
    private static final String LOG_CLASS = "org.mortbay.log.class";

    /**
     * Set org.mortbay.log.class property to make Jetty use this logger by default.
     */
    public static void init() {
        //touches the Jetty Log class while the property is set, then restores the property
        String oldValue = System.setProperty(LOG_CLASS, JettyLogger.class.getName());
        try {
            Log.getLog();
        } finally {
            // Restores the previous value, or removes the key if there was none, so the override
            // lasts only for this call.
            if (oldValue != null) {
                System.setProperty(LOG_CLASS, oldValue);
            } else {
                System.getProperties().remove(LOG_CLASS);
            }
        }
    }

    public JettyLogger() throws Exception {
      // Every message goes to the slf4j logger named "org.mortbay.jetty".
      super("org.mortbay.jetty");
    }
    
    /**
     * Jetty's info messages are logged at debug level.
     */
    public void info(String msg, Object arg0, Object arg1) {
      super.debug(msg, arg0, arg1);
    }
    
    @Override
    public String toString() {
      return "JettyLogger";
    }
}
