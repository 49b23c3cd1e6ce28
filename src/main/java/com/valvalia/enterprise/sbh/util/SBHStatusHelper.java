/*
 * Finds the status entry in a definition whose interval equals the given interval's ordinal.
 */
package com.valvalia.enterprise.sbh.util;

import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.Status;
import com.valvalia.sbh.StatusList;

public class SBHStatusHelper {




	public static Status getStatus (BusyHourInterval interval,BusyHourDefinition def)
	{
		StatusList statusList = def.getStatusList();
		int size = statusList.getStatusCount();
		for (int i=0;i<size;i++){
			Status status = statusList.getStatus(i);
			if (status.getInterval() == interval.getOrdinal()) return status;
		}
		// Reached when no status matches; callers get null.
		return null;
	}

}
