package example;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.security.Principal;

import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.client.impl.UserGroupCacheImpl;
import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.wrapper.Site;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.io.FileReader;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Plays the host platform: loads a datasource type and its config from a properties file ("type"
 * names the type's class), creates the fetcher through the type's getFetcherClass() and runs one job.
 * Usage: Example CONFIG JOB [ARGS...]
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Properties file = new Properties();
        try (FileReader reader = new FileReader(args[0])) {
            file.load(reader);
        }
        AndaType type = (AndaType) Class.forName(file.getProperty("type")).getConstructor().newInstance();
        Map<String, Object> config = new HashMap<>();
        file.forEach((key, value) -> config.put((String) key, value));
        SharepointFetcher fetcher = (SharepointFetcher) type.getFetcherClass().getConstructor(AndaType.class, Map.class).newInstance(type, config);
        SharepointClient client = fetcher.getClient();
        String dsId = fetcher.getProperties().dsID;
        String collection = fetcher.getProperties().userGroupCacheCollectionName;
        SearchClusterComponent cluster = new SearchClusterComponent();
        try {
            Object result = run(args, type, client, dsId, collection, cluster);
            System.out.println(result instanceof Object[] ? String.join("\n", (String[]) result) : result);
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage() + (e.getCause() == null ? "" : " (" + e.getCause() + ")"));
        } finally {
            client.close();
            cluster.close();
        }
        System.exit(0);
    }

    private static Object run(String[] args, AndaType type, SharepointClient client, String dsId, String collection, SearchClusterComponent cluster) throws Exception {
        String job = args[1];
        Set<Principal> entitlements = new TreeSet<>((a, b) -> a.name().compareTo(b.name()));
        switch (job) {
            case "schema": return type.getSchema().properties.stream().map(Object::toString).toArray(String[]::new);
            case "suggest": return type.canHandleInput(args[2]);
            case "validate-links": client.validateLinks(); return "links are valid";
            case "validate-credentials": client.validateCredentials(); return "credentials are valid";
            case "top-sites": return urls(client.getTopLevelSites());
            case "sites": return urls(client.getSites(args[2]));
            case "lists": return client.getListOrLibraries(args[2]).stream().map(Example::describe).toArray(String[]::new);
            case "list-id": return client.getListIdByUrl(args[2], args[3]);
            case "changes": return describe(client.getListItemChangesSinceToken(args[2], args[3], args.length > 4 ? args[4] : null, 100));
            case "attachments": return client.getAttachments(args[2], args[3], args[4]).stream().map(a -> a.url).toArray(String[]::new);
            case "document":
                SharepointDocument document = client.getDocument(args[2]);
                try (InputStream content = document.getContent()) {
                    return document.contentType + ", " + document.length + " bytes:\n" + new String(content.readAllBytes());
                }
            case "groups-for-user":
                return new UserGroupCacheImpl().getGroupsForUser(dsId, cluster, entitlements, args[2], args[3], collection) + " " + entitlements;
            case "netbios-domain": return new UserGroupCacheImpl().getNetbiosDomainForUser(dsId, cluster, args[2], collection);
            case "groups-for-user-online":
                return new UserGroupCacheImpl().getGroupsForUserSpOnline(dsId, cluster, entitlements, args[2], collection) + " " + entitlements;
            default:
        }
        // the remaining jobs need the users and groups of the top-level sites, as a crawl loads them first
        client.getUsersAndGroupsFromSites();
        switch (job) {
            case "users-groups": return "users and groups loaded for " + String.join(", ", urls(client.getTopLevelSites()));
            case "sidecar":
                client.populateUserGroupsSidecarCollection(dsId, new FusionClient(cluster), cluster);
                return cluster.getSolrServer(collection).query(new org.apache.solr.client.solrj.SolrQuery("ds_id_s:" + dsId).setRows(1000))
                    .getResults().stream().map(d -> d.get("login_name_s") + " " + d.get("groups_ss")).sorted().toArray(String[]::new);
            case "list": return new TreeMap<>(client.getListMetadata(args[2], top(client, args[2]), args[3]));
            case "site": return new TreeMap<>(client.getSiteMetadata(args[2], top(client, args[2])));
            case "item":
                Map<String, Object> item = new HashMap<>();
                client.getListItemMetadata(args[2], top(client, args[2]), args[3], args[4], item);
                return new TreeMap<>(item);
            default: throw new IllegalArgumentException("Unknown job: " + job);
        }
    }

    /** The top-level site that holds the given site. */
    private static String top(SharepointClient client, String siteUrl) {
        String top = null;
        for (Site site : client.getTopLevelSites()) {
            if ((siteUrl + "/").startsWith(site.url) && (top == null || site.url.length() > top.length())) top = site.url;
        }
        return top;
    }

    private static String[] urls(java.util.Collection<Site> sites) {
        return sites.stream().map(s -> s.url).sorted().toArray(String[]::new);
    }

    private static String describe(Object o) {
        return ToStringBuilder.reflectionToString(o, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
