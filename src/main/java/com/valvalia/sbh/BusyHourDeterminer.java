/*
 * The busy-hour-determiner element: the field whose highest (or lowest) hourly value picks the
 * busy hour.
 */
package com.valvalia.sbh;

public class BusyHourDeterminer extends BusyHourFieldType implements java.io.Serializable {
    public BusyHourDeterminer() {
        super();
    }
}
