/*
 * Model exception for an unknown busy hour, keyed sbh.notexistant with the name as parameter.
 */
package com.valvalia.enterprise.sbh.util;

/**
 * Is thrown when a specified busy hour does not exist.
 */
public class SBHNotFoundException extends SBHModelException {
	/**
	 * Creates the exception for the given busy hour name.
	 */
	public SBHNotFoundException(String sbhName) {
		super("sbh.notexistant", new Object[]{sbhName}, null);
	}
}
