/*
 * Value object identifying one secondary key by table, key order, field name and entity id, with
 * equality and hashing over all four.
 */
package com.valvalia.enterprise.sbh.util;

public class SecondaryKey
{
	String tableName = null;
	int secondaryKeyOrder = 0;
	String fieldName = null;
	int entityId = -1;

	public SecondaryKey(String table, int order, String field, int entityId)
	{
		this.tableName = table;
		this.secondaryKeyOrder = order;
		this.fieldName = field;
		this.entityId = entityId;
	}

    public int getEntityId() {
        return entityId;
    }

    public void setEntityId(int entityId) {
        this.entityId = entityId;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
}

     public int getSecondaryKeyOrder() {
        return secondaryKeyOrder;
    }

    public void setSecondaryKeyOrder(int secondaryKeyOrder) {
        this.secondaryKeyOrder = secondaryKeyOrder;
    }

    public String getTableId() {
        return tableName;
    }

    public void setTableId(String tableName) {
        this.tableName = tableName;
    }

    public int hashCode()
	{
		// Hashes the concatenated text of the four fields, matching equals; for example field "A",
		// entity 3, table "T", order 1 hashes "A3T1". Changing a field through a setter changes
		// this value.
		return new StringBuffer().append(fieldName).append(entityId).append(tableName).append(secondaryKeyOrder).toString().hashCode();
	}

	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof SecondaryKey)) return false;
		SecondaryKey that = (SecondaryKey)o;
		// All four fields must match for two keys to be equal.
		if (tableName.equals(that.tableName))
			if (secondaryKeyOrder == that.secondaryKeyOrder)
				if (entityId == that.entityId)
					if (fieldName.equals(that.fieldName)) return true;
		return false;
	}

	public String getString()
	{
		return new StringBuffer("Table: ").append(tableName).append(", FieldName: ").append(fieldName).append(", EntityId: ").append(entityId).append(", SecondaryKeyOrder: ").append(secondaryKeyOrder).toString();
	}
}
