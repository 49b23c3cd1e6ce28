/*
 * Defines three fixed interval constants, daily, weekly and monthly, with ordinals 0 to 2 on top
 * of com.comnitel.util.Enum, and keeps them in an array indexed by ordinal for lookup and
 * deserialization.
 */
package com.valvalia.enterprise.sbh.util;

import com.comnitel.util.LocalResource;

import java.io.ObjectStreamException;
import java.util.Iterator;

public class BusyHourInterval extends com.comnitel.util.Enum {

    public static BusyHourInterval DAILY =
            new BusyHourInterval(0, "daily", new LocalResource("resources/enum/interval"));
    public static BusyHourInterval WEEKLY =
            new BusyHourInterval(1, "weekly", new LocalResource("resources/enum/interval"));
    public static BusyHourInterval MONTHLY =
            new BusyHourInterval(2, "monthly", new LocalResource("resources/enum/interval"));
    /**
     * Array order must match the ordinals, since readResolve and getEnumeration index into it.
     */
    private static BusyHourInterval[] intervals =
            {DAILY, WEEKLY, MONTHLY};

    protected BusyHourInterval(int ordinal, String key, LocalResource descriptor) {
        super(ordinal, key, descriptor);
    }

    public Iterator iterator() {
        return new EnumIterator(this,
                DAILY,
                intervals);
    }

    /**
     * Returns the shared constant, so a deserialized interval is the same object as DAILY, WEEKLY
     * or MONTHLY.
     */
    protected Object readResolve() throws ObjectStreamException {
        return intervals[ordinal];  // Canonicalize
    }

    public static com.comnitel.util.Enum getEnumeration(int enumValue) {
        return com.comnitel.util.Enum.getEnumeration(
                enumValue,
                intervals);
    }

}
