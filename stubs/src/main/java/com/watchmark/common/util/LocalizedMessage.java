/* Stand-in for the platform's localized message: a key and parameters read from the bundle resources/messages. */
package com.watchmark.common.util;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class LocalizedMessage implements Serializable {

    private static final String BUNDLE = "resources/messages";

    private String key;
    private Object[] params;

    public LocalizedMessage(String key) {
        this(key, (Object[]) null);
    }

    public LocalizedMessage(String key, Object p1) {
        this(key, new Object[] {p1});
    }

    public LocalizedMessage(String key, Object p1, Object p2) {
        this(key, new Object[] {p1, p2});
    }

    public LocalizedMessage(String key, Object p1, Object p2, Object p3) {
        this(key, new Object[] {p1, p2, p3});
    }

    public LocalizedMessage(String key, Object p1, Object p2, Object p3, Object p4) {
        this(key, new Object[] {p1, p2, p3, p4});
    }

    /**
     * @param key    message key
     * @param params values for {0}, {1}, ... of the message; may be null
     */
    public LocalizedMessage(String key, Object[] params) {
        this.key = key;
        this.params = params;
    }

    /**
     * @return the bundle's text for the key formatted with MessageFormat, or the key itself when
     *         the bundle has no such key
     */
    public String getMessage() {
        if (key == null) {
            return null;
        }
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
        return MessageFormat.format(pattern, params == null ? new Object[0] : params);
    }

    public String toString() {
        return getMessage();
    }
}
