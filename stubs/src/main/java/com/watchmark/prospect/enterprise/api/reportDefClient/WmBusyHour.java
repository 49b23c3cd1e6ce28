/* Stand-in for the platform's report definition API: a busy hour a report is restricted to. */
package com.watchmark.prospect.enterprise.api.reportDefClient;

public class WmBusyHour {

    public WmBusyHour() {
    }
}
