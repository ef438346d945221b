package com.ixsadex.apollo.common.models;

import java.util.Date;

/** Stands in for the host platform's collection model; only the name is used. */
public class Collection {
    public final String id;

    public Collection(String id, Date createdAt, String searchClusterId, int replicationFactor, Object solrParams, Object properties) {
        this.id = id;
    }
}
