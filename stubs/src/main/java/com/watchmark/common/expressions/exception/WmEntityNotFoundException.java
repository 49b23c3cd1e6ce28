/* Stand-in for the platform dictionary's exception for an unknown entity name. */
package com.watchmark.common.expressions.exception;

import com.watchmark.common.expressions.WmDictionaryException;

public class WmEntityNotFoundException extends WmDictionaryException {

    public WmEntityNotFoundException(String entityName) {
        super("Entity " + entityName + " not found in the data dictionary");
    }
}
