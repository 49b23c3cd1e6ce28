/*
 * Castor descriptor of BusyHourAttributes, found by Castor through its name. Castor's
 * introspection skips rankCount because RankType has no public constructor, so this descriptor
 * takes the introspected fields and adds rank-count as text, converted by RankType.valueOf and
 * toString.
 */
package com.valvalia.sbh;

public class BusyHourAttributesDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {
    public BusyHourAttributesDescriptor() {
        super(com.valvalia.sbh.BusyHourAttributes.class, "busy-hour-attributes");
        org.exolab.castor.xml.XMLClassDescriptor introspected;
        try {
            introspected = new org.exolab.castor.xml.Introspector().generateClassDescriptor(
                com.valvalia.sbh.BusyHourAttributes.class);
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
                return ((com.valvalia.sbh.BusyHourAttributes) object).getRankCount();
            }

            public void setValue(java.lang.Object object, java.lang.Object value) {
                ((com.valvalia.sbh.BusyHourAttributes) object).setRankCount(
                    (com.valvalia.sbh.types.RankType) value);
            }

            public java.lang.Object newInstance(java.lang.Object parent) {
                return null;
            }
        };
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc =
            new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(com.valvalia.sbh.types.RankType.class,
                "_rankCount", "rank-count", org.exolab.castor.xml.NodeType.Element);
        desc.setHandler(new org.exolab.castor.xml.handlers.EnumFieldHandler(
            com.valvalia.sbh.types.RankType.class, handler));
        desc.setImmutable(true);
        addFieldDescriptor(desc);
    }
}
