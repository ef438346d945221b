/*
 * Checks SharePoint Online sign-in against a second SharepointServer whose data turns the crawler
 * account into an e-mail login marked online. Building a fetcher signs in at once and stores the
 * FedAuth cookie value in its properties. Later calls reuse that cookie until it is older than the
 * refresh rate, and a failed sign-in leaves the cookie null so that calls fail later.
 */
package crawler.common.sharepoint.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.ixsadex.connectors.anda.type.SharepointOnlineAndaType;

import crawler.common.sharepoint.StandIns;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.io.InputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SharepointServer;

public class SharepointOnlineTest extends StandIns {
    /**
     * One server shared by every test in the class; it is started before them and stopped after
     * them.
     */
    private static SharepointServer online;
    private static String onlineSite;

    @BeforeClass
    public static void startOnline() throws Exception {
        // The pair of strings swaps the domain-style username in the server data for an e-mail
        // login flagged online="true".
        online = new SharepointServer(0, data("username=\"CORP\\crawler\"", "username=\"crawler@contoso.com\" online=\"true\""));
        onlineSite = "http://localhost:" + online.port() + "/sites/a/";
        // Set before any fetcher is built, so that sign-in goes to this local server.
        System.setProperty("anda.sharepoint.online.loginUrl", "http://localhost:" + online.port());
    }

    @AfterClass
    public static void stopOnline() {
        online.stop();
    }

    /**
     * Shadows the StandIns helper so that every fetcher here uses the online type and this
     * server's port.
     */
    private static SharepointFetcher fetcher(String... keysAndValues) throws Exception {
        return fetcher(new SharepointOnlineAndaType(), config(online.port(), keysAndValues));
    }

    private static String document(SharepointFetcher fetcher) throws Exception {
        try (InputStream in = fetcher.getClient().getDocument(onlineSite + "Shared Documents/d.txt").getContent()) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void signsInOnceAndSendsTheCookiesOnEachCall() throws Exception {
        SharepointFetcher fetcher = fetcher("f.username", "crawler@contoso.com");
        // The cookie already exists before any client call, so sign-in happens while the fetcher
        // is being built.
        String fedAuth = fetcher.getProperties().firstLoginFedAuthCookieValue;
        assertNotNull(fedAuth);
        assertEquals(2, fetcher.getClient().getListOrLibraries(onlineSite).size());
        assertEquals("document body", document(fetcher));
        assertEquals("document body", document(fetcher));
        // The cookie is unchanged after three calls, so no second sign-in happened.
        assertEquals(fedAuth, fetcher.getProperties().firstLoginFedAuthCookieValue);
    }

    @Test
    public void cookiesOlderThanTheRefreshRateAreRenewed() throws Exception {
        SharepointFetcher fetcher = fetcher("f.username", "crawler@contoso.com", "f.loginCookieRefreshRateMs", "1");
        String fedAuth = fetcher.getProperties().firstLoginFedAuthCookieValue;
        // The 5 ms sleep makes the cookie older than the 1 ms refresh rate, so the next call signs
        // in again.
        Thread.sleep(5);
        assertEquals("document body", document(fetcher));
        assertNotEquals(fedAuth, fetcher.getProperties().firstLoginFedAuthCookieValue);
        // Calls still succeed with the renewed cookies.
        assertEquals(2, fetcher.getClient().getListOrLibraries(onlineSite).size());
    }

    @Test
    public void aWrongPasswordSignsInNowhere() throws Exception {
        SharepointFetcher fetcher = fetcher("f.username", "crawler@contoso.com", "f.password", "wrong");
        // Building the fetcher does not throw on a failed sign-in; it only leaves the cookie null,
        // and the error shows up on the first call.
        assertNull(fetcher.getProperties().firstLoginFedAuthCookieValue);
        assertThrows(Exception.class, () -> fetcher.getClient().getListOrLibraries(onlineSite));
    }
}
