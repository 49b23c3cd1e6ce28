/* Stand-in for the platform's configuration service: dbconnection entries from a properties file. */
package com.comnitel.config;

import com.comnitel.config.spi.ConfigurationManager;
import com.comnitel.config.url.URLPropertiesConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * The file is named by the system property comnitel.config.file, default
 * ${virtuo.home}/conf/dbconnection.properties. A dbconnection NAME is given by the keys
 * NAME.com.comnitel.dbconnection.host|port|sid|user|password.
 */
public class ConfigurationManagerFactory {

    public static ConfigurationManager getInstance() {
        return new PropertiesFileManager();
    }

    private static class PropertiesFileManager implements ConfigurationManager {

        public Object lookup(String type, String name) throws IOException {
            Properties all = new Properties();
            InputStream in = new FileInputStream(configFile());
            try {
                all.load(in);
            } finally {
                in.close();
            }
            String prefix = name + ".";
            if (!"dbconnection".equals(type)
                    || all.getProperty(prefix + "com.comnitel.dbconnection.host") == null) {
                return null;
            }
            Properties props = new Properties();
            for (Iterator it = all.stringPropertyNames().iterator(); it.hasNext();) {
                String key = (String) it.next();
                if (key.startsWith(prefix)) {
                    props.setProperty(key.substring(prefix.length()), all.getProperty(key));
                }
            }
            return new URLPropertiesConfiguration(props);
        }

        private static File configFile() {
            String file = System.getProperty("comnitel.config.file");
            if (file != null) {
                return new File(file);
            }
            return new File(System.getProperty("virtuo.home"), "conf/dbconnection.properties");
        }
    }
}
