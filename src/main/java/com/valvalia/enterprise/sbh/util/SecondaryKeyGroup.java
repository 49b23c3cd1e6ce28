/*
 * Groups secondary keys, and two groups are equal when each contains every key of the other.
 */
package com.valvalia.enterprise.sbh.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SecondaryKeyGroup
{
	List keys = null;

	public SecondaryKeyGroup()
	{
		keys = new ArrayList();
	}

	public void add(SecondaryKey key)
	{
		keys.add(key);
	}

	public int hashCode()
	{
		return new HashSet(keys).hashCode();
	}

	/**
	 * Membership is checked in both directions using SecondaryKey.equals, so order and repeats do
	 * not matter; [a, a, b] equals [b, a].
	 */
	public boolean equals(Object o)
	{
		if (this == o) return true;
		if (!(o instanceof SecondaryKeyGroup)) return false;
		SecondaryKeyGroup that = (SecondaryKeyGroup)o;
		int size = this.keys.size();
		for (int i=0;i<size;i++){
			if (!(that.keys.contains(this.keys.get(i)))) return false;
		}
		int size2 = that.keys.size();
		for (int i=0;i<size2;i++){
			if (!(this.keys.contains(that.keys.get(i)))) return false;
		}
		return true;
	}
	public String getString()
	{
		return keys.toString();
	}
}
