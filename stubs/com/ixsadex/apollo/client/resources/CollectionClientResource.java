package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;

import java.util.Map;

import org.apache.solr.core.CoreContainer;

/** Stands in for the host platform's collections API: a collection is a core made from the configset "sidecar". */
public class CollectionClientResource {
    private final CoreContainer cores;

    public CollectionClientResource(CoreContainer cores) {
        this.cores = cores;
    }

    public FusionResponse createCollection(Collection collection, boolean ignored) {
        synchronized (cores) {
            if (cores.getCoreDescriptor(collection.id) != null) {
                return new FusionResponse(new RESTError(400, "collection already exists: " + collection.id));
            }
            cores.create(collection.id, Map.of("configSet", "sidecar"));
            return new FusionResponse(null);
        }
    }
}
