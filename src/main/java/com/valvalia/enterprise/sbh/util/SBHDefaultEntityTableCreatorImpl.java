/*
 * Creates the busy hour table for a focal entity and a variant on one JDBC connection, passing
 * along the daily, weekly and monthly tablespaces it holds.
 */
package com.valvalia.enterprise.sbh.util;

import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.watchmark.common.expressions.WmEntity;

import java.sql.Connection;

public class SBHDefaultEntityTableCreatorImpl 
implements SBHEntityTableCreator 
{
	
	private Connection c = null;
	private String dts;
	private String wts;
	private String mts = null;
	
	
	public void setTablespaces(String daily, String weekly, String monthly)
	{
		this.dts = daily;
		this.wts = weekly;
		this.mts = monthly;
	}
	
	public SBHDefaultEntityTableCreatorImpl(Connection c)
	{
		this.c = c;
	}
	
	/**
	 * The plain constructor leaves the tablespaces unset; this method reads all three from the
	 * SBHConfig singleton before returning.
	 */
	public static SBHEntityTableCreator createNew(Connection c)
	{
		SBHDefaultEntityTableCreatorImpl impl = new SBHDefaultEntityTableCreatorImpl(c);
		String dailyTableSpace = SBHConfig.getInstance().getDailyTableSpace();
		String weeklyTableSpace = SBHConfig.getInstance().getWeeklyTableSpace();
		String monthlyTableSpace = SBHConfig.getInstance().getMonthlyTableSpace();
		impl.setTablespaces(dailyTableSpace, weeklyTableSpace, monthlyTableSpace);
		return impl;
	}
	
	
	////////////////////////////////////////////////////////////////
	// Table Creator Methods
	////////////////////////////////////////////////////////////////
	
	public void createTable(WmEntity focalEntity, String variant) {
		// The entity's base name, its getFdnAttr value and the variant go to SBHEntityTable, which
		// is created on the stored connection. The variant is, for example, the rollover variant
		// "1" chosen by the table resolver.
		String baseName = SBHNamingUtils.getTableBaseName(focalEntity);
		SBHEntityTable table = new SBHEntityTable(baseName,focalEntity.getFdnAttr(),variant);
		table.setTablespaces(dts, wts, mts);
		table.create(c);

	}

}
