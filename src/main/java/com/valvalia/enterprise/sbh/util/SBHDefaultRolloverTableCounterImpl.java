/*
 * Keeps one integer per entity table root in sbh_entity_table_counter, which the table resolver
 * uses to pick the overflow table variant. It also reports a table's column count from
 * all_tab_columns. Each statement is built by string concatenation, with names passed through
 * quote first.
 */
package com.valvalia.enterprise.sbh.util;

import com.watchmark.common.util.sql.WmSqlSimpleQuery;
import com.watchmark.common.util.sql.WmSqlUpdate;

import java.sql.Connection;

public class SBHDefaultRolloverTableCounterImpl 
implements SBHRolloverTableCounter 
{
	
	private Connection c = null;
	
	public SBHDefaultRolloverTableCounterImpl(Connection connection) 
	{
		this.c = connection;
	}

	// escapes single quotes for use inside an SQL string literal
	private static String quote(String value)
	{
		// Doubling each quote turns O'X into the literal 'O''X'; null passes through and
		// StringBuffer appends it as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	////////////////////////////////////////////////////////////////
	// Counter Methods
	////////////////////////////////////////////////////////////////

	public int count(String tableRoot) 
	{	
		String query = new StringBuffer()
		.append("\nSELECT table_count FROM sbh_entity_table_counter ")
		.append("\nWHERE entity_table_root = '").append(quote(tableRoot)).append("'")
		.toString();
		// -1 is the fallback handed to executeForInt, and the resolver reads -1 as no counter row
		// for this root yet.
		return new WmSqlSimpleQuery(query).executeForInt(c, -1);
	}

	public void update(String tableRoot, int newValue) 
	{
		String update = new StringBuffer()
		.append("UPDATE sbh_entity_table_counter ")
		.append("\n SET table_count = ")
		.append(newValue)
		.append("\n WHERE entity_table_root = '").append(quote(tableRoot)).append("'")
		.toString();
		new WmSqlUpdate(update).execute(c);
	}

	public void initialize(String tableRoot, int initialValue) 
	{
		new WmSqlUpdate(
			new StringBuffer()
			.append("INSERT INTO sbh_entity_table_counter (entity_table_root, table_count) ")
			.append("VALUES ('").append(quote(tableRoot)).append("', ").append(initialValue).append(")") 
			.toString()
		).execute(c);

	}
	
	public int getColumnCount(String tableName)
	{
		// Both sides are upper-cased, so a lower-case name still matches; 0 is the fallback, and
		// the resolver treats that as a table below its column limit.
		return new WmSqlSimpleQuery(
				new StringBuffer()
				.append("SELECT count(*) FROM all_tab_columns ")
				.append("WHERE upper( table_name ) = '").append(quote(tableName.toUpperCase())).append("'")
				.toString()
		).executeForInt(c, 0);
	}

}
