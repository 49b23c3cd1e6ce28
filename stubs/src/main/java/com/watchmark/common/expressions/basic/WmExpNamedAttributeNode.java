/* Stand-in for the platform's expression leaf naming a field: {&TABLE.COLUMN} or {FIELD NAME}. */
package com.watchmark.common.expressions.basic;

import com.watchmark.common.expressions.WmExpNode;
import com.watchmark.common.expressions.WmField;

import java.util.Collections;
import java.util.List;

public class WmExpNamedAttributeNode implements WmExpNode {

    private WmField attribute;

    /** @param attribute a WmStoredField for {&amp;TABLE.COLUMN}, a WmCalcField for {NAME} */
    public WmExpNamedAttributeNode(WmField attribute) {
        this.attribute = attribute;
    }

    public WmField getAttribute() {
        return attribute;
    }

    /**
     * @return the node itself: a walk over the children of any field's expression then meets the field's
     *         references even when the whole expression is one reference (FieldHelper.getTrafficTables);
     *         a walker must not descend into a named node's children
     */
    public List getChildren() {
        return Collections.singletonList(this);
    }

    public String toString() {
        return "{" + attribute + "}";
    }
}
