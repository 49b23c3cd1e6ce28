package com.valvalia.enterprise.sbh.util;

/**
 * Thrown when trying to create an sbh that already exists.
 */
public class SBHAlreadyExistsException extends SBHModelException 
{
	public SBHAlreadyExistsException(String sbhName)
	{
		super("sbh.import.alreadyexists", new Object[] { sbhName }, null);
	}
}
