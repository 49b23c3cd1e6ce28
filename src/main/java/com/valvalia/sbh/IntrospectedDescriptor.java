/*
 * Castor descriptor base of the binding classes whose properties include an enumerated type
 * (RankType, DeterminerType). Castor's introspection skips those properties because the types
 * have no public constructor, so the descriptor takes the introspected fields and adds the
 * enumerated one as element text, converted by the type's valueOf and toString.
 */
package com.valvalia.sbh;

abstract class IntrospectedDescriptor extends org.exolab.castor.xml.util.XMLClassDescriptorImpl {
    IntrospectedDescriptor(java.lang.Class type, java.lang.String xmlName, java.lang.Class enumType,
            java.lang.String fieldName, java.lang.String elementName,
            org.exolab.castor.xml.XMLFieldHandler handler) {
        super(type, xmlName);
        org.exolab.castor.xml.XMLClassDescriptor introspected;
        try {
            introspected = new org.exolab.castor.xml.Introspector().generateClassDescriptor(type);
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
        org.exolab.castor.xml.util.XMLFieldDescriptorImpl desc =
            new org.exolab.castor.xml.util.XMLFieldDescriptorImpl(enumType, fieldName, elementName,
                org.exolab.castor.xml.NodeType.Element);
        desc.setHandler(new org.exolab.castor.xml.handlers.EnumFieldHandler(enumType, handler));
        desc.setImmutable(true);
        addFieldDescriptor(desc);
    }

    /** Handler of the enumerated property; newInstance is never needed for element text. */
    abstract static class Handler extends org.exolab.castor.xml.XMLFieldHandler {
        public java.lang.Object newInstance(java.lang.Object parent) {
            return null;
        }
    }
}
