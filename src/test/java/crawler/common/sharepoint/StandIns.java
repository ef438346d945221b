package crawler.common.sharepoint;

import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.type.SharepointAndaType;

import crawler.common.sharepoint.client.SharepointClient;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.LdapServer;
import standin.SharepointServer;

/**
 * Starts the SharePoint and LDAP stand-ins with the test data, and makes datasources against them as
 * the host does.
 */
public abstract class StandIns {
    protected static SharepointServer sharepoint;
    protected static LdapServer ldap;
    /** The start link's site, as the client names it. */
    protected static String site;

    @BeforeClass
    public static void startStandIns() throws Exception {
        sharepoint = new SharepointServer(0, Path.of("src/test/resources/sharepoint.xml"));
        ldap = new LdapServer(0, Path.of("src/test/resources/directory.ldif"));
        site = "http://localhost:" + sharepoint.port() + "/sites/a/";
    }

    @AfterClass
    public static void stopStandIns() {
        sharepoint.stop();
        ldap.stop();
    }

    /** A copy of the test's SharePoint data with texts replaced: each one by the one after it. */
    protected static Path data(String... fromTo) throws IOException {
        String data = Files.readString(Path.of("src/test/resources/sharepoint.xml"));
        for (int i = 0; i < fromTo.length; i += 2) {
            data = data.replace(fromTo[i], fromTo[i + 1]);
        }
        return Files.writeString(Files.createTempFile("sharepoint", ".xml"), data);
    }

    /** The config map of a datasource against the stand-ins, with the given keys and values on top. */
    protected static Map<String, Object> config(int port, String... keysAndValues) {
        Map<String, Object> config = new HashMap<>(Map.of("id", "ds1", "startLinks", "http://localhost:" + port + "/sites/a",
            "f.username", "crawler", "f.password", "secret", "f.domain", "CORP", "f.ldap_host", "localhost",
            "f.ldap_port", String.valueOf(ldap.port()), "f.ldap_search_base", "dc=corp,dc=test"));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            config.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return config;
    }

    /** The fetcher, created as the host creates it: through the type's fetcher class. */
    protected static SharepointFetcher fetcher(AndaType type, Map<String, Object> config) throws Exception {
        return (SharepointFetcher) type.getFetcherClass().getConstructor(AndaType.class, Map.class).newInstance(type, config);
    }

    protected static SharepointClient client(String... keysAndValues) throws Exception {
        return fetcher(new SharepointAndaType(), config(sharepoint.port(), keysAndValues)).getClient();
    }
}
