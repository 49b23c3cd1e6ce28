/* Stand-in for the platform dictionary's path between an entity and an entity above it. */
package com.watchmark.common.expressions;

import com.watchmark.common.expressions.nc.WmNCField;

public class EntityConnection {

    private WmEntity parent;
    private WmEntity child;
    private WmNCField[] path;

    public EntityConnection(WmEntity parent, WmEntity child, WmNCField[] path) {
        this.parent = parent;
        this.child = child;
        this.path = path;
    }

    /**
     * @return one step per entity from the child upward, the parent excluded; path[0] is the child's
     *         NC table
     */
    public WmNCField[] getPath() {
        return path;
    }

    public String toString() {
        return child + " -> " + parent;
    }
}
