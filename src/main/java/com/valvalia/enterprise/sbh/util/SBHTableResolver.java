/*
 * Maps a field to its table name, using the injected rollover counter and table creator.
 */
package com.valvalia.enterprise.sbh.util;

public interface SBHTableResolver {

	public String resolve(FieldInfo kpi);

	public void setRolloverCounter(SBHRolloverTableCounter rolloverCounter);
	
	public void setEntityTableCreator(SBHEntityTableCreator tableCreator);

}
