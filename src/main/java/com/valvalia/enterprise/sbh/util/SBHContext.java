package com.valvalia.enterprise.sbh.util;

import com.valvalia.sbh.BusyHourDefinition;
import com.watchmark.common.expressions.WmEntity;

import java.util.ArrayList;

public class SBHContext
{
	private BusyHourDefinition definition = null;
	private int sbhId = -1;
	private String name = null;
	private FieldInfo determiner = null;
	private WmEntity focalEntity = null;
	private ArrayList fields = new ArrayList();
	private boolean hasComplex = false;
	private ArrayList tables = new ArrayList();
	private int rank = 0;
	
	public SBHContext( BusyHourDefinition d )
	{
		this.definition = d;
		this.name = this.definition.getName();
		this.rank = Integer.parseInt(this.definition.getBusyHourAttributes().getRankCount().toString());
	}
	
	/**
	 * @return Returns the definition.
	 */
	public BusyHourDefinition getDefinition() {
		return definition;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return Returns the determiner.
	 */
	public FieldInfo getDeterminer() {
		return determiner;
	}
	/**
	 * @param determiner The determiner to set.
	 */
	public void setDeterminer(FieldInfo determiner) {
		this.determiner = determiner;
	}
	/**
	 * @return Returns the fields.
	 */
	public ArrayList getFields() {
		return fields;
	}
	/**
	 * @param fields The fields to set.
	 */
	public void setFields(ArrayList fields) {
		this.fields = fields;
	}
	/**
	 * @return Returns the hasComplex.
	 */
	public boolean isHasComplex() {
		return hasComplex;
	}
	/**
	 * @param hasComplex The hasComplex to set.
	 */
	public void setHasComplex(boolean hasComplex) {
		this.hasComplex = hasComplex;
	}
	/**
	 * @return Returns the sbhId.
	 */
	public int getSbhId() {
		return sbhId;
	}
	/**
	 * @param sbhId The sbhId to set.
	 */
	public void setSbhId(int sbhId) {
		this.sbhId = sbhId;
	}
	/**
	 * @return Returns the tables.
	 */
	public ArrayList getTables() {
		return tables;
	}
	/**
	 * @param tables The tables to set.
	 */
	public void setTables(ArrayList tables) {
		this.tables = tables;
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
	
	public int getRank() {
		return this.rank;
	}
	
	public boolean getRollup() {
		return( this.definition.isRollup());
	}
}
