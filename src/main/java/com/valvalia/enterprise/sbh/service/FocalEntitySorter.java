/*
 * Splits a list of busy hour definitions into groups keyed by focal entity string, each group a
 * BusyHourDefinitionList, so that definitions for the same entity can be run together.
 */
package com.valvalia.enterprise.sbh.service;

import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.watchmark.common.logging.LogHelper;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class FocalEntitySorter implements SBHSorter {

	private static final Logger logger = LogHelper.getLogger(FocalEntitySorter.class);
	

	public HashMap groupSBHs(BusyHourDefinitionList bhList) {
		
		HashMap focalToSBH = new HashMap();
		BusyHourDefinition[] bhDefs = bhList.getBusyHourDefinition();
		
		logger.info("Grouping a list of SBHs for execution");
		for (int i = 0; i < bhDefs.length; i++) {
			BusyHourDefinition bhDef = bhDefs[i];
			// Definitions with equal focal entities share one group, and a null entity works as a
			// key too, since HashMap allows one null key.
			String focalEntity = bhDef.getFocalEntity();
			// If exists then the list will exist
			if (focalToSBH.containsKey(focalEntity)) {
				BusyHourDefinitionList list = (BusyHourDefinitionList) focalToSBH.get(focalEntity);
				list.addBusyHourDefinition(bhDef);
				logger.info("Added SBH" + bhDef.getName() + " to the focal group" + focalEntity);
			} else {
				// The first definition seen for an entity starts its list; later ones are
				// appended, so each group keeps the input order.
				BusyHourDefinitionList newBHList = new BusyHourDefinitionList();
				newBHList.addBusyHourDefinition(bhDef);
				focalToSBH.put(focalEntity, newBHList);
				logger.info("Added SBH" + bhDef.getName() + " to the focal group" + focalEntity);
			}
		}
		return focalToSBH;
	}

	public String getDescription() {
		return " Grouped by focal Entity ";
	}

}
