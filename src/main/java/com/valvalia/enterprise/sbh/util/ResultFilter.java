package com.valvalia.enterprise.sbh.util;

import com.watchmark.prospect.enterprise.api.reportDefClient.WmFilterExpression;

import java.util.Map;

 public class ResultFilter
 {
 	private WmFilterExpression filterExp = null;
	private Map finalFilters = null;
	
	/**
	 * @return Returns the filterExp.
	 */
	public WmFilterExpression getFilterExp() {
		return filterExp;
	}
	/**
	 * @param filterExp The filterExp to set.
	 */
	public void setFilterExp(WmFilterExpression filterExp) {
		this.filterExp = filterExp;
	}
	/**
	 * @return Returns the finalFilters.
	 */
	public Map getFinalFilters() {
		return finalFilters;
	}
	/**
	 * @param finalFilters The finalFilters to set.
	 */
	public void setFinalFilters(Map finalFilters) {
		this.finalFilters = finalFilters;
	}
}
