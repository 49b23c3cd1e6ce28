/* Stand-in for the platform's logger interface (the part the Ant tasks use). */
package com.comnitel.log.spi;

public interface CTLogger {

    /** Logs a debug message. */
    void debug1(String message);
}
