/*
 * Implements the SharePoint client by sending SOAP calls through per-endpoint service objects from
 * a SoapServiceCache, and by fetching document bodies over an async HTTP client. Permission data
 * is built in stages. getUsersAndGroupsFromSites resolves the top-level sites from the start links
 * and fills the per-site user, group and site-admin maps on a fixed thread pool. Later metadata
 * calls look those maps up by top parent site URL and pass them, with the shared nestedGroups map,
 * into SiteDataService to build ACLs. A shared AtomicBoolean lets callers stop the long loops, and
 * close releases the service cache, the HTTP client and the pool.
 */
package crawler.common.sharepoint.client.impl;

import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.connectors.anda.SharepointOnlineAuthenticator;

import crawler.common.sharepoint.Retryer;
import crawler.common.sharepoint.SoapServiceCache;
import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.client.UserGroupCache;
import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.exception.SharepointException;
import crawler.common.sharepoint.exception.SharepointHttpException;
import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.ldap.LdapService;
import crawler.common.sharepoint.service.ListsService;
import crawler.common.sharepoint.service.SiteDataService;
import crawler.common.sharepoint.service.UserGroupService;
import crawler.common.sharepoint.service.WebsService;
import crawler.common.sharepoint.stubs.sitedata.ObjectType;
import crawler.common.sharepoint.util.SharepointOnlineHeaderUtil;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointItem;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.BoundRequestBuilder;
import org.asynchttpclient.Response;
import org.asynchttpclient.cookie.CookieStore;
import org.asynchttpclient.cookie.ThreadSafeCookieStore;
import org.asynchttpclient.handler.BodyDeferringAsyncHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SharepointClientImpl
        implements SharepointClient
{

    private static final Logger LOG = LoggerFactory.getLogger(SharepointClientImpl.class);

    /**
     * A System.property name which allows someone to configure the threadpool
     */
    private static final String PERMISSIONS_FETCH_CONCURRENCY_PROP = "anda.sharepoint.permissionsFetchConcurrency";


    private AsyncHttpClient asyncHttpClient;
    private CookieStore cookieStore;
    private SharepointPropertiesWrapper sharepointPropertiesWrapper;
    private Map<String, Map<String, User>> users; // this map and the following hold the users/groups/nestedgroups/siteadmins by site url
    private Map<String, Map<String, Group>> groups;
    /**
     * Unlike the per-site maps above, this map is not looked up by site URL here; it is passed
     * whole into every SiteDataService content call.
     */
    private ConcurrentHashMap<String, Map<String, Object>> nestedGroups;
    private Map<String, Set<SharepointItem>> siteAdmins;
    /**
     * Each caller builds a new service object and hands it to getService together with the
     * endpoint as key. The cache decides which instance comes back.
     */
    private SoapServiceCache soapServiceCache = new SoapServiceCache();
    private SharepointOnlineHeaderUtil sharepointOnlineHeaderUtil = new SharepointOnlineHeaderUtil();
    private SharepointOnlineAuthenticator sharepointOnlineAuthenticator;
    private String sharePointUrlString;
    private UserGroupCache userGroupCache;
    // fixed-size executor service for fetching permissions; its size can be set through PERMISSIONS_FETCH_CONCURRENCY_PROP
    private ExecutorService userGroupFetcherExecutorService;
    /**
     * Empty until the first site is visited in getUsersAndGroupsFromSites.
     * populateUserGroupsSidecarCollection treats empty as false.
     */
    private Optional<Boolean> sp2010OrEarlier = Optional.empty();
    /**
     * Replaced by getUsersAndGroupsFromSites and read by populateUserGroupsSidecarCollection. If
     * the lookup throws, it keeps its previous value, which starts as an empty set.
     */
    Set<Site> topLevelSites = Sets.newHashSet();
    /**
     * Checked before each fetch task is submitted and again inside each task, and handed to the
     * services. Setting it to false makes getUsersAndGroupsFromSites return early and makes tasks
     * not yet started skip their work.
     */
    private final AtomicBoolean running;



    /**
     * Uses a fresh running flag set to true, so nothing outside can stop this instance's loops.
     */
    public SharepointClientImpl(SharepointPropertiesWrapper sharepointPropertiesWrapper, UserGroupCache userGroupCache)
    {
        this(sharepointPropertiesWrapper, userGroupCache, new AtomicBoolean(true));
    }


    public SharepointClientImpl(SharepointPropertiesWrapper sharepointPropertiesWrapper, UserGroupCache userGroupCache, AtomicBoolean running)
    {

        this.sharepointPropertiesWrapper = sharepointPropertiesWrapper;
        this.users = new ConcurrentHashMap<>();
        this.groups = new ConcurrentHashMap<>();
        this.nestedGroups = new ConcurrentHashMap<>();
        this.siteAdmins = new ConcurrentHashMap<>();
        // The pool size defaults to 16 and is overridden by the trimmed system property. For
        // example " 8 " gives 8, while "abc" logs a warning and keeps 16. A parsed value of 0 or
        // less gets past the try block, and newFixedThreadPool then throws
        // IllegalArgumentException from this constructor.
        int concurrency = 16;
        String concurrencyProperty = System.getProperty(PERMISSIONS_FETCH_CONCURRENCY_PROP);
        if (null != concurrencyProperty) {
            try {
                concurrency = Integer.parseInt(concurrencyProperty.trim());
            } catch (Exception ex) {
                LOG.warn("Invalid {} specified: {}; using the default-value of {}", PERMISSIONS_FETCH_CONCURRENCY_PROP, concurrencyProperty, concurrency, ex);
            }
        }
        this.userGroupFetcherExecutorService = Executors.newFixedThreadPool(concurrency);
        // Only the first start link sets the base URL used for SharePoint Online sign-in.
        if (sharepointPropertiesWrapper.startLinks.length > 0) {
            try {
                URI sharePointUri = new URI(sharepointPropertiesWrapper.startLinks[0]);
                sharePointUrlString = sharePointUri.getScheme() + "://" + sharePointUri.getHost() +
                        (sharePointUri.getPort() != -1 ? ":" + sharePointUri.getPort(): "");
            } catch (URISyntaxException e) {
                LOG.error("Invalid sharepoint endpoint URI {}", sharepointPropertiesWrapper.startLinks[0], e);
            }
        }

        // The proxy is used only when proxyHost is not blank; it uses proxyPort with the http
        // scheme. Otherwise null is passed to the authenticator's STS URL lookup.
        if (sharepointPropertiesWrapper.sharepointOnline){
            HttpHost proxy;
            if (StringUtils.isNotBlank(sharepointPropertiesWrapper.proxyHost)){
                proxy = new HttpHost(sharepointPropertiesWrapper.proxyHost, sharepointPropertiesWrapper.proxyPort, "http");
            } else {
                proxy = null;
            }
            sharepointOnlineAuthenticator = new SharepointOnlineAuthenticator(SharepointOnlineAuthenticator
                .getStsAuthUrl(sharepointPropertiesWrapper.username, sharepointPropertiesWrapper.diagnosticMode, proxy));
            // Signs in before the first SOAP call: the services send the cookie that this leaves in the wrapper.
            try {
                sharepointOnlineHeaderUtil.setSharePointOnlineCookies(sharepointOnlineAuthenticator, sharepointPropertiesWrapper, sharePointUrlString);
            } catch (ExecutionException | RetryException e) {
                // A failed sign-in is only logged. The authenticator is still kept, so every later
                // document request tries the sign-in again through
                // writeSharepointOnlineHeadersIfNeeded.
                LOG.error("Could not sign in to SharePoint Online at {}", sharePointUrlString, e);
            }
        }
        // A thread-safe store, since the one HTTP client built with it serves document callables
        // on whichever threads call getDocument.
        this.cookieStore = new ThreadSafeCookieStore();
        this.asyncHttpClient = SharepointUtil.getAsyncHttpClientInstance(sharepointPropertiesWrapper, cookieStore);
        // A null cache argument means this instance creates its own default UserGroupCacheImpl.
        if (userGroupCache == null) {
            this.userGroupCache = new UserGroupCacheImpl();
        }
        else {
            this.userGroupCache = userGroupCache;
        }
        this.running = running;
    }

    @Override
    public List<Site> getSites(String endpoint) throws Exception
    {
        // The service is built with the fixServiceURL form of the endpoint, while the raw endpoint
        // is the cache key.
        return soapServiceCache.getService(endpoint, new WebsService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getSites();
    }

    @Override
    public List<Site> getSitesFromSiteCollections(String endpoint) throws Exception
    {
        // Any failure, not only a permission error, yields an empty list. getTopLevelSites then
        // falls back to adding the start link itself as a site.
        try {
            return soapServiceCache.getService(endpoint, new SiteDataService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper, running)).getSitesFromSiteCollections();
        }catch(Exception e){
            LOG.warn("The account by which we are accessing SharePoint is not a site collection administrator and is not a site collection auditor. It will not be able to list all site collections in a SharePoint web application.");
            return Lists.newArrayList();
        }
    }

    @Override
    public List<ListOrLibrary> getListOrLibraries(String endpoint) throws Exception
    {
        return soapServiceCache.getService(endpoint, new SiteDataService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper, running)).getListsOrLibraries();
    }

    @Override
    public SinceTokenResponse getListItemChangesSinceToken(String endpoint, String id, String token, int batchSize) throws Exception
    {
        // The list id, token and batch size are passed unchanged to ListsService.
        return soapServiceCache.getService(endpoint, new ListsService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getListItemChangesSinceToken(id, token, batchSize);
    }

    @Override
    public List<SharepointListItemDocument> getAttachments(String endpoint, String listId, String listItemId) throws Exception
    {
        return soapServiceCache.getService(endpoint, new ListsService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getAttachments(listId, listItemId);
    }

    <T> T call(Callable<T> callable) throws SharepointException
    {
        // With retry enabled, a new Retryer is built for every call, SharepointHttpException is
        // registered on it, and it stops after retryAttempts attempts; a value of 3 allows at most
        // three runs of the callable. Without retry the callable runs once. Every failure,
        // including the retryer's own RetryException or ExecutionException, comes out wrapped in
        // SharepointException.
        try {
            if (sharepointPropertiesWrapper.enableRetry) {
                Retryer httpRetryer = new Retryer();
                httpRetryer.addExceptionClass(SharepointHttpException.class);
                RetryerBuilder<T> retryer = httpRetryer.newRetryerBuilder(RetryerBuilder.<T>newBuilder())
                        .withStopStrategy(StopStrategies.stopAfterAttempt(sharepointPropertiesWrapper.retryAttempts));
                return retryer.build().call(callable);
            }
            return callable.call();
        } catch (Exception e) {
            throw new SharepointException("Got error during call", e);
        }
    }

    /**
     * Builds a two-phase fetch. The callable sends a HEAD request to learn the length and content
     * type. The body is not fetched here: the returned SharepointDocument holds a supplier that
     * sends a new GET each time it runs.
     */
    public Callable<SharepointDocument> getDocumentCallable(final String url)
    {
        return () -> {
            // An unencodable path raises SharepointException, not the SharepointHttpException type
            // that call registers with the retryer.
            String encodedUrl = SharepointUtil.encodePath(url);
            if (encodedUrl == null) throw new SharepointException("Could not encode path " + url);
            BoundRequestBuilder headRequestBuilder = asyncHttpClient.prepareHead(encodedUrl);
            try {
                // Authentication failures while writing headers are mapped to
                // SharepointHttpException, the type registered with the retryer in call.
                writeSharepointOnlineHeadersIfNeeded(headRequestBuilder);
            } catch (ExecutionException | RetryException e) {
                throw new SharepointHttpException("Problem while writing headers", e);
            }

            Response httpHeadResponse;
            try {
                // Blocks on the HEAD future. An interrupt becomes SharepointException, while a
                // request failure inside the future becomes SharepointHttpException.
                httpHeadResponse = headRequestBuilder.execute().get();
            } catch (InterruptedException e) {
                throw new SharepointException(String.format("Problem while performing request to: [%S]", url), e);
            } catch (ExecutionException e) {
                throw new SharepointHttpException(String.format("Problem while requesting URL: [%s]", url), e);
            }

            String contentType = httpHeadResponse.getContentType();
            // A blank Content-Type is turned into null, so the document gets either a real type or
            // null and never an empty string.
            contentType = StringUtils.isBlank(contentType) ? null : contentType;

            String lengthStr = httpHeadResponse.getHeader("Content-Length");
            // Length stays -1 when the header is missing; "1024" gives 1024. A non-numeric header
            // throws NumberFormatException, which call wraps in SharepointException.
            long length = -1;
            if (StringUtils.isNotBlank(lengthStr)) {
                length = Long.parseLong(lengthStr);
            }

            if(httpHeadResponse == null)
                throw new SharepointException("Could not get http response from " + url + ". Response was null.");

            // A response with no status, or a 404, becomes SharepointNotFoundException. Other
            // statuses such as 403 or 500 pass this check, and only the later GET tests for 200.
            if(!httpHeadResponse.hasResponseStatus() || httpHeadResponse.getStatusCode() == 404)
                throw new SharepointNotFoundException("Content not found " + url + ".");

            return new SharepointDocument(() -> {
                // The handler writes the body into the output end of the pipe, and the returned
                // stream reads from the input end. getResponse blocks until the GET's status and
                // headers have arrived.
                PipedInputStream pipedInputStream = new PipedInputStream();
                PipedOutputStream pipedOutputStream = new PipedOutputStream(pipedInputStream);
                BodyDeferringAsyncHandler bodyDeferringAsyncHandler = new BodyDeferringAsyncHandler(pipedOutputStream);
                BoundRequestBuilder getRequestBuilder = asyncHttpClient.prepareGet(encodedUrl);
                // Headers are written again for the GET because this supplier runs after the HEAD,
                // possibly much later.
                writeSharepointOnlineHeadersIfNeeded(getRequestBuilder);
                Future<Response> futureResponse = getRequestBuilder.execute(bodyDeferringAsyncHandler);
                Response response = bodyDeferringAsyncHandler.getResponse();
                // Only a 200 yields a stream; 206 or 304 also take the else branch. There the
                // request is cancelled, the pipe closed and null returned, so a caller of the
                // supplier gets null rather than a stream.
                if (response.getStatusCode() == 200) {
                    return new BodyDeferringAsyncHandler.BodyDeferringInputStream(futureResponse,
                                                                                  bodyDeferringAsyncHandler, pipedInputStream);
                } else {
                    LOG.error("Got non-200 response from getting document from sharepoint. Status={}, Response={}",
                              response.getStatusCode(), response.getResponseBody());
                    futureResponse.cancel(true);
                    pipedInputStream.close();
                    return null;
                }
            }, length, contentType);
        };
    }

    @Override
    public SharepointDocument getDocument(String url) throws SharepointException
    {
        // Only the HEAD phase runs under call's retry policy. The GET inside the document's
        // supplier runs later, outside it.
        return call(getDocumentCallable(url));
    }

    /**
     * Does nothing on premises, because the authenticator is only created for SharePoint Online.
     * Online, it runs the cookie setup again and then copies the headers onto the request.
     */
    private void writeSharepointOnlineHeadersIfNeeded (BoundRequestBuilder requestBuilder) throws ExecutionException, RetryException {
        if (sharepointOnlineAuthenticator != null) {
            sharepointOnlineHeaderUtil.setSharePointOnlineCookies(sharepointOnlineAuthenticator, sharepointPropertiesWrapper, sharePointUrlString);
            sharepointOnlineHeaderUtil.writeHeadersToRequest(requestBuilder);
        }
    }

    /**
     * Uses the wrapper passed as a parameter, not the field, both for the securityTrimming check
     * and to build the services. With trimming off, empty maps are passed in. With trimming on, a
     * site that was never loaded gives null maps, which are passed through unchecked.
     */
    public void getContentByListOrSite(String endpoint, String topParentSite, ObjectType objectType, String objectId, String folderUrl, String itemId, boolean retrieveChildItems, boolean securityOnly, Map<String, Object> metadata, Map<String, Object> acls, SharepointPropertiesWrapper sharepointPropertiesWrapper) throws Exception
    {
        Map<String, User> siteUsers = sharepointPropertiesWrapper.securityTrimming ? users.get(topParentSite) : new HashMap<String, User>();
        Map<String, Group> siteGroups = sharepointPropertiesWrapper.securityTrimming ? groups.get(topParentSite) : new HashMap<String, Group>();
        UserGroupService userGroupService = soapServiceCache.getService(endpoint, new UserGroupService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper));
        soapServiceCache.getService(endpoint, new SiteDataService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper, running)).getContentBySiteOrList(userGroupService, objectType, objectId, folderUrl, itemId, retrieveChildItems, securityOnly, metadata, acls, siteUsers, siteGroups, nestedGroups, siteAdmins);
    }

    /**
     * Runs in two phases. On the calling thread it resolves the top-level sites and submits one
     * task per site. It then waits for every task to finish, so the user, group and admin maps are
     * complete on return unless running was cleared.
     */
    @Override
    public void getUsersAndGroupsFromSites() throws Exception {
        List<Future<?>> futures = new ArrayList<>();
        try {
            // getTopLevelSites itself catches errors for each link. If something still escapes,
            // topLevelSites keeps its earlier value, and the loop below may cover nothing.
            topLevelSites = getTopLevelSites();
        }catch(Exception e){
            LOG.warn("The account by which we are accessing SharePoint is not a site collection administrator and is not a site collection auditor. It will not be able to list all site collections in a SharePoint web application.");
        }
        // Clearing running stops new submissions here, and tasks already queued check the flag
        // again before doing any work.
        for (Site site: SharepointUtil.filterSitesOutOfBoundary(sharepointPropertiesWrapper, topLevelSites)) {
            if(!running.get()) return;
            // The first site reached in the set's iteration order decides the result. Once set,
            // the Optional stays present for every later call on this instance.
            if (!sp2010OrEarlier.isPresent()) {
                // Detect once whether the SharePoint server is 2010 or earlier
                sp2010OrEarlier = Optional.of(SharepointUtil.isSp2010OrEarlier(site.url,asyncHttpClient));
            }
            // Each task logs its own failure instead of rethrowing, so one site that cannot be
            // read does not stop the others from loading.
            futures.add(userGroupFetcherExecutorService.submit(()->{
                if (!running.get()) return;
                try {
                    getUsersAndGroupsFromSite(site.url);
                } catch (Exception e) {
                    LOG.warn("Failed to load users and groups for site: {}", site.url, e);
                }
            }));
        }
        // Waits in submission order. Because the tasks catch Exception, get throws
        // ExecutionException only for what escapes that catch, such as an Error; an interrupt of
        // this thread throws InterruptedException.
        for (Future<?> future : futures) {
            future.get();
        }
    }

    /**
     * For each start link, a list or library URL is cut down to its site by joining match groups 1
     * and 2, and a trailing "/" is added. On premises, the link's site collections are added as
     * well. The start link site itself is added unless a site with exactly that URL is already in
     * the set.
     */
    @Override
    public Set<Site> getTopLevelSites() {
        Set<Site> sites = Sets.newHashSet();
        for (String startLink : sharepointPropertiesWrapper.startLinks) {
            String startLinkSite = startLink;
            Matcher matcher;
            if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, startLink)) != null) {
                startLinkSite = matcher.group(1) + matcher.group(2);
            } else if ((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIBRARY_PATTERN, startLink)) != null) {
                startLinkSite = matcher.group(1) + matcher.group(2);
            }
            if (!startLinkSite.endsWith("/")) {
                startLinkSite += "/";
            }
            // SharePoint Online skips enumerating site collections, so only the start link sites
            // are returned.
            if (!sharepointPropertiesWrapper.sharepointOnline) {
                try {
                    sites.addAll(getSitesFromSiteCollections(startLinkSite));
                } catch (Exception e) {
                    LOG.warn("Failed to fetch sites for possible site-collection: {}", startLinkSite, e);
                }
            }
            // The check covers every site gathered so far, including those from earlier start
            // links, and compares URLs by exact string equality.
            boolean foundStartLink = false;
            for (Site s : sites) {
                foundStartLink |= s.url.equals(startLinkSite);
            }
            if (!foundStartLink) {
                Site s = new Site();
                s.url = startLinkSite;
                sites.add(s);
            }
        }
        return sites;
    }

    /**
     * Expects getUsersAndGroupsFromSites to have run first, because it passes the users map and
     * topLevelSites that call fills. It also shares this client's thread pool and passes false
     * when 2010 detection never ran.
     */
    @Override
    public void populateUserGroupsSidecarCollection
        (String dsId, FusionClient fusionClient, SearchClusterComponent searchClusterComponent)
        throws Exception {
        userGroupCache.populateUserGroupsSidecarCollection
            (dsId, running,sharepointPropertiesWrapper, users, fusionClient, searchClusterComponent,
             userGroupFetcherExecutorService, topLevelSites, sp2010OrEarlier.orElse(false));
	}


    /**
     * Creates the site's user, group and admin containers if missing, then asks UserGroupService
     * to fill them. The first service call fills users, groups and admins; the second adds the
     * site's group collection to the same groups map.
     */
    private void getUsersAndGroupsFromSite(String endpoint) throws Exception
    {
        LOG.info("Loading site users and groups for '{}'...", endpoint);

        Map<String, User> siteUsers = users.get(endpoint);
        if (null == siteUsers) {
            // The unlocked get skips the lock once the entry exists. The second get under the lock
            // stops two threads for the same endpoint from both creating a map, where the later
            // put would replace the earlier one and lose what was written to it.
            synchronized (users) {
                siteUsers = users.get(endpoint);
                if (null == siteUsers) {
                    users.put(endpoint, siteUsers = new ConcurrentHashMap<>());
                }
            }
        }
        Map<String, Group> siteGroups = groups.get(endpoint);
        if (null == siteGroups) {
            synchronized (groups) {
                siteGroups = groups.get(endpoint);
                if (null == siteGroups) {
                    groups.put(endpoint, siteGroups = new ConcurrentHashMap<>());
                }
            }
        }
        Set<SharepointItem> siteAdminsForSite = siteAdmins.get(endpoint);
        if (null == siteAdminsForSite) {
            synchronized(siteAdmins) {
                siteAdminsForSite = siteAdmins.get(endpoint);
                if (null == siteAdminsForSite) {
                    siteAdmins.put(endpoint, siteAdminsForSite = Sets.newConcurrentHashSet());
                }
            }
        }
        UserGroupService userGroupService = soapServiceCache.getService(endpoint, new UserGroupService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper));
        userGroupService.getUsersAndAdGroupsCollectionFromSite(siteUsers, siteGroups, siteAdminsForSite, running);
        userGroupService.getGroupCollectionFromSite(siteGroups);
    }

    /**
     * The item's metadata is written into the caller's map, and the ACLs are gathered in a local
     * map that is used only when trimming is on.
     */
    @Override
	public void getListItemMetadata(String endpoint, String topParentSite, String parentId, String id, Map<String, Object> metadata) throws Exception {
        Map<String, User> siteUsers = sharepointPropertiesWrapper.securityTrimming ? users.get(topParentSite) : new HashMap<String, User>();
        Map<String, Group> siteGroups = sharepointPropertiesWrapper.securityTrimming ? groups.get(topParentSite) : new HashMap<String, Group>();
        // With trimming off, both maps are new HashMaps, so this never throws. With trimming on,
        // it throws as soon as either map is missing for topParentSite, that is, when the site was
        // not loaded by getUsersAndGroupsFromSites.
        if((sharepointPropertiesWrapper.securityTrimming && null == siteUsers) || null == siteGroups)
            throw new IllegalStateException("Unknown top-level parent site: " + topParentSite);

        Map<String, Object> acls = new HashMap<String, Object>();
        UserGroupService userGroupService = soapServiceCache.getService(endpoint, new UserGroupService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper));
        // parentId is used as the object id and id as the item id, with an empty folder URL and no
        // child or security-only retrieval.
        soapServiceCache.getService(endpoint, new SiteDataService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper, running)).getContentByListItem(userGroupService, ObjectType.LIST_ITEM, parentId, "", id, false, false, metadata, acls, siteUsers, siteGroups, nestedGroups, siteAdmins);

        if(sharepointPropertiesWrapper.securityTrimming){
            // The raw ACL map is converted into the single acls_ss metadata value; with trimming
            // off it is dropped.
            metadata.put("acls_ss", SharepointUtil.aclsToMetadata(acls));
        }
	}

    /**
     * Site metadata and ACLs are gathered through getContentByListOrSite as ObjectType.SITE. Its
     * ID entry is then renamed to gui; when there is no ID, no gui key is added.
     */
    @Override
	public Map<String, Object> getSiteMetadata(String endpoint, String topParentSite) throws Exception {
        Map<String, Object> metadata = new HashMap<String, Object>();
        Map<String, Object> acls = new HashMap<String, Object>();
        getContentByListOrSite(SharepointUtil.fixServiceURL(endpoint), topParentSite, ObjectType.SITE, "", "", "", false, false, metadata, acls, sharepointPropertiesWrapper);
        String gui = (String) metadata.remove("id".toUpperCase());
        if (gui != null) {
            metadata.put("gui", gui);
        }
        if (sharepointPropertiesWrapper.securityTrimming) {
            metadata.put("acls_ss", SharepointUtil.aclsToMetadata(acls));
        }
        return metadata;
    }

    /**
     * Returns the ListsService metadata as is, with no ACLs and no key renaming.
     */
    @Override
    public Map<String, Object> getBasicListMetadata(String endpoint, String id) throws Exception {
        return soapServiceCache.getService(endpoint, new ListsService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper)).getListMetadata(id);
    }

    /**
     * ACLs are added only with trimming on. Then Name is removed and ID is renamed to gui, the
     * same renaming getSiteMetadata does.
     */
    @Override
    public Map<String, Object> getListMetadata(String endpoint, String topParentSite, String id) throws Exception {
        Map<String, Object> acls = new HashMap<String, Object>();
        Map<String, Object> metadata = getBasicListMetadata(SharepointUtil.fixServiceURL(endpoint), id);
        if (sharepointPropertiesWrapper.securityTrimming) {
            // Null is passed for the metadata map, so this call contributes only to acls.
            getContentByListOrSite(SharepointUtil.fixServiceURL(endpoint), topParentSite, ObjectType.LIST, id, "", "", false, false, null, acls, sharepointPropertiesWrapper);
            metadata.put("acls_ss", SharepointUtil.aclsToMetadata(acls));
        }
        metadata.remove("Name");
        String gui = (String) metadata.remove("id".toUpperCase());
        if (gui != null) {
            metadata.put("gui", gui);
        }
        return metadata;
    }

    /**
     * Lists the site's list collection. Any exception propagates, which is how validateCredentials
     * fails for a site link.
     */
    public void validateSiteCredentials(String endpoint) throws Exception{
        soapServiceCache.getService(endpoint, new SiteDataService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper, running)).getListCollection();
    }

    /**
     * Takes the site URL from match groups 1 and 2 with a trailing "/", resolves the list id from
     * the start link's path, then loads the list metadata with the site as both endpoint and top
     * parent.
     */
    private void validateListCredentials(Matcher matcher, String startLink) throws Exception{
        String siteUrl =  matcher.group(1) + matcher.group(2);
        siteUrl = siteUrl.endsWith("/") ? siteUrl : siteUrl + "/";
        String id = getListIdByUrl(siteUrl, startLink);
        getListMetadata(siteUrl, siteUrl, id);
    }

    /**
     * Stops at the first start link that throws. Each link is checked as a list, a library or a
     * site, in that order of pattern tests. With trimming on, the LDAP test must also pass.
     */
    @Override
    public void validateCredentials() throws Exception{
        String[] startLinks = sharepointPropertiesWrapper.startLinks;
        for (String startLink : startLinks) {
            Matcher matcher;
            if((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, startLink)) != null){
                validateListCredentials(matcher, startLink);
            }
            else if((matcher = SharepointFetcher.validatePattern(SharepointFetcher.LIBRARY_PATTERN, startLink)) != null){
                validateListCredentials(matcher, startLink);
            }
            else{
                validateSiteCredentials(startLink);
            }
        }
        if (sharepointPropertiesWrapper.securityTrimming) {
            LdapService ldapService = new LdapService(sharepointPropertiesWrapper);
            if (!ldapService.testAuth()) {
                throw new Exception("Authentication failed for LDAP");
            }
            ldapService.close();
        }
    }

    /**
     * Does nothing with fewer than two links, and SharePoint Online keeps only the first one.
     * Links are slash-normalized, duplicates rejected and the rest sorted by the TreeSet's string
     * order. Each link is then compared with the one just before it. For example, with sorted
     * entries x/a/ and x/a/b/, the second starts with the first and is rejected as contained.
     */
    @Override
    public void validateLinks() throws Exception{
        String[] startLinks = sharepointPropertiesWrapper.startLinks;
        if(startLinks.length <= 1) return;
        if(sharepointPropertiesWrapper.sharepointOnline) startLinks = new String[]{startLinks[0]};
        Set<String> linksSet = new TreeSet<>();
        for (String startLink: startLinks) {
            // site links get a trailing slash; list and library links are kept as they are
            if (SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, startLink) == null
                    && SharepointFetcher.validatePattern(SharepointFetcher.LIBRARY_PATTERN, startLink) == null
                    && !startLink.endsWith("/")) {
                startLink = startLink + "/";
            }
            startLink = startLink.trim();
            if (linksSet.contains(startLink)) throw new Exception("Duplicated startlink: " + startLink);
            linksSet.add(startLink);
        }
        // Writes back the sorted, deduplicated, normalized array, so later readers of startLinks,
        // such as getTopLevelSites, see this order.
        sharepointPropertiesWrapper.startLinks = linksSet.toArray(new String[0]);
        Iterator<String> linksIterator = linksSet.iterator();
        String baseLink = linksIterator.next();
        while (linksIterator.hasNext()){
            String currentStartLink = linksIterator.next();
            if(currentStartLink.startsWith(baseLink)) throw new Exception(currentStartLink + " is contained in " + baseLink);
            baseLink = currentStartLink;
        }
    }

    /**
     * Closes the service cache first, then the HTTP client, logging any IOException, and last the
     * thread pool. shutdownNow interrupts running fetch tasks and does not wait for them.
     */
    @Override
    public void close()
    {
        this.soapServiceCache.close();
        try {
            this.asyncHttpClient.close();
        } catch (IOException e) {
            LOG.error("Could not close async http client", e);
        }
        try {
            this.userGroupFetcherExecutorService.shutdownNow();
        } catch (Exception ex) {
            LOG.warn("Couldn't shut down user group fetcher executor service", ex);
        }
    }

    /**
     * Only the path of the list URL is used, so host and query are dropped before
     * fixRelativeListUrl. A malformed URL throws MalformedURLException from the URL constructor.
     */
    @Override
    public String getListIdByUrl(String endpoint, String stringListUrl) throws Exception {
        URL listUrl = new URL(stringListUrl);
        String relativeListUrl = listUrl.getPath();
        return soapServiceCache.getService(endpoint, new SiteDataService(SharepointUtil.fixServiceURL(endpoint), sharepointPropertiesWrapper, running)).getListIdByUrl(SharepointUtil.fixRelativeListUrl(relativeListUrl));
    }

}
