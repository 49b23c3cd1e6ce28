/*
 * Collects the distinct entity names used across a list of busy hour definitions, in first-seen
 * order. For each definition it takes the focal entity, then the determiner's entity, then the
 * entity of each busy hour value.
 */
package com.valvalia.enterprise.sbh.util;

import com.valvalia.sbh.BusyHourDefinition;
import com.valvalia.sbh.BusyHourDefinitionList;
import com.valvalia.sbh.BusyHourValue;
import com.valvalia.sbh.BusyHourValues;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class SBHEntityParser 
{
	
	private List entities = new ArrayList();
	
	public SBHEntityParser(BusyHourDefinitionList list)
	{
		for (Enumeration e1 = list.enumerateBusyHourDefinition();
				e1.hasMoreElements(); ) 
		{				
			BusyHourDefinition d = (BusyHourDefinition)e1.nextElement();
			
			add(d.getFocalEntity());
			
			add(d.getBusyHourDeterminer().getEntity());				
			
			BusyHourValues values = d.getBusyHourValues();
			
			if ( (values != null) && (values.getBusyHourValueCount() > 0) )
			{
				for (Enumeration 
						e2 = values.enumerateBusyHourValue();
						e2.hasMoreElements(); )
				{
					BusyHourValue v =  (BusyHourValue) e2.nextElement();
					add(v.getEntity());
				}
			}
		}
	}
	
	private void add(String e)
	{
		// List.contains compares with equals, so a repeated name is kept once, at its first
		// position.
		if ( !entities.contains(e) ) 
		{
			entities.add(e);
		}
	}
	
	public List getEntities() {
		return entities;
	}
	
	

}
