/*
 * Holds what is known about one field used by a busy hour definition: its full and short names,
 * source table and column, entity and focal entity, vendor data and traffic tables. setFieldName
 * derives the short name as a side effect. setUuid copies the uuid into the column name unless the
 * field is already marked UDC, so setUDC must come before setUuid for UDC fields. Equality and
 * hashing use only the field name and entity.
 */
package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.expressions.WmEntity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Represents a field and other useful artifacts in the context of a certain
 *   busy hour definition. 
 */
public class FieldInfo {
	/**
	 * String fields start as empty strings rather than null, and the flags start as peg, non-UDC
	 * and non-rollup.
	 */
	private boolean 		isPeg			= true;
	private boolean			isUDC			= false;
	private String			uuid			= "";
	/**
	 * Recomputed from fieldName on each setFieldName call; setFieldShortName can replace it until
	 * the next such call.
	 */
	private String 			fieldName 		= "";
	private String 			fieldShortName 	= "";
	private String			columnName		= "";
	private String			tableName		= "";
	private String			tableJoinKey	= "";
	private int 			fieldID 		= 0;	
	private WmEntity 		entity 			= null;	
	private ArrayList		trafficTables	= new ArrayList();
	private String			aggregation 	= null;
	private WmEntity		focalEntity		= null;
	private boolean			isRollup		= false;
	private char			vendorType		= '\0';
	private int				vendorId		= -1; 	// a vendor id of -1 means vendor neutral
	private	String			dataType		= null;

	public int getFieldID() {
		return fieldID;
	}
	public void setFieldID(int fieldID) {
		this.fieldID = fieldID;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
		// Do string manipulations now
		int index = this.fieldName.lastIndexOf(".");
		// A dot at position 0 is not treated as a separator, so ".abc" keeps the whole name here
		// and the loop below drops the dot, giving "abc"; "cell/hhju.rxqual" gives "rxqual".
		if ( index > 0){
			fieldShortName = this.fieldName.substring(index + 1, this.fieldName.length());
		}
		else{
			fieldShortName = this.fieldName;
		}
		// strip leading non-letter characters from the short name
		while ( this.fieldShortName.length() > 0 && !Character.isLetter(this.fieldShortName.charAt(0)) ){
				// Drops one character per pass, so "x._1rate" goes to "_1rate", then "1rate", then
				// "rate"; a suffix with no letters at all ends as the empty string.
				this.fieldShortName = this.fieldShortName.substring(1, this.fieldShortName.length());
		}
	}
	
	public String getColumnName() {
		return columnName;
	}
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}
	public WmEntity getEntity() {
		return entity;
	}
	public void setEntity(WmEntity entity) {
		this.entity = entity;
	}
	
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	/**
	 * @return Returns the uuid.
	 */
	public String getUuid() {
		return uuid;
	}
	/**
	 * @param uuid The uuid to set.
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
		
		// in the case of peg fields can assume the UUID is the column name
		if (! this.isUDC()) {
			// Checks the UDC flag only as it stands now; calling setUDC(true) afterwards leaves
			// the column name already copied from the uuid.
			this.setColumnName(uuid);
		}
	}
	
	/**
	 * @return Returns the vendorId.
	 */
	public int getVendorId() {
		return vendorId;
	}
	/**
	 * @param vendorId The vendorId to set.
	 */
	public void setVendorId(int vendorId) {
		this.vendorId = vendorId;
	}
	
	/**
	 * @return Returns the tableJoinKey.
	 */
	public String getTableJoinKey() {
		return tableJoinKey;
	}

	/**
	 * @param key the tableJoinKey to set.
	 */
	public void setTableJoinKey(String key) {
		tableJoinKey = key;
	}
	
    public String getFieldShortName() {
        return fieldShortName;
    }

    /**
     * Overrides the derived short name; a later setFieldName recomputes and replaces it.
     */
    public void setFieldShortName(String string) {
        fieldShortName = string;
    }

    public boolean isPeg() {
        return isPeg;
    }

    public void setPeg(boolean isPeg) {
        this.isPeg = isPeg;
    }

    public String getAggregation() {
        return aggregation;
    }

    public void setAggregation(String aggregation) {
        this.aggregation = aggregation;
    }
	
	public WmEntity getFocalEntity() {
		return focalEntity;
	}
	public void setFocalEntity(WmEntity focalEntity) {
		this.focalEntity = focalEntity;
	}
	
	public boolean isRollup() {
		return isRollup;
	}
	
	public void setRollup(boolean isRollup) {
		this.isRollup = isRollup;
	}
	
	public char getVendorType() {
		return vendorType;
	}
	
	public void setVendorType(char vendorType) {
		this.vendorType = vendorType;
	}
	
	/**
	 * Keeps the caller's list object itself, so later changes to that list show up here and in
	 * prettyPrint.
	 */
	public void setTrafficTables(ArrayList trafficTables) {
		this.trafficTables = trafficTables;
	}
	
	public ArrayList getTrafficTables() {
		return this.trafficTables;
	}
	
	public String getDataType(){
		return dataType;
	}
	
	public void setDataType(String dataType){
		this.dataType = dataType;
	}
	public boolean isUDC() {
		return isUDC;
	}
	public void setUDC(boolean isUDC) {
		this.isUDC = isUDC;
	}

	
	/**
	 * Prints the derived short names for two sample paths as a manual check; the second prints
	 * rxqual.
	 */
	public static void main(String args[]){
		FieldInfo fi = new FieldInfo();
		String fieldName = "cell/hhju._&hhj_hhhj;;;;";
		fi.setFieldName(fieldName);
		String shortName = fi.getFieldShortName();
		System.out.println( " Short name for " + fieldName + " is " + shortName );
		
		fieldName = "cell/hhju.rxqual";
		fi.setFieldName(fieldName);
		shortName = fi.getFieldShortName();
		System.out.println( " Short name for " + fieldName + " is " + shortName );
	}
	
	 /**
	  * Only fieldName and entity are compared, so two fields with the same name and entity but
	  * different tables, columns or vendors count as equal.
	  */
	 public boolean equals(Object o) {
	     // Is it an instance FieldInfo?
	   	 if (!(o instanceof FieldInfo))
	            return false;
	    
	     FieldInfo that = (FieldInfo) o;
	     
	     // Are the two fields identical?
	     if (this == that)
	       return true;

	     // Do they both have the same field name and entity?  If so return true.
	     if ( this.fieldName.equals(that.fieldName) && (this.entity == null ? that.entity == null : this.entity.equals(that.entity))){
	     	return true;
	     }
	     
	     return false;
	   }
	 
	 public int hashCode(){
	 	int hash = 0;
	 	// Hashes the entity name followed by the field name, the same two values equals looks at,
	 	// so it stays in step with equals as long as equal entities report the same entityName.
	 	hash = new StringBuffer().append(entity == null ? null : entity.entityName()).append(fieldName).toString().hashCode();
	 	return hash;
	 }
	 
	 /**
	  * Builds a one-line description that calls entityName on both entities, so focalEntity and
	  * entity must be set first.
	  */
	 public String prettyPrint(){
	 	StringBuffer sb = new StringBuffer();
	 	sb.append("focal entity name=").append(focalEntity.entityName());
	 	sb.append(", entity name=").append(entity.entityName());
	 	sb.append(", field name=").append(fieldName);
	 	sb.append(", table=").append(tableName);
	 	sb.append(", column=").append(columnName);
	 	sb.append(", uuid=").append(uuid);
	 	sb.append(", traffic tables=");
	 	for ( Iterator it = trafficTables.iterator(); it.hasNext(); ){
	 		sb.append(it.next());
	 		// A separator is added only when another table follows, so two tables print as "A, B";
	 		// an empty list leaves nothing after the label.
	 		if ( it.hasNext() ) sb.append(", ");
	 	}
	 	return (sb.toString());
	 }
}
