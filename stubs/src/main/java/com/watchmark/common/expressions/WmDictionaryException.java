/* Stand-in for the platform dictionary's checked exception. */
package com.watchmark.common.expressions;

import com.watchmark.common.exception.LocalizedException;

public class WmDictionaryException extends LocalizedException {

    /** @param message plain text or a message key without parameters */
    public WmDictionaryException(String message) {
        super(message);
    }

    /** @param key message key taking the two parameters */
    public WmDictionaryException(String key, String p1, String p2) {
        super(key, new Object[] {p1, p2});
    }
}
