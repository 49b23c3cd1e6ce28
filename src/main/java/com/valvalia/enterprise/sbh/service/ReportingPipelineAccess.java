package com.valvalia.enterprise.sbh.service;

import com.watchmark.prospect.enterprise.api.reportDefClient.WmBusyHour;

import java.sql.Connection;
import java.util.List;

public interface ReportingPipelineAccess {
	
	public void calculateSBHValues (String tabelName,  List fieldName, List intervals, WmBusyHour bHour);
	
	public void calculateBusyHour (String tableName, List fieldNameList, SBHPeriod sbhPeriod, WmBusyHour wmBusyHour );
	
	public void init(Connection conn);
	
	public void reset();
	
}
