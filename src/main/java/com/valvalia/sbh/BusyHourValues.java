/*
 * The busy-hour-values element: the busy-hour-value entries in document order, filled by Castor
 * through addBusyHourValue.
 */
package com.valvalia.sbh;

public class BusyHourValues implements java.io.Serializable {
    /**
     * Keeps entries in insertion order, with duplicates and nulls as given; the accessors cast
     * each entry back to BusyHourValue.
     */
    private java.util.ArrayList _busyHourValueList = new java.util.ArrayList();

    public BusyHourValues() {
        super();
    }

    public void addBusyHourValue(com.valvalia.sbh.BusyHourValue vBusyHourValue) {
        _busyHourValueList.add(vBusyHourValue);
    }

    /**
     * The enumeration walks the live list, so adding a value while it is being read can throw
     * ConcurrentModificationException.
     */
    public java.util.Enumeration enumerateBusyHourValue() {
        return java.util.Collections.enumeration(_busyHourValueList);
    }

    /**
     * Throws IndexOutOfBoundsException outside 0 to getBusyHourValueCount() - 1.
     */
    public com.valvalia.sbh.BusyHourValue getBusyHourValue(int index) {
        return (com.valvalia.sbh.BusyHourValue) _busyHourValueList.get(index);
    }

    /**
     * Builds a new array sized to the list. An empty list gives a zero-length array, never null.
     */
    public com.valvalia.sbh.BusyHourValue[] getBusyHourValue() {
        return (com.valvalia.sbh.BusyHourValue[]) _busyHourValueList.toArray(
            new com.valvalia.sbh.BusyHourValue[_busyHourValueList.size()]);
    }

    public int getBusyHourValueCount() {
        return _busyHourValueList.size();
    }
}
