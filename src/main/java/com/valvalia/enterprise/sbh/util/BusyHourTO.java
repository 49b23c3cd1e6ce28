/*
 * Holds one candidate busy hour for an entity instance: the hour text with its parsed Timestamp, a
 * numeric value, a field id and a map of extra values. Sorting places higher values first.
 */
package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.logging.LogHelper;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class BusyHourTO implements Comparable {
	private String entityName = null;
	private int instanceId = -1;
	private double value;
	private HashMap bhValues = new HashMap();
	private String hour = null;
	private Timestamp tstamp = null;
	private String fieldId = null;

	/**
	 * The pattern reads year, month, day and hour only; SimpleDateFormat is not thread-safe, and
	 * this one is per instance rather than static.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat(
			"yyyy-MM-dd HH");
	private static final Logger logger = LogHelper.getLogger(BusyHourTO.class);

	/**
	 * A parse failure is logged and rethrown, so no object is built with an unparsed hour.
	 */
	public BusyHourTO(int instanceId, String entityName, String time)
			throws SBHExecutionException {
		this.instanceId = instanceId;
		this.entityName = entityName;
		this.hour = time;

		try {
			this.tstamp = new Timestamp(formatter.parse(hour).getTime());
		} catch (ParseException pe) {
			logger.error(pe);
			throw new SBHExecutionException(pe);
		}
	}

	public int getInstanceId() {
		return this.instanceId;
	}

	public void setInstanceId(int instanceId) {
		this.instanceId = instanceId;
	}

	public String getEntityName() {
		return this.entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getFieldId() {
		return fieldId;
	}

	public void setFieldId(String fieldId) {
		this.fieldId = fieldId;
	}

	public String getHour() {
		return hour;
	}

	/**
	 * Keeps hour and tstamp in step; if parsing fails, hour is already replaced while tstamp keeps
	 * its old value.
	 */
	public void setHour(String hour) throws SBHExecutionException {
		this.hour = hour;
		try {
			this.tstamp = new Timestamp(formatter.parse(hour).getTime());
		} catch (ParseException pe) {
			logger.error(pe);
			throw new SBHExecutionException(pe);
		}
	}

	public Timestamp getTstamp() {
		return this.tstamp;
	}

	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
	}

	/**
	 * Returns the live map, so callers' changes affect this object.
	 */
	public HashMap getBhValues() {
		return bhValues;
	}

	public void setBhValues(HashMap bhValues) {
		// A null map is ignored, so bhValues is never null.
		if (bhValues == null) {
			return;
		}

		this.bhValues = bhValues;
	}

	public void addBHValue(Object key, Object value) {
		bhValues.put(key, value);
	}

	// orders by value, highest first
	public int compareTo(Object o) {

		// Comparing with any other type throws RuntimeException.
		if (!(o instanceof BusyHourTO)) {
			throw new RuntimeException();
		}

		BusyHourTO that = (BusyHourTO) o;
		// The operands are swapped so larger values sort first: values 5 and 9 order as 9, then 5.
		return new Double(that.value).compareTo(new Double(this.value));

	}

	public String toString() {
		return new StringBuffer().append(this.instanceId).append(", ").append(entityName)
				.append(", ").append(hour).append(", ").append(value)
				.toString();
	}
}
