/*
 * Loads users and groups from SharePoint, writes them into a Solr sidecar collection for
 * datasource ds1 and reads them back through UserGroupCacheImpl. The embedded cluster starts once
 * per class in a fresh temp folder, so both runs of the first test write to the same collection,
 * and the second run must update and delete entries. A separate test reads a user's AD groups
 * through LDAP memberOf, directly and with nesting.
 */
package crawler.common.sharepoint.client.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.anda.type.SharepointAndaType;
import com.ixsadex.connectors.security.Principal;

import crawler.common.sharepoint.StandIns;
import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.ldap.LdapService;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.SharepointServer;

public class UserGroupCacheTest extends StandIns {
    /**
     * The sidecar collection that each cache lookup below queries for ds1.
     */
    private static final String COLLECTION = "sp_usr_grp_ds1";
    /**
     * Shared by all tests in the class, so sidecar data stays between calls within a test.
     */
    private static SearchClusterComponent cluster;
    private final UserGroupCacheImpl cache = new UserGroupCacheImpl();

    @BeforeClass
    public static void startSolr() throws Exception {
        // SearchClusterComponent reads this property in its constructor, so it must be set first;
        // the temp folder gives every run an empty Solr home.
        System.setProperty("stubs.solrHome", Files.createTempDirectory("solr").toString());
        cluster = new SearchClusterComponent();
    }

    @AfterClass
    public static void stopSolr() {
        cluster.close();
    }

    /**
     * Order matters: the users and groups are loaded before the sidecar is populated, and the
     * client is closed only after both steps.
     */
    private static void populate(SharepointClient client) throws Exception {
        client.getUsersAndGroupsFromSites();
        client.populateUserGroupsSidecarCollection("ds1", new FusionClient(cluster), cluster);
        client.close();
    }

    /**
     * Collects the names of the principals found for the user; the lookup's boolean result is
     * ignored.
     */
    private Set<String> groups(String domain, String user) {
        Set<Principal> entitlements = new HashSet<>();
        cache.getGroupsForUser("ds1", cluster, entitlements, domain, user, COLLECTION);
        return entitlements.stream().map(Principal::name).collect(Collectors.toSet());
    }

    @Test
    public void theSidecarHoldsEachUsersGroupsAndFollowsChanges() throws Exception {
        populate(client());
        // The domain is given in lower case and still matches. CORP\STAFF is included although no
        // site ACL names it; the LDAP test below shows that it is the parent of sales.
        assertEquals(Set.of("CORP\\MEMBERS", "CORP\\SALES", "CORP\\STAFF"), groups("corp", "jdoe"));
        assertEquals(Optional.of("CORP"), cache.getNetbiosDomainForUser("ds1", cluster, "jdoe", COLLECTION));
        Set<Principal> online = new HashSet<>();
        // The online lookup takes the full claims login and reports true when the user is found.
        assertTrue(cache.getGroupsForUserSpOnline("ds1", cluster, online, "i:0#.w|corp\\jdoe", COLLECTION));
        assertTrue(online.contains(new Principal("CORP\\MEMBERS", "GROUP")));
        assertEquals(Set.of(), groups("CORP", "admin"));

        // jdoe is gone and the admin joined Members: a second run deletes the one and updates the other
        SharepointServer changed = new SharepointServer(0, data("<member id=\"1\"/>", "<member id=\"2\"/>",
            "<user id=\"1\" login=\"i:0#.w|corp\\jdoe\" name=\"John Doe\"/>", ""));
        try {
            // A second populate into the same collection against the changed server.
            populate(fetcher(new SharepointAndaType(), config(changed.port())).getClient());
        } finally {
            changed.stop();
        }
        // false means the user is no longer in the sidecar, so the second run deleted it rather
        // than leaving stale groups.
        assertFalse(cache.getGroupsForUser("ds1", cluster, new HashSet<>(), "CORP", "jdoe", COLLECTION));
        assertEquals(Set.of("CORP\\MEMBERS"), groups("CORP", "admin"));
    }

    @Test
    public void memberOfReadsDirectGroupsAndTheirParentsWhenNested() throws Exception {
        // MEMBER_OF makes LdapService read groups from the user's memberOf attribute. init must
        // run before findAdGroups, and close afterwards.
        LdapService ldap = new LdapService(fetcher(new SharepointAndaType(), config(sharepoint.port(), "f.ldap_read_groups_type", "MEMBER_OF")).getProperties());
        ldap.init();
        // With nesting off, only the direct group comes back; LDAP gives the group name in lower
        // case, unlike the upper-case names in the sidecar.
        assertEquals(List.of("CORP\\sales"), ldap.findAdGroups("jdoe", false).stream().map(g -> g.loginName).collect(Collectors.toList()));
        // With nesting on, the parent staff group is added to sales.
        assertEquals(Set.of("CORP\\sales", "CORP\\staff"), ldap.findAdGroups("jdoe", true).stream().map(g -> g.loginName).collect(Collectors.toSet()));
        ldap.close();
    }
}
