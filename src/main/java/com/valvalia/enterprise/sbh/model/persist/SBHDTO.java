/*
 * Carries one busy hour definition between the persistence code and its callers: name, XML
 * definition text, definition and owner ids, an arbitrary model object, an enabled flag, the last
 * update time, and one status record each for daily, weekly and monthly runs. It holds no logic.
 * SBHDefinitionDAO fills in the name, ids, text and last update time from sbh_definition, then
 * passes the object to SBHHistoryDAO.readHistory.
 */
package com.valvalia.enterprise.sbh.model.persist;

import java.util.Date;

public class SBHDTO {

	public String getSbhName() {
		return sbhName;
	}

	public void setSbhName(String sbhName) {
		this.sbhName = sbhName;
	}

	public String getSbhDefinition() {
		return sbhDefinition;
	}

	public void setSbhDefinition(String sbhDefinition) {
		this.sbhDefinition = sbhDefinition;
	}

	public int getSbhID() {
		return sbhID;
	}

	public void setSbhID(int sbhID) {
		this.sbhID = sbhID;
	}
	
	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	/**
	 * @return Returns the sbhModel.
	 */
	public Object getSbhModel() {
		return sbhModel;
	}

	/**
	 * @param sbhModel The sbhModel to set.
	 */
	public void setSbhModel(Object sbhModel) {
		this.sbhModel = sbhModel;
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled The enabled to set.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @return Returns the lastUpdated.
	 */
	public Date getLastUpdated() {
		return lastUpdated;
	}

	/**
	 * @param lastUpdated The lastUpdated to set.
	 */
	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	/**
	 * Text fields start as empty strings rather than null.
	 */
	private String sbhName = "";
	private String sbhDefinition = "";
	private int userID = -1;
	/**
	 * Both ids start at -1 until a setter assigns a real one, the same sentinel GetSBHIdDAO
	 * returns for an unknown name.
	 */
	private int sbhID = -1;
	private Object sbhModel;
	private boolean enabled = false;
	private Date lastUpdated;
	/**
	 * Each status stays null until its setter is called, so readers must allow for a missing run
	 * status.
	 */
	private SBHStatusDTO dailyStatus = null;
	private SBHStatusDTO weeklyStatus = null;
	private SBHStatusDTO monthlyStatus = null;

	public SBHStatusDTO getDailyStatus() {
		return dailyStatus;
	}

	public void setDailyStatus(SBHStatusDTO dailyStatus) {
		this.dailyStatus = dailyStatus;
	}

	public SBHStatusDTO getMonthlyStatus() {
		return monthlyStatus;
	}

	public void setMonthlyStatus(SBHStatusDTO monthlyStatus) {
		this.monthlyStatus = monthlyStatus;
	}

	public SBHStatusDTO getWeeklyStatus() {
		return weeklyStatus;
	}

	public void setWeeklyStatus(SBHStatusDTO weeklyStatus) {
		this.weeklyStatus = weeklyStatus;
	}
}
