package com.ixsadex.apollo.client;

import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.component.SearchClusterComponent;

/** Stands in for the host platform's API client; its one resource creates collections in the given search cluster. */
public class FusionClient {
    private final SearchClusterComponent cluster;

    public FusionClient(SearchClusterComponent cluster) {
        this.cluster = cluster;
    }

    public <T> FusionTarget<T> target(Class<T> resource) {
        return new FusionTarget<>(resource.cast(new CollectionClientResource(cluster.cores)));
    }
}
