/*
 * Castor descriptor of BusyHourDefinition, found by Castor through its name: the introspected
 * fields (those of BusyHourDefinitionType included) and determiner-type ("min" or "max").
 */
package com.valvalia.sbh;

public class BusyHourDefinitionDescriptor extends IntrospectedDescriptor {
    public BusyHourDefinitionDescriptor() {
        super(com.valvalia.sbh.BusyHourDefinition.class, "busy-hour-definition",
            com.valvalia.sbh.types.DeterminerType.class, "_determinerType", "determiner-type", new Handler() {
                public java.lang.Object getValue(java.lang.Object object) {
                    return ((com.valvalia.sbh.BusyHourDefinitionType) object).getDeterminerType();
                }

                public void setValue(java.lang.Object object, java.lang.Object value) {
                    ((com.valvalia.sbh.BusyHourDefinitionType) object).setDeterminerType(
                        (com.valvalia.sbh.types.DeterminerType) value);
                }
            });
    }
}
