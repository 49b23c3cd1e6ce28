/* Stand-in for the platform's expression leaf holding a number. */
package com.watchmark.common.expressions.basic;

import com.watchmark.common.expressions.WmExpNode;

import java.util.Collections;
import java.util.List;

public class WmExpConstantNode implements WmExpNode {

    private String value;

    public WmExpConstantNode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public List getChildren() {
        return Collections.EMPTY_LIST;
    }

    public String toString() {
        return value;
    }
}
