/*
 * Contract for building the busy-hour table of a given name for an entity.
 */
package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.expressions.WmEntity;

public interface SBHEntityTableCreator {
	public void createTable(WmEntity entity, String variant);
}
