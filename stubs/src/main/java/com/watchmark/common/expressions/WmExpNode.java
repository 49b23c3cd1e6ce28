/* Stand-in for the platform's expression tree node. */
package com.watchmark.common.expressions;

import java.util.List;

public interface WmExpNode {

    /** @return the operand nodes (WmExpNode), empty for a leaf */
    List getChildren();
}
