/* Stand-in for the platform's report definition API: an entity named in a report definition. */
package com.watchmark.prospect.enterprise.api;

public class WmApiEntity {

    private final String entityName;

    public WmApiEntity(String entityName) {
        this.entityName = entityName;
    }
}
