/*
 * A busy-hour-value element: a field whose value is stored for each busy hour found.
 */
package com.valvalia.sbh;

public class BusyHourValue extends BusyHourFieldType implements java.io.Serializable {
    public BusyHourValue() {
        super();
    }
}
