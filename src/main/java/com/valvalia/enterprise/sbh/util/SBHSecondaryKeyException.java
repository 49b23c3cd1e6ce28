/*
 * Checked exception for secondary-key errors in a busy-hour definition, with the standard four
 * constructors.
 */
package com.valvalia.enterprise.sbh.util;

/**
 * An SBHSecondaryKeyException is thrown when secondary
 * key related errors occur in sbh definition.
 * 
 */
public class SBHSecondaryKeyException extends Exception {

	/**
	 * Default constructor.
	 */
	public SBHSecondaryKeyException() {
		super();
	}

	/**
	 * Constructor with specific error message.
	 */
	public SBHSecondaryKeyException(String message) {
		super(message);
	}

	/**
	 * Constructor with specific exception.
	 */
	public SBHSecondaryKeyException(Throwable e) {
		// With only a cause, the message becomes the cause's toString.
		super(e);
	}

	/**
	 * Constructor with specific message and exception.
	 */
	public SBHSecondaryKeyException(String message, Throwable e) {
		super(message, e);
	}
}
