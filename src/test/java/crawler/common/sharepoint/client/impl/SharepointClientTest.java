/*
 * Runs SharepointClient against the local SharepointServer that the StandIns base class starts,
 * where site is the URL of site /a/ with a trailing slash. Each test builds a client or fetcher
 * from a config that holds the server's port plus key/value overrides. The tests cover start-link
 * checks, credential checks, site and list discovery, ACL metadata, change tokens, downloads,
 * retries and connection release. Metadata calls need getUsersAndGroupsFromSites to run first,
 * because item lookups throw IllegalStateException for sites whose users and groups were not
 * loaded.
 */
package crawler.common.sharepoint.client.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixsadex.connectors.anda.type.SharepointAndaType;
import com.sun.net.httpserver.HttpServer;

import crawler.common.sharepoint.StandIns;
import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.exception.SharepointException;
import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.Test;

import standin.SharepointServer;

public class SharepointClientTest extends StandIns {

    /**
     * Reads the whole body into a String with the platform default charset, and try-with-resources
     * closes the stream even if reading fails.
     */
    private static String content(SharepointDocument document) throws Exception {
        try (InputStream in = document.getContent()) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void validateLinksRejectsDuplicatedAndNestedLinks() throws Exception {
        // The same site as site, written without its trailing slash, so validation has to treat
        // both spellings as one link.
        String a = site.substring(0, site.length() - 1);
        SharepointFetcher fetcher = fetcher(new SharepointAndaType(), config(sharepoint.port(), "startLinks", site.replace("/a/", "/b/") + "," + a));
        // validateLinks rewrites the properties' start links in place: the slash-less /a/ link
        // gets its slash back, and the result lists /a/ before /b/ although the config gave /b/
        // first.
        fetcher.getClient().validateLinks();
        assertArrayEquals(new String[] {site, site.replace("/a/", "/b/")}, fetcher.getProperties().startLinks);
        // Once the slash is restored, a and site are equal, so this pair is rejected as a
        // duplicate, not as nesting.
        assertTrue(assertThrows(Exception.class, () -> client("startLinks", a + "," + site).validateLinks()).getMessage().startsWith("Duplicated startlink"));
        // site + "sub" lies under site, so the second link is rejected as contained in the first.
        assertTrue(assertThrows(Exception.class, () -> client("startLinks", a + "," + site + "sub").validateLinks()).getMessage().contains("is contained in"));
    }

    @Test
    public void validateCredentialsChecksSharepointAndLdap() throws Exception {
        client().validateCredentials();
        // Only the password differs from the default config, so this isolates the SharePoint
        // password check.
        assertThrows(Exception.class, () -> client("f.password", "wrong").validateCredentials());
        // A second server whose data has the stored password "secret" replaced by "other", so this
        // server accepts "other".
        SharepointServer other = new SharepointServer(0, data("password=\"secret\"", "password=\"other\""));
        try {
            SharepointClient client = fetcher(new SharepointAndaType(), config(other.port(), "f.password", "other")).getClient();
            // This call succeeds, which shows the other server takes the password; the later
            // failure therefore comes from the LDAP step alone.
            client.getSites(site.replace(":" + sharepoint.port(), ":" + other.port()));
            assertEquals("Authentication failed for LDAP", assertThrows(Exception.class, client::validateCredentials).getMessage());
        } finally {
            // Stopped in finally so a failed assertion does not leave the extra server holding its
            // port.
            other.stop();
        }
    }

    @Test
    public void sitesSiteCollectionsListsAndListIds() throws Exception {
        // The start link is a list view under site, not the site root.
        SharepointClient client = client("startLinks", site + "Lists/Tasks/AllItems.aspx");
        assertEquals(List.of(site, site.replace("/a/", "/b/"), site.replace("/a/", "/c/")),
            client.getTopLevelSites().stream().map(s -> s.url).sorted().collect(Collectors.toList()));
        // getSites lists only the subsites under the given site; the site itself is not in the
        // result.
        assertEquals(List.of(site + "sub/"), client.getSites(site).stream().map(s -> s.url).collect(Collectors.toList()));
        List<ListOrLibrary> lists = client.getListOrLibraries(site);
        assertEquals(2, lists.size());
        assertEquals("{tasks}", lists.get(0).id);
        assertFalse(lists.get(0).library);
        // A library's url is its AllItems view, with the raw space in "Shared Documents".
        assertEquals(site + "Shared Documents/Forms/AllItems.aspx", lists.get(1).url);
        assertTrue(lists.get(1).library);
        assertEquals("{tasks}", client.getListIdByUrl(site, site + "Lists/Tasks/AllItems.aspx"));
        // Given the percent-encoded form of that same view URL, the lookup still finds {docs}, so
        // %20 and a space are matched alike.
        assertEquals("{docs}", client.getListIdByUrl(site, site + "Shared%20Documents/Forms/AllItems.aspx"));
    }

    @Test
    public void metadataCarriesTheAclsOfViewersGroupMembersAndAdmins() throws Exception {
        SharepointClient client = client();
        // This loads the users and groups that the ACL fields below are built from. Without it,
        // the item call throws IllegalStateException.
        client.getUsersAndGroupsFromSites();
        List<String> all = List.of("CORP\\ADMIN", "CORP\\JDOE", "CORP\\MEMBERS", "CORP\\SALES");
        // The second argument is the top-level site that holds the first; here site is its own
        // top-level site.
        Map<String, Object> siteMetadata = client.getSiteMetadata(site, site);
        assertEquals("A", siteMetadata.get("Title"));
        assertEquals("{a}", siteMetadata.get("gui"));
        assertEquals(all, siteMetadata.get("acls_ss"));
        Map<String, Object> list = client.getListMetadata(site, site, "{tasks}");
        assertEquals("Tasks", list.get("Title"));
        // The list metadata carries Title but no Name key.
        assertFalse(list.containsKey("Name"));
        assertEquals(all, list.get("acls_ss"));
        Map<String, Object> item = new HashMap<>();
        client.getListItemMetadata(site, site, "{tasks}", "1", item);
        assertEquals("John Doe", item.get("Author"));
        assertEquals(all, item.get("acls_ss"));
        Map<String, Object> hidden = new HashMap<>();
        client.getListItemMetadata(site, site, "{tasks}", "2", hidden);
        // Item 2 gets only the admin, not the four principals that item 1 gets.
        assertEquals(List.of("CORP\\ADMIN"), hidden.get("acls_ss"));
        // the users and groups of sites outside the start links' boundary are not loaded
        String outside = site.replace("/a/", "/b/");
        assertThrows(IllegalStateException.class, () -> client.getListItemMetadata(outside, outside, "{tasks}", "1", new HashMap<>()));
    }

    @Test
    public void aStopEndsTheLoadingOfUsersAndGroups() throws Exception {
        // The client is built directly with a fresh cache and a flag of false. Per this test, that
        // flag stops getUsersAndGroupsFromSites, so nothing is loaded and the item call below
        // fails as if no load had run.
        SharepointClient client = new SharepointClientImpl(fetcher(new SharepointAndaType(), config(sharepoint.port())).getProperties(),
            new UserGroupCacheImpl(), new AtomicBoolean(false));
        client.getUsersAndGroupsFromSites();
        assertThrows(IllegalStateException.class, () -> client.getListItemMetadata(site, site, "{tasks}", "1", new HashMap<>()));
    }

    @Test
    public void changesSinceAToken() throws Exception {
        SharepointClient client = client();
        // A null token asks for every change, with a page size of 100. Items One and Two come
        // back, item 3 is reported as deleted, and the new token is "3".
        SinceTokenResponse all = client.getListItemChangesSinceToken(site, "{tasks}", null, 100);
        assertEquals(List.of("One", "Two"), all.items.stream().map(i -> i.get("Title")).collect(Collectors.toList()));
        assertEquals(List.of("3"), all.deletedIds);
        assertEquals("3", all.newChangeToken);
        assertFalse(all.moreChanges);
        // Token "1" returns only the changes after it, so only Two.
        SinceTokenResponse since = client.getListItemChangesSinceToken(site, "{tasks}", "1", 100);
        assertEquals(List.of("Two"), since.items.stream().map(i -> i.get("Title")).collect(Collectors.toList()));
        // With a limit of 1, only One fits. moreChanges is set, and newChangeToken "1" is the
        // token to pass back; doing so gives the "Two" result checked above.
        SinceTokenResponse first = client.getListItemChangesSinceToken(site, "{tasks}", null, 1);
        assertEquals(1, first.items.size());
        assertTrue(first.moreChanges);
        assertEquals("1", first.newChangeToken);
    }

    @Test
    public void attachmentsAndDocuments() throws Exception {
        SharepointClient client = client();
        String attachment = client.getAttachments(site, "{tasks}", "1").get(0).url;
        // An attachment URL is the list's Attachments folder, then the item id, then the file
        // name.
        assertEquals(site + "Lists/Tasks/Attachments/1/a.txt", attachment);
        assertEquals("attached", content(client.getDocument(attachment)));
        SharepointDocument document = client.getDocument(site + "Shared Documents/d.txt");
        // 13 is the byte count of "document body": 8 letters, 1 space and 4 letters.
        assertEquals(13, document.length);
        assertEquals("text/plain", document.contentType);
        assertEquals("document body", content(document));
        // A raw '%' in the file name still reaches the file, and so does the already-encoded %20
        // on the next line; the client tells the two apart.
        assertEquals("done", content(client.getDocument(site + "Shared Documents/100% done.txt")));
        assertEquals("document body", content(client.getDocument(site + "Shared%20Documents/d.txt")));
        SharepointException missing = assertThrows(SharepointException.class, () -> client.getDocument(site + "Shared Documents/none.txt"));
        // indexOfThrowable searches the whole cause chain, so the not-found exception may be
        // wrapped at any depth inside the thrown SharepointException.
        assertTrue(ExceptionUtils.indexOfThrowable(missing, SharepointNotFoundException.class) >= 0);
    }

    /**
     * The timeout turns an endless retry loop into a test failure.
     */
    @Test(timeout = 60000)
    public void aFailingDocumentRequestIsTriedRetryAttemptsTimes() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // Port 0 picks a free port. Each exchange is closed without a response, so every request
        // fails at the transport level.
        HttpServer dropping = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dropping.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.close();
        });
        dropping.start();
        try {
            SharepointClient client = client("f.retry_attempts", "2");
            assertThrows(SharepointException.class, () -> client.getDocument("http://127.0.0.1:" + dropping.getAddress().getPort() + "/d.txt"));
            // With retry_attempts 2 there are exactly two requests, so the count includes the
            // first try and is not extra retries on top of it.
            assertEquals(2, requests.get());
        } finally {
            dropping.stop(0);
        }
    }

    /**
     * The 30 s timeout turns a hang, such as waiting for a connection that was never freed, into a
     * failure.
     */
    @Test(timeout = 30000)
    public void aDocumentWhoseGetFailsHasNoContentAndFreesItsConnection() throws Exception {
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            boolean head = exchange.getRequestMethod().equals("HEAD");
            // HEAD succeeds with -1, which means no body in HttpServer. GET answers 500 with a
            // declared 1 << 20 = 1,048,576-byte body, so the client must drop a large unread error
            // body.
            exchange.sendResponseHeaders(head ? 200 : 500, head ? -1 : 1 << 20);
            if (!head) exchange.getResponseBody().write(new byte[1 << 20]);
            exchange.close();
        });
        failing.start();
        try {
            SharepointClient client = client();
            for (int i = 0; i < 10; i++) {
                // Ten failed GETs in a row each yield a document with null content rather than an
                // exception.
                assertNull(client.getDocument("http://127.0.0.1:" + failing.getAddress().getPort() + "/d.txt").getContent());
            }
            // A normal download after the failures shows that the failed responses did not keep
            // the client's connections busy.
            assertEquals("document body", content(client.getDocument(site + "Shared Documents/d.txt")));
        } finally {
            failing.stop(0);
        }
    }
}
