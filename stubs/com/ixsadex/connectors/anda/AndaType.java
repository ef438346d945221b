package com.ixsadex.connectors.anda;

import com.ixsadex.apollo.pipeline.schema.ObjectType;

import crawler.fetch.Fetcher;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stands in for the host platform's base class of datasource types. */
public abstract class AndaType {
    public final String repoName;
    public final String description;
    public final String title;

    public AndaType(String repoName, String description, String title) {
        this.repoName = repoName;
        this.description = description;
        this.title = title;
    }

    public abstract Class<? extends Fetcher> getFetcherClass();

    public abstract String[] getFetcherProperties();

    public abstract LinkedHashMap<String, String[]> getFetcherPropertyGroups();

    public abstract Map<String, Object> getGlobalStaticProperties();

    protected abstract String[] getLimitDocumentsProps();

    protected abstract String[] getRecrawlRulesProps();

    protected abstract String[] getCrawlPerformanceProps();

    protected abstract boolean enableSecurityTrimming();

    public abstract ObjectType getSchema();

    public abstract boolean canHandleInput(String input);
}
