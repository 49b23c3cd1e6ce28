/*
 * Castor descriptor of BusyHourDefinition, found by Castor through its name. Castor's
 * introspection skips determinerType because DeterminerType has no public constructor, so this
 * descriptor takes the introspected fields (those of BusyHourDefinitionType included) and adds
 * determiner-type as text ("min" or "max"), converted by DeterminerType.valueOf and toString.
 */
package com.valvalia.sbh;

public class BusyHourDefinitionDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {
    public BusyHourDefinitionDescriptor() {
        super(com.valvalia.sbh.BusyHourDefinition.class, "busy-hour-definition");
        org.exolab.castor.xml.XMLClassDescriptor introspected;
        try {
            introspected = new org.exolab.castor.xml.Introspector().generateClassDescriptor(
                com.valvalia.sbh.BusyHourDefinition.class);
        } catch (org.exolab.castor.xml.MarshalException e) {
            throw new IllegalStateException(e.toString());
        }
        org.exolab.castor.xml.XMLFieldDescriptor[] fields = introspected.getAttributeDescriptors();
        for (int i = 0; i < fields.length; i++) {
            addFieldDescriptor(fields[i]);
        }
        fields = introspected.getElementDescriptors();
        for (int i = 0; i < fields.length; i++) {
            addFieldDescriptor(fields[i]);
        }

        org.exolab.castor.xml.XMLFieldHandler handler = new org.exolab.castor.xml.XMLFieldHandler() {
            public java.lang.Object getValue(java.lang.Object object) {
                return ((com.valvalia.sbh.BusyHourDefinitionType) object).getDeterminerType();
            }

            public void setValue(java.lang.Object object, java.lang.Object value) {
                ((com.valvalia.sbh.BusyHourDefinitionType) object).setDeterminerType(
                    (com.valvalia.sbh.types.DeterminerType) value);
            }

            public java.lang.Object newInstance(java.lang.Object parent) {
                return null;
            }
        };
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc =
            new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.valvalia.sbh.types.DeterminerType.class,
                "_determinerType", "determiner-type", org.exolab.castor.xml.NodeType.Element);
        desc.setHandler(new org.exolab.castor.xml.handlers.EnumFieldHandler(
            com.valvalia.sbh.types.DeterminerType.class, handler));
        desc.setImmutable(true);
        addFieldDescriptor(desc);
    }
}
