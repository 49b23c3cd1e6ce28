/*
 * Lazily builds one shared DataAvailabilityAccess by reflection from the class name set in
 * SBHConfig.
 */
package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.conf.SBHConfig;

public class DataAvailabilityAccessFactory {

	private static DataAvailabilityAccess instance = null;

	public static DataAvailabilityAccess getInstance() {

		if (instance == null) {
			String clName = SBHConfig.getInstance().getDAAccessClass();
			try {
				instance = (DataAvailabilityAccess) Class.forName(clName).newInstance();
			} catch (Exception e) {
				// Any failure, including a failed cast, leaves instance null, so the next call
				// tries again.
				throw new IllegalStateException("Failed to instatiate " + clName);
			}
		}
		return instance;
	}
}
