/* Stand-in for the platform's expression operator node (+ - * / or unary -). */
package com.watchmark.common.expressions.basic;

import com.watchmark.common.expressions.WmExpNode;

import java.util.List;

public class WmExpOperatorNode implements WmExpNode {

    private String operator;
    private List children;

    /** @param children the operand nodes, one for unary minus, two otherwise */
    public WmExpOperatorNode(String operator, List children) {
        this.operator = operator;
        this.children = children;
    }

    public String getOperator() {
        return operator;
    }

    public List getChildren() {
        return children;
    }

    public String toString() {
        if (children.size() == 1) {
            return "(" + operator + children.get(0) + ")";
        }
        return "(" + children.get(0) + " " + operator + " " + children.get(1) + ")";
    }
}
