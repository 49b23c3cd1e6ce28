/* Stand-in for the platform's typesafe enumeration base class (ordinal, key, iteration over all values). */
package com.comnitel.util;

import java.io.Serializable;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class Enum implements Serializable {

    protected int ordinal;
    private String key;
    private LocalResource descriptor;

    /**
     * @param ordinal    position of the value among all values
     * @param key        name of the value, also its toString()
     * @param descriptor bundle describing the values
     */
    protected Enum(int ordinal, String key, LocalResource descriptor) {
        this.ordinal = ordinal;
        this.key = key;
        this.descriptor = descriptor;
    }

    public int getOrdinal() {
        return ordinal;
    }

    /** @return the value of all with the given ordinal, null when there is none */
    public static Enum getEnumeration(int value, Enum[] all) {
        for (int i = 0; i < all.length; i++) {
            if (all[i].ordinal == value) {
                return all[i];
            }
        }
        return null;
    }

    /** @return an iterator over all values of the enumeration */
    public abstract Iterator iterator();

    /** @return the key */
    public String toString() {
        return key;
    }

    /** Iterates over the values of all in order, starting at first. */
    public static class EnumIterator implements Iterator {

        private Enum[] all;
        private int next;

        public EnumIterator(Enum current, Enum first, Enum[] all) {
            this.all = all;
            while (next < all.length && all[next] != first) {
                next++;
            }
            if (next == all.length) {
                next = 0;
            }
        }

        public boolean hasNext() {
            return next < all.length;
        }

        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return all[next++];
        }
    }
}
