package com.ixsadex.apollo.component;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.core.CoreContainer;
import org.apache.solr.core.NodeConfig;

/** Stands in for the host platform's search cluster: an embedded Solr in the folder of the setting stubs.solrHome. */
public class SearchClusterComponent implements AutoCloseable {
    public final CoreContainer cores;

    public SearchClusterComponent() throws IOException {
        Path home = Files.createDirectories(Path.of(System.getProperty("stubs.solrHome", "target/solr-home")).toAbsolutePath());
        cores = new CoreContainer(new NodeConfig.NodeConfigBuilder("stubs", home)
                .setConfigSetBaseDirectory(Path.of("stubs/solr/configsets").toAbsolutePath().toString()).build());
        cores.load();
    }

    public void getCollection(String name) {
        if (cores.getCoreDescriptor(name) == null) {
            throw new IllegalArgumentException("No collection " + name);
        }
    }

    public SolrClient getSolrServer(String name) {
        return new EmbeddedSolrServer(cores, name);
    }

    @Override
    public void close() {
        cores.shutdown();
    }
}
