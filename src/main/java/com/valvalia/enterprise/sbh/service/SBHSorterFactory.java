/*
 * Creates the configured SBHSorter by reflection from the execution grouper class name in
 * SBHConfig. It returns null when no usable name is configured or when instantiation fails, so
 * callers must handle a null sorter.
 */
package com.valvalia.enterprise.sbh.service;

import com.valvalia.enterprise.sbh.conf.SBHConfig;
import com.watchmark.common.logging.LogHelper;

import org.apache.log4j.Logger;

/**
 * Retrieves an instance of the sorter to use
 * To use a different sorter, implement the SBHSorter interface
 * and specify the class name as the execution grouper in the SBH configuration
 * This has only weak type checking mechanism since we cannot require it to extend a class
 *
 * If you have not provided a grouper class in the config, then you will not get an instance.
 *
 */
public class SBHSorterFactory {
    
    private static final Logger logger =
        LogHelper.getLogger(FocalEntitySorter.class);
    /**
     * Returns the instance of the sorter to use. It could be null
     *
     * @return SBHSorter or null
     *
     */
    
	public static SBHSorter  getSorter() 
	{
        SBHConfig config = SBHConfig.getInstance();
        String grouperStr = config.getExecutionGrouper();
        // Null, empty and one-character names all count as not configured.
        if (grouperStr == null || grouperStr.length() <= 1) {
	        logger.info(new StringBuffer ("No grouper class defined").append(grouperStr).toString());
	        return null;
        }
        
	    SBHSorter sorter = null;
	    
	    try {
	        // The class needs a public no-argument constructor; any failure, including a failed
	        // cast, is logged and yields null.
	        sorter = (SBHSorter) Class.forName(grouperStr).newInstance();
	    } catch (Exception e) {
	        logger.error(new StringBuffer ("Failed to create grouper class").append(grouperStr).toString(),e);
        }
	    return sorter;
	}   
}
