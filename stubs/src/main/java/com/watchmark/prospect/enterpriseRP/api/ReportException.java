/* Stand-in for the platform's report engine: its unchecked failure, the reason being its cause. */
package com.watchmark.prospect.enterpriseRP.api;

public class ReportException extends RuntimeException {

    public ReportException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
