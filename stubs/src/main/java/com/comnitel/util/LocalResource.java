/* Stand-in for the platform's resource bundle handle (keeps the bundle name). */
package com.comnitel.util;

import java.io.Serializable;

public class LocalResource implements Serializable {

    private String bundleName;

    /** @param bundleName name of the resource bundle, e.g. "resources/enum/interval" */
    public LocalResource(String bundleName) {
        this.bundleName = bundleName;
    }
}
