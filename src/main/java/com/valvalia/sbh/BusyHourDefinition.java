/*
 * The busy-hour-definition element; all of its content is declared by BusyHourDefinitionType.
 */
package com.valvalia.sbh;

public class BusyHourDefinition extends BusyHourDefinitionType implements java.io.Serializable {
    public BusyHourDefinition() {
        super();
    }
}
