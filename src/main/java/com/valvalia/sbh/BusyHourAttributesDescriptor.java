/*
 * Castor descriptor of BusyHourAttributes, found by Castor through its name: the introspected
 * fields and rank-count.
 */
package com.valvalia.sbh;

/**
 * Castor finds this class through its name and uses the mapping the constructor builds once,
 * through the IntrospectedDescriptor base.
 */
public class BusyHourAttributesDescriptor extends IntrospectedDescriptor {
    public BusyHourAttributesDescriptor() {
        // rank-count becomes element text stored in _rankCount. The anonymous Handler reads and
        // writes it, because introspection leaves the enumerated type out.
        super(com.valvalia.sbh.BusyHourAttributes.class, "busy-hour-attributes",
            com.valvalia.sbh.types.RankType.class, "_rankCount", "rank-count", new Handler() {
                // Returns null when no rank count was set.
                public java.lang.Object getValue(java.lang.Object object) {
                    return ((com.valvalia.sbh.BusyHourAttributes) object).getRankCount();
                }

                // The enum field handler that the base class wraps around this one has already
                // turned value into a RankType, so the cast holds for element text.
                public void setValue(java.lang.Object object, java.lang.Object value) {
                    ((com.valvalia.sbh.BusyHourAttributes) object).setRankCount(
                        (com.valvalia.sbh.types.RankType) value);
                }
            });
    }
}
