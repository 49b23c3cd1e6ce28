/* Stand-in for the name mangler's checked exception: the mappings could not be read or written. */
package com.valvalia.util.mangler;

public class PersistenceException extends Exception {

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
