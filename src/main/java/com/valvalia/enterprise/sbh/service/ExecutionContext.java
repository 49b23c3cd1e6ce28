package com.valvalia.enterprise.sbh.service;

public class ExecutionContext {

	private boolean runDaily, runWeekly, runMonthly;
	private SBHPeriod period;

	/**
	 * @return Returns the period.
	 */
	public SBHPeriod getPeriod() {
		return period;
	}

	/**
	 * @param period
	 *            The period to set.
	 */
	public void setPeriod(SBHPeriod period) {
		this.period = period;
	}

	/**
	 * @return Returns the runDaily.
	 */
	public boolean isRunDaily() {
		return runDaily;
	}

	/**
	 * @param runDaily
	 *            The runDaily to set.
	 */
	public void setRunDaily(boolean runDaily) {
		this.runDaily = runDaily;
	}

	/**
	 * @return Returns the runMonthly.
	 */
	public boolean isRunMonthly() {
		return runMonthly;
	}

	/**
	 * @param runMonthly
	 *            The runMonthly to set.
	 */
	public void setRunMonthly(boolean runMonthly) {
		this.runMonthly = runMonthly;
	}

	/**
	 * @return Returns the runWeekly.
	 */
	public boolean isRunWeekly() {
		return runWeekly;
	}

	/**
	 * @param runWeekly
	 *            The runWeekly to set.
	 */
	public void setRunWeekly(boolean runWeekly) {
		this.runWeekly = runWeekly;
	}

}
