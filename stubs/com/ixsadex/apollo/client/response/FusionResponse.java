package com.ixsadex.apollo.client.response;

import com.ixsadex.apollo.common.error.RESTError;

/** Stands in for the host platform's API response: failed when it holds an error. */
public class FusionResponse {
    private final RESTError error;

    public FusionResponse(RESTError error) {
        this.error = error;
    }

    public void throwIfFailed() {
        if (error != null) {
            throw error;
        }
    }
}
