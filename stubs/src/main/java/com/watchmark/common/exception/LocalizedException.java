/* Stand-in for the platform's checked exception carrying a message key. */
package com.watchmark.common.exception;

import com.watchmark.common.util.LocalizedMessage;

public class LocalizedException extends Exception {

    private String key;

    /**
     * @param message a message key, or plain text when it is not a key of the bundle
     */
    public LocalizedException(String message) {
        this(message, null);
    }

    /**
     * @param key    message key
     * @param params parameters of the message; may be null
     */
    public LocalizedException(String key, Object[] params) {
        super(new LocalizedMessage(key, params).getMessage());
        this.key = key;
    }

    /** @return the message key given to the constructor */
    public String getKey() {
        return key;
    }
}
