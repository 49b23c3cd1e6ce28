/* Stand-in for the platform's configuration manager interface. */
package com.comnitel.config.spi;

public interface ConfigurationManager {

    /**
     * @param type configuration type, e.g. "dbconnection"
     * @param name configuration name
     * @return the configuration, or null when it does not exist
     */
    Object lookup(String type, String name) throws Exception;
}
