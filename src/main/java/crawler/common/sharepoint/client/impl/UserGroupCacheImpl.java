/*
 * Builds and queries a Solr sidecar collection that maps each user login name, per data source, to
 * that user's uppercased groups. Populating runs in two phases. First, constructGroupsMaps runs
 * one executor task per site user to fill concurrent maps of SharePoint groups and, when not
 * SharePoint Online, AD groups, using per-thread cached services. Then updateSolrCollection makes
 * sure the collection exists, reads the login names already indexed, writes one document per user
 * and deletes the documents for names no longer seen. The shared running flag is checked before
 * and inside each task, so a stopped crawl ends early.
 */
package crawler.common.sharepoint.client.impl;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.security.Principal;

import crawler.common.sharepoint.client.UserGroupCache;
import crawler.common.sharepoint.ldap.LdapService;
import crawler.common.sharepoint.service.UserGroupService;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.CursorMarkParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserGroupCacheImpl implements UserGroupCache {

    private static final Logger LOG = LoggerFactory.getLogger(UserGroupCacheImpl.class);
    /**
     * Milliseconds Solr may wait before committing each added document. It is read once per
     * instance from a system property, defaults to 20000, and is passed to every solrClient.add.
     */
    private int commitWithin = Integer.parseInt(System.getProperty("sharepoint.userInformationListIndex.commitWithin", "20000"));

    /**
     * The two phases must run in this order: constructGroupsMaps waits on all its tasks, so the
     * maps are complete before updateSolrCollection reads them. The maps and service cache are
     * created fresh on each call, so nothing carries over between populations.
     */
    @Override
    public void populateUserGroupsSidecarCollection(String dsId, AtomicBoolean running, SharepointPropertiesWrapper sharepointPropertiesWrapper, Map<String, Map<String, User>> users, FusionClient fusionClient, SearchClusterComponent searchClusterComponent, ExecutorService executorService, Set<Site> sites, boolean sp2010OrEarlier) throws Exception {
        Map<String,Set<String>> userSharepointGroups = Maps.newConcurrentMap();
        Map<String,Set<String>> userLdapGroups = Maps.newConcurrentMap();
        Map<String,ServiceCache> serviceCache = Maps.newConcurrentMap();
        constructGroupsMaps(running, sharepointPropertiesWrapper, users, sites, userSharepointGroups, userLdapGroups, serviceCache, executorService, sp2010OrEarlier, null, null); // Set userGroupService and ldapService to null so real services are created
        updateSolrCollection(dsId, running, sharepointPropertiesWrapper, searchClusterComponent, fusionClient, userSharepointGroups, userLdapGroups, executorService);
        LOG.info("Populate user groups sidecar collection finished.");
    }

    /**
     * Submits one task per user of each in-boundary site, then blocks until all tasks finish. Both
     * result maps are keyed by the uppercased login name, so a user seen on several sites merges
     * into one SharePoint group set. Callers may pass their own UserGroupService and LdapService;
     * with null, each ServiceCache builds them. If running turns false while tasks are being
     * submitted, the method returns without waiting for the tasks already submitted; those tasks
     * check the flag themselves.
     */
    public void constructGroupsMaps(AtomicBoolean running, SharepointPropertiesWrapper sharepointPropertiesWrapper, Map<String, Map<String, User>> users, Set<Site> sites, Map<String, Set<String>> userSharepointGroups, Map<String, Set<String>> userLdapGroups, Map<String, ServiceCache> serviceCache, ExecutorService executorService, boolean sp2010OrEarlier, UserGroupService userGroupService, LdapService ldapService) throws Exception {
        List<Future<?>> futures = Lists.newArrayList();
        // Only sites kept by filterSitesOutOfBoundary are visited, and users must hold an entry
        // under each such site url.
        for (Site site: SharepointUtil.filterSitesOutOfBoundary(sharepointPropertiesWrapper, sites)) {
            if (!running.get()) { // to allow crawl to be stopped.
                LOG.info("Exiting user group cache builder thread because crawl status is stopped.");
                return;
            }
            LOG.info("Populating user groups sidecar collection for site {}", site.url);
            Map<String, User> siteUserMap = users.get(site.url);
            for (String userMemberId: siteUserMap.keySet()) { // Try and parallelize these calls since we are doing a lot of them
                futures.add(executorService.submit(() -> {
                    if (!running.get()) { // to allow crawl to be stopped.
                        LOG.info("Exiting user group cache builder thread because crawl status is stopped.");
                        return;
                    }
                    // Services are cached per worker thread and site: thread id 42 on site url S
                    // gives the key 42_S. Each thread therefore reuses its own initialized
                    // services for a site.
                    String threadKey = Thread.currentThread().getId() + "_" + site.url;
                    try {
                        // Only the thread whose id is in the key ever reads or writes that entry,
                        // so this check-then-put cannot collide with another thread.
                        if (!serviceCache.containsKey(threadKey)) {
                            serviceCache.put(threadKey, new ServiceCache(site.url, sharepointPropertiesWrapper, userGroupService, ldapService));
                        }
                        User nextUser = siteUserMap.get(userMemberId);
                        // Logins starting with these prefixes, compared case-insensitively, are
                        // skipped before any map entry is made, so they never get a sidecar
                        // document.
                        if (StringUtils.startsWithIgnoreCase(nextUser.loginName, "NT AUTHORITY\\") || StringUtils.startsWithIgnoreCase(nextUser.loginName, "SHAREPOINT\\SYSTEM")) {
                            return; // do not get groups for these users
                        }
                        if (!running.get()) {
                            return;
                        }
                        // ---------------------------- Find the User's SP groups ----------------------------//
                        userSharepointGroups.putIfAbsent(StringUtils.upperCase(nextUser.loginName), Sets.newConcurrentHashSet());
                        Stopwatch stopwatch = Stopwatch.createStarted();
                        // The SharePoint group lookup goes through this thread's cached
                        // LdapService, with sp2010OrEarlier passed straight through.
                        List<Group> sharepointGroups = serviceCache.get(threadKey).ldapService.findSharepointGroups(sp2010OrEarlier, nextUser.loginName);
                        // Only the group login names are kept. The putIfAbsent above creates one
                        // concurrent set per user, so tasks for the same user from different sites
                        // can add to it at once.
                        userSharepointGroups.get(StringUtils.upperCase(nextUser.loginName)).addAll(sharepointGroups.stream().map(sg -> sg.loginName).collect(Collectors.toSet()));
                        LOG.info("Fetched {} SP groups from site {} for user {} in {} ms", sharepointGroups.size(), site.url, nextUser.loginName, stopwatch.elapsed(TimeUnit.MILLISECONDS));

                        // ----------------------------- Find the User's AD groups if not SharepointOnline -------------------------------------//
                        if (!sharepointPropertiesWrapper.sharepointOnline && !userLdapGroups.containsKey(StringUtils.upperCase(nextUser.loginName))) {
                            String samAccountName = nextUser.loginName;
                            if (samAccountName.contains("\\")) {
                                samAccountName = samAccountName.substring(samAccountName.indexOf("\\") + 1);
                            }
                            stopwatch = Stopwatch.createStarted();
                            List<Group> ldapGroups = serviceCache.get(threadKey).ldapService.findAdGroups(samAccountName, false);
                            // The AD map is keyed by the full uppercased login, not the
                            // sAMAccountName, so its keys match those of the SharePoint map.
                            userLdapGroups.put(StringUtils.upperCase(nextUser.loginName), ldapGroups.stream().map(m -> m.loginName).collect(Collectors.toSet()));
                            LOG.info("Fetched {} AD groups for User {} in {} ms", ldapGroups.size(), samAccountName, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                        }
                    }
                    catch (Exception e) {
                        // Any failure, including building the services, is logged for this one
                        // user and the task ends; the other users carry on.
                        LOG.warn("Failed to load users and groups for site: {}", site.url, e);
                    }
                }));
            }
        }
        // The tasks catch their own exceptions, so get throws only on interruption or when a task
        // ends with something other than an Exception.
        for (Future<?> future : futures) {
            future.get();
        }
    }

    // Update the sidecar in solr
    public void updateSolrCollection(String dsId, AtomicBoolean running, SharepointPropertiesWrapper sharepointPropertiesWrapper, SearchClusterComponent searchClusterComponent, FusionClient fusionClient, Map<String, Set<String>> userSharepointGroups, Map<String, Set<String>> userLdapGroups, ExecutorService executorService) throws Exception {

        // ---------------- Create collection if it doesn't exist, if it already does just move along ------------------//
        try {
            // Any exception from getCollection is taken to mean the collection is missing, and
            // creation is then tried. Exceptions from creation other than RESTError propagate
            // unchanged.
            searchClusterComponent.getCollection(sharepointPropertiesWrapper.userGroupCacheCollectionName);
        } catch (Exception e) {
            // collection doesn't exist , create it
            Collection coll = new Collection(sharepointPropertiesWrapper.userGroupCacheCollectionName, new Date(), "default", -1, null, null);
            try {
                FusionTarget<CollectionClientResource> collectionClientResource = fusionClient.target(CollectionClientResource.class);
                FusionResponse resp = collectionClientResource.queryParam("relatedObjects", "false").queryParam("defaultFeatures", "false").run(resource -> resource.createCollection(coll, false));
                resp.throwIfFailed();
            } catch (RESTError restError) {
                // A 400 response whose message says this collection already exists is accepted.
                // Any other REST error stops population with a RuntimeException.
                if (restError.getHttpStatus() == Response.Status.BAD_REQUEST.getStatusCode() && restError.getMessage().contains("collection already exists: " + sharepointPropertiesWrapper.userGroupCacheCollectionName)) {
                    LOG.info("Create collection (already exists) REST error: " + restError.toString());
                } else throw new RuntimeException("Could not find nor create the SharePoint solr user group cache Collection " + sharepointPropertiesWrapper.userGroupCacheCollectionName);
            }
        }
        // Every user with AD groups or SharePoint groups gets one document; this concurrent set is
        // the union of both key sets.
        Set<String> userIds = Sets.newConcurrentHashSet(userLdapGroups.keySet());
        userIds.addAll(userSharepointGroups.keySet());
        // ---------------------------------------------------------------------//
        SolrClient solrClient = searchClusterComponent.getSolrServer(sharepointPropertiesWrapper.userGroupCacheCollectionName);
        solrClient.commit(); // make sure any changes we did are applied before we start
        Set<String> previouslyIndexedLoginNames = getAllLoginNames(dsId, solrClient); // go through every single login_name_s associated with this data source id and store in previouslyIndexedLoginNames so we know which ones to delete later
        List<Future<?>> futures = new ArrayList<>();
        // If running turns false here, the method returns before waiting on the submitted tasks,
        // before the delete pass and before the final commit, so stale names stay in the
        // collection.
        for (String upperCaseUserLoginName : userIds) { // for each user add or update the all groups (AD and SP) they are in
            if (!running.get()) { // to allow crawl to be stopped.
                LOG.info("Exiting user group cache builder thread because crawl status is stopped.");
                return;
            }
            futures.add(executorService.submit(() -> {
                if (!running.get()) { // to allow crawl to be stopped.
                    LOG.info("Exiting user group cache builder thread because crawl status is stopped.");
                    return;
                }
                try {
                    Set<String> groups = Sets.newHashSet();
                    // createSolrDocument fills groups and removes this user from
                    // previouslyIndexedLoginNames from many threads at once. That is why the set
                    // must be concurrent.
                    SolrInputDocument solrDoc = createSolrDocument(dsId, sharepointPropertiesWrapper, upperCaseUserLoginName, userSharepointGroups, userLdapGroups, groups, previouslyIndexedLoginNames);
                    solrClient.add(solrDoc, commitWithin);
                    LOG.info("Added user {} to user group sidecar collection with {} groups", upperCaseUserLoginName, groups.size());
                } catch (Exception e) {
                    LOG.error("Could not add documents to the solr sidecar", e);
                }
            }));
        }
        // The delete pass must come after every task has finished. Only once all adds have removed
        // their names does previouslyIndexedLoginNames hold just the stale ones.
        for (Future<?> future : futures) {
            future.get();
        }
        // delete any login names that were previously found in our collection but are no longer valid
        removeNoLongerExistingLoginNamesFromSidecar(dsId, sharepointPropertiesWrapper, solrClient, previouslyIndexedLoginNames);
        solrClient.commit(); // make sure our deletes and adds are applied before the next part of the pipeline
    }

    /**
     * Deletes one document per stale name by the id dsId + ";;;" + login, the same format
     * createSolrDocument uses. The id is escaped, so backslashes in a login match literally. A
     * Solr failure on one name is logged and the loop moves on to the next name.
     */
    private void removeNoLongerExistingLoginNamesFromSidecar(String dsId, SharepointPropertiesWrapper sharepointPropertiesWrapper, SolrClient solrClient, Set<String> previouslyIndexedLoginNames) {
        for (String adUser : previouslyIndexedLoginNames) {
            LOG.info("Account {} no longer exists in Sharepoint ds {}. Deleting from the {} sidecar collection.", adUser, dsId, sharepointPropertiesWrapper.userGroupCacheCollectionName);
            try {
                solrClient.deleteByQuery(sharepointPropertiesWrapper.userGroupCacheCollectionName, String.format("id:%s", ClientUtils.escapeQueryChars(dsId + ";;;" + adUser)));
            } catch (SolrServerException e) {
                LOG.error("Solr may have died while deleting login name from sidecar.", e);
            } catch (IOException e) {
                LOG.error("Solr may have died while deleting login name from sidecar.", e);
            }
        }
    }

    /**
     * Builds the document for one uppercased login and fills the caller's groups set with the
     * union of two sources. AD groups are uppercased as stored. SharePoint groups are prefixed
     * with the configured domain and a backslash, so domain DOM and group Members give
     * DOM\MEMBERS. A user with no entry in either map still gets a document, with an empty group
     * set.
     */
    public SolrInputDocument createSolrDocument(String dsId, SharepointPropertiesWrapper sharepointPropertiesWrapper, String upperCaseUserLoginName, Map<String, Set<String>> userSharepointGroups, Map<String, Set<String>> userLdapGroups, Set<String> groups, Set<String> previouslyIndexedLoginNames) {
        boolean isUpdate = previouslyIndexedLoginNames.remove(upperCaseUserLoginName); // we are going to update/create this record, so it isn't a record that is indexed that no longer exists
        SolrInputDocument solrDoc = new SolrInputDocument();
        // One document exists per data source and login, and
        // removeNoLongerExistingLoginNamesFromSidecar rebuilds this same id to delete it.
        solrDoc.setField("id", dsId + ";;;" + upperCaseUserLoginName);
        if (userLdapGroups.containsKey(upperCaseUserLoginName)) {
            for (String nextLdapGroup : userLdapGroups.get(upperCaseUserLoginName)) {
                groups.add(StringUtils.upperCase(nextLdapGroup));
            }
        }
        if (userSharepointGroups.containsKey(upperCaseUserLoginName)) {
            for (String spSharepointGroup : userSharepointGroups.get(upperCaseUserLoginName)) {
                groups.add(StringUtils.upperCase(sharepointPropertiesWrapper.domain+ "\\" + spSharepointGroup)); // add and automatically uppercase it
            }
        }
        if (isUpdate) { // atomic update for the groups field if we already have a record for this datasource and login name combination
            // A singleton map under the key set is Solr's atomic update form. It replaces only
            // groups_ss and leaves the stored login_name_s and ds_id_s as they are.
            solrDoc.setField("groups_ss", Collections.singletonMap("set", groups));
        } else {
            solrDoc.setField("login_name_s", upperCaseUserLoginName);
            solrDoc.setField("ds_id_s", dsId);
            solrDoc.setField("groups_ss", groups);
        }
        return solrDoc;
    }
    @Override //Get the NetBIOS domain for a given sAMAccountName from our user group cache
    public Optional<String> getNetbiosDomainForUser(String dsId, SearchClusterComponent searchClusterComponent, String samAccountName, String userGroupCollectionName) {
        // Finds indexed logins for this data source that end with a backslash followed by the
        // uppercased sAMAccountName. It reads the first result, strips any claims prefix and
        // returns the uppercased text before its first backslash, so DOM\USER1 yields DOM. No
        // match or a query error gives an empty Optional.
        SolrClient solrClient = searchClusterComponent.getSolrServer(userGroupCollectionName);
        SolrQuery getLoginNameQuery = new SolrQuery();
        getLoginNameQuery.set("fl", new String[] { "login_name_s" });
        // The leading wildcard followed by an escaped backslash matches any domain part. Up to 50
        // rows come back, but only the first is read.
        getLoginNameQuery.set("q", new String[] {
                String.format("login_name_s:*\\\\%s AND ds_id_s:\"%s\"", ClientUtils.escapeQueryChars(StringUtils.upperCase(samAccountName)), ClientUtils.escapeQueryChars(dsId))});
        getLoginNameQuery.set("rows", 50);
        try {
            QueryResponse qr = solrClient.query(userGroupCollectionName, getLoginNameQuery);
            if (qr.getResults().getNumFound() > 0) {
                String netbiosDomainAndSamAccountNameMightHaveClaimsPrefix = (String)qr.getResults().get(0).getFirstValue("login_name_s");
                String netbiosDomainAndSamAccountName = SharepointUtil.removeClaimsPrefix(netbiosDomainAndSamAccountNameMightHaveClaimsPrefix);
                // This domain might contain dots
                return Optional.of(StringUtils.upperCase(netbiosDomainAndSamAccountName.substring(0, netbiosDomainAndSamAccountName.indexOf("\\"))));
            }
        } catch (Exception e) {
            LOG.error("Cannot get groups for user.", e);
        }
        return Optional.empty();
    }
    /**
     * Adds a GROUP principal for every stored group of each matching document. A document matches
     * when its login is DOMAIN\ACCOUNT, either bare or after the fixed prefix given as the third
     * format argument, within this data source. It returns true once any matching document has
     * groups_ss. A query error is logged and the result reached so far is returned.
     */
    @Override
    public boolean getGroupsForUser(String dsId, SearchClusterComponent searchClusterComponent, Set<Principal> entitlements, String domain, String samAccountName, String userGroupCollectionName) {
        AtomicReference<Boolean> foundUser = new AtomicReference<>(false);
        SolrClient solrClient = searchClusterComponent.getSolrServer(userGroupCollectionName);
        SolrQuery getSpGroupsForUserQuery = new SolrQuery();
        getSpGroupsForUserQuery.set("fl", new String[] {  "id, login_name_s, groups_ss" });
        getSpGroupsForUserQuery.set("q", new String[] {
                String.format("(login_name_s:%1$s\\\\%2$s OR login_name_s:%3$s%1$s\\\\%2$s) AND ds_id_s:\"%4$s\"", ClientUtils.escapeQueryChars(StringUtils.upperCase(domain)), ClientUtils.escapeQueryChars(StringUtils.upperCase(samAccountName)), ClientUtils.escapeQueryChars("i:0#.w|".toUpperCase()), ClientUtils.escapeQueryChars(dsId))});
        getSpGroupsForUserQuery.set("rows", 100000);
        try {
            QueryResponse qr = solrClient.query(userGroupCollectionName, getSpGroupsForUserQuery);
            for(SolrDocument sd : qr.getResults())
            {
                // Results are filtered again by a case-insensitive check that the login contains
                // the account name. A document without groups_ss leaves foundUser unchanged.
                if(StringUtils.containsIgnoreCase((String)sd.getFirstValue("login_name_s"), samAccountName))
                {
                    Optional<java.util.Collection<Object>> groupsOp = Optional.ofNullable(sd.getFieldValues("groups_ss"));
                    groupsOp.ifPresent( groups -> {
                        foundUser.set(true);
                        groups.stream().map(group -> new Principal((String)group, "GROUP")).forEach(principal -> {
                            entitlements.add(principal);
                        });
                    });
                }
            }
        } catch (Exception e) {
            LOG.error("Cannot get groups for user.", e);
        }
        return foundUser.get();
    }

    /**
     * Works like getGroupsForUser, but matches the whole uppercased claims string as an exact
     * login_name_s and uppercases each group when building its principal.
     */
    @Override
    public boolean getGroupsForUserSpOnline(String dsId, SearchClusterComponent searchClusterComponent, Set<Principal> entitlements, String userClaimsString, String userGroupCollectionName)
    {
        AtomicReference<Boolean> foundUser = new AtomicReference<>(false);
        SolrClient solrClient = searchClusterComponent.getSolrServer(userGroupCollectionName);
        SolrQuery getSpGroupsForUserQuery = new SolrQuery();
        getSpGroupsForUserQuery.set("fl", new String[] {  "login_name_s, groups_ss" });
        getSpGroupsForUserQuery.set("q", new String[] {
                String.format("login_name_s:\"%s\" AND ds_id_s:\"%s\"", ClientUtils.escapeQueryChars(StringUtils.upperCase(userClaimsString)), ClientUtils.escapeQueryChars(dsId))});
        getSpGroupsForUserQuery.set("rows", 100000);
        try {
            QueryResponse qr = solrClient.query(userGroupCollectionName, getSpGroupsForUserQuery);
            for(SolrDocument sd : qr.getResults())
            {
                if(StringUtils.containsIgnoreCase((String)sd.getFirstValue("login_name_s"), userClaimsString))
                {
                    Optional<java.util.Collection<Object>> groupsOp = Optional.ofNullable(sd.getFieldValues("groups_ss"));
                    groupsOp.ifPresent( groups -> {
                        foundUser.set(true);
                        groups.stream().map(group -> new Principal(StringUtils.upperCase((String) group), "GROUP")).forEach(principal -> {
                            entitlements.add(principal);
                        });
                    });
                }
            }
        } catch (Exception e) {
            LOG.error("Cannot get groups for user.", e);
        }
        return foundUser.get();
    }
    // used on setup to grab all the previously existing login names
    public Set<String> getAllLoginNames(String dsId, SolrClient solrClient) {

        // Pages through every document of this data source with a cursor mark, 6000 rows per
        // request, sorted by id because cursor paging needs a sort on the unique key. A Solr or IO
        // error during paging is logged and the names gathered so far are returned, so names on
        // the pages not yet read are not treated as stale. Any other failure returns an empty set.
        try {
            // createSolrDocument removes names from this set on several threads at once
            Set<String> resSet = Sets.newConcurrentHashSet();
            SolrQuery getAllLoginNamesQuery = new SolrQuery();
            getAllLoginNamesQuery.set("fl", new String[]{"login_name_s"});
            getAllLoginNamesQuery.set("q", new String[]{String.format("ds_id_s:\"%s\"", ClientUtils.escapeQueryChars(dsId))});
            getAllLoginNamesQuery.setRows(6000);
            getAllLoginNamesQuery.setSort(SolrQuery.SortClause.asc("id"));
            String cursorMark = CursorMarkParams.CURSOR_MARK_START;
            boolean done = false;
            try {
                while (!done) {
                    getAllLoginNamesQuery.set(CursorMarkParams.CURSOR_MARK_PARAM, new String[]{cursorMark});
                    QueryResponse rsp = solrClient.query(getAllLoginNamesQuery);
                    String nextCursorMark = rsp.getNextCursorMark();
                    for (SolrDocument sd : rsp.getResults()) {
                        resSet.add((String) sd.getFieldValue("login_name_s"));
                    }
                    // Solr marks the last page by returning the same cursor mark it was sent, so
                    // the loop stops after the page whose next mark is unchanged.
                    if (cursorMark.equals(nextCursorMark)) {
                        done = true;
                    }
                    cursorMark = nextCursorMark;
                }
            } catch (SolrServerException e) {
                LOG.error("GetAllLoginNames failed", e);
            } catch (IOException e) {
                LOG.error("GetAllLoginNames failed", e);
            }
            return resSet;
        } catch (Exception e)
        {
            LOG.error("Couldn't get all login names previously. Will proceed anyways.", e);
            return Sets.newHashSet();
        }
    }
    /**
     * Holds one UserGroupService and LdapService pair for a site. It uses the given services or
     * builds new ones from the site url and properties, calls init on each, then passes the user
     * group service to the LDAP service. Any construction or init failure propagates to the task
     * that asked for the cache entry.
     */
    static class ServiceCache {
        public UserGroupService userGroupService;
        public LdapService ldapService;

        public ServiceCache(String url, SharepointPropertiesWrapper sharepointPropertiesWrapper, UserGroupService userGroupService, LdapService ldapService) throws Exception {
            if (userGroupService == null) {
                this.userGroupService = new UserGroupService(SharepointUtil.fixServiceURL(url), sharepointPropertiesWrapper);
            } else this.userGroupService = userGroupService;
            this.userGroupService.init();
            if (ldapService == null) this.ldapService = new LdapService(sharepointPropertiesWrapper);
            else this.ldapService = ldapService;
            this.ldapService.init();
            this.ldapService.setUserGroupService(this.userGroupService);
        }
    }


}
