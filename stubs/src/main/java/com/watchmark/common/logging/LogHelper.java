/* Stand-in for the platform's logging helper: hands out log4j loggers. */
package com.watchmark.common.logging;

import org.apache.log4j.Logger;

public class LogHelper {

    /**
     * @param c the class that logs
     * @return the log4j logger named after the class
     */
    public static Logger getLogger(Class c) {
        return Logger.getLogger(c);
    }
}
