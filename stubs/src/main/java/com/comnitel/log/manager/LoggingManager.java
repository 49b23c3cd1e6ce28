/* Stand-in for the platform's logging manager: CTLoggers that write through log4j. */
package com.comnitel.log.manager;

import com.comnitel.log.spi.CTLogger;

import org.apache.log4j.Logger;

public class LoggingManager {

    /**
     * @param c the class that logs
     * @return a logger writing to the log4j logger named after the class
     */
    public static CTLogger getLogger(Class c) {
        final Logger logger = Logger.getLogger(c);
        return new CTLogger() {
            public void debug1(String message) {
                logger.debug(message);
            }
        };
    }
}
