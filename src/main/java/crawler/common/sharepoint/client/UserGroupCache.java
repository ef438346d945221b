/*
 * Declares the operations for building and reading a Solr collection that caches each user's
 * SharePoint and directory groups per data source. One method fills the collection from per-site
 * user maps. The three lookup methods query it by data source id and a login or claims name. They
 * either return a NetBIOS domain, or add GROUP principals to the caller's entitlement set and
 * report whether a match was found.
 */
package crawler.common.sharepoint.client;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.security.Principal;

import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

public interface UserGroupCache {
    void populateUserGroupsSidecarCollection(String dsId, AtomicBoolean running, SharepointPropertiesWrapper sharepointPropertiesWrapper, Map<String, Map<String, User>> users, FusionClient fusionClient, SearchClusterComponent searchClusterComponent, ExecutorService executorService, Set<Site> sites, boolean sp2010OrEarlier) throws Exception;
    Optional<String> getNetbiosDomainForUser(String dsId, SearchClusterComponent searchClusterComponent, String samAccountName, String userGroupCollectionName);
    boolean getGroupsForUser(String dsId, SearchClusterComponent searchClusterComponent, Set<Principal> entitlements, String domain, String samAccountName, String userGroupCollectionName);
    boolean getGroupsForUserSpOnline(String dsId, SearchClusterComponent searchClusterComponent, Set<Principal> entitlements, String userClaimsString, String userGroupCollectionName);
}
