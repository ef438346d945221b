package com.ixsadex.apollo.client;

import com.ixsadex.apollo.client.response.FusionResponse;

import java.util.function.Function;

/** Stands in for the host platform's API client target: a resource to call (query parameters are taken and ignored). */
public class FusionTarget<T> {
    private final T resource;

    FusionTarget(T resource) {
        this.resource = resource;
    }

    public FusionTarget<T> queryParam(String name, Object value) {
        return this;
    }

    public FusionResponse run(Function<T, FusionResponse> call) {
        return call.apply(resource);
    }
}
