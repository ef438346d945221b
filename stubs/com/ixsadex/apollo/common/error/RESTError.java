package com.ixsadex.apollo.common.error;

/** Stands in for the host platform's API error. */
public class RESTError extends RuntimeException {
    private final int httpStatus;

    public RESTError(int httpStatus, String message) {
        super(message);
        this.httpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return httpStatus;
    }
}
