/*
 * Contract for running busy-hour reports for an entity over periods: init supplies the connection,
 * and reset restarts state carried between calculations.
 */
package com.valvalia.enterprise.sbh.service;

import com.watchmark.prospect.enterprise.api.reportDefClient.WmBusyHour;

import java.sql.Connection;
import java.util.List;

public interface ReportingPipelineAccess {
	
	public void calculateSBHValues (String entity,  List kpis, List periods, WmBusyHour determiner);
	
	public void calculateBusyHour (String entity, List fieldNames, SBHPeriod period, WmBusyHour determiner );
	
	public void init(Connection conn);
	
	public void reset();
	
}
