package com.valvalia.enterprise.sbh.service;

import com.valvalia.sbh.BusyHourDefinitionList;

import java.util.HashMap;

/**
 * Interface that provides the method definition for sorting.
 *
 */
public interface SBHSorter {
    /**
     * Returns a HashMap where the Key is the Group ID and the value is a list of BusyHourDefinitions
     *
     * @param bhdl all the sbh definitions
     *
     * @return HashMap
     *
     */

    public HashMap groupSBHs(BusyHourDefinitionList bhdl);
    /**
     * Returns a short description used for logging
     */
    public String getDescription();

}
