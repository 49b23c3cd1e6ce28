/* Stand-in for the platform's properties-based configuration entry. */
package com.comnitel.config.url;

import java.util.Properties;

public class URLPropertiesConfiguration {

    private Properties properties;

    public URLPropertiesConfiguration(Properties properties) {
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }
}
