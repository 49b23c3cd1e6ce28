/*
 * Checked exception for busy-hour execution failures, with the standard four constructors.
 */
package com.valvalia.enterprise.sbh.util;

/**
 * Is thrown when an exception occurs during busy hour execution.
 */
public class SBHExecutionException extends Exception {
  /**
   * Fixed so that serialized instances stay compatible.
   */
  private static final long serialVersionUID = -5281795512564789431L;

	public SBHExecutionException() {
	}

	public SBHExecutionException( String message ) {
		super( message );
	}

	public SBHExecutionException( Throwable cause ) {
		super( cause );
	}

	public SBHExecutionException( String message, Throwable cause ) {
		super( message, cause );
	}

}
