/*
 * Root of the busy hour definition XML: the definitions in document order. Castor maps it by
 * introspection, so the root element is busy-hour-definition-list and each entry a
 * busy-hour-definition element; unmarshalling fills the list through addBusyHourDefinition.
 */
package com.valvalia.sbh;

public class BusyHourDefinitionList implements java.io.Serializable {
    private java.util.ArrayList _busyHourDefinitionList = new java.util.ArrayList();

    public BusyHourDefinitionList() {
        super();
    }

    public void addBusyHourDefinition(com.valvalia.sbh.BusyHourDefinition vBusyHourDefinition) {
        _busyHourDefinitionList.add(vBusyHourDefinition);
    }

    public java.util.Enumeration enumerateBusyHourDefinition() {
        return java.util.Collections.enumeration(_busyHourDefinitionList);
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to getBusyHourDefinitionCount() - 1.
     */
    public com.valvalia.sbh.BusyHourDefinition getBusyHourDefinition(int index) {
        return (com.valvalia.sbh.BusyHourDefinition) _busyHourDefinitionList.get(index);
    }

    /**
     * Returns a copy; changing the array does not change the list.
     */
    public com.valvalia.sbh.BusyHourDefinition[] getBusyHourDefinition() {
        return (com.valvalia.sbh.BusyHourDefinition[]) _busyHourDefinitionList.toArray(
            new com.valvalia.sbh.BusyHourDefinition[_busyHourDefinitionList.size()]);
    }

    public int getBusyHourDefinitionCount() {
        return _busyHourDefinitionList.size();
    }
}
