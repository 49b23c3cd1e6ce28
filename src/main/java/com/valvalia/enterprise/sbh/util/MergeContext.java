/*
 * Pairs a source table with a target table for a merge step, and carries a rollup flag and a focal
 * entity alongside them. Equality and hashing use only the two table names, so contexts that
 * differ just in rollup or focal entity collapse to one entry in a set or map.
 */
package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.expressions.WmEntity;

public class MergeContext 
{
	private String intoTable = null;
	private String fromTable = null;
	private boolean isRollup = false;
	private WmEntity focalEntity = null;
	
	public MergeContext( String intoTable, String fromTable )
	{
		this.intoTable = intoTable;
		this.fromTable = fromTable;
	}
	
	public String getFromTable() {
		return fromTable;
	}
	public void setFromTable(String fromTable) {
		this.fromTable = fromTable;
	}
	public String getIntoTable() {
		return intoTable;
	}
	public void setIntoTable(String intoTable) {
		this.intoTable = intoTable;
	}

	/**
	 * @return Returns the focalEntity.
	 */
	public WmEntity getFocalEntity() {
		return focalEntity;
	}
	/**
	 * @param focalEntity The focalEntity to set.
	 */
	public void setFocalEntity(WmEntity focalEntity) {
		this.focalEntity = focalEntity;
	}

	public boolean isRollup() {
		return isRollup;
	}
	
	public void setRollup( boolean isRollup ) {
		this.isRollup = isRollup;
	}
	
	public boolean equals(Object o) 
	{
     // Is it an instance MergeContext?
   	 if (!(o instanceof MergeContext))
            return false;
    
     MergeContext that = (MergeContext) o;

     // Do they both have the same from, to tables?  If so return true
     if ( this.fromTable.equals(that.fromTable) && this.intoTable.equals(that.intoTable)){
     	return true;
     }
     
     return false;
	}
	
	public int hashCode(){
	 	int hash = 0;
	 	// Target then source are concatenated before hashing, so into "A" with from "BC" hashes
	 	// the same as into "AB" with from "C"; this only causes a collision, because equals still
	 	// compares each name separately.
	 	hash = new StringBuffer().append(intoTable).append(fromTable).toString().hashCode();
	 	return hash;
	 }
}
