package crawler.common.sharepoint.client;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.component.SearchClusterComponent;

import crawler.common.sharepoint.dto.SharepointDocument;
import crawler.common.sharepoint.exception.SharepointException;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;
import crawler.common.sharepoint.wrapper.Site;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Interface for SharepointClient.
 *
 * SharepointClient is responsible for all interactions with Sharepoint.
 */
public interface SharepointClient {
    /**
     * Populate the solr sidecar user groups collection
     */
    void getUsersAndGroupsFromSites() throws Exception;

    /**
     * This method is where we populate our solr sidecar user groups collection.
     *
     * @param dsId datasource id
     * @param fusionClient used to create the sidecar collection
     * @param searchClusterComponent solr client used to efficiently add/update our sidecar
     */
    void populateUserGroupsSidecarCollection(String dsId, FusionClient fusionClient, SearchClusterComponent searchClusterComponent) throws Exception;

    /**
     * Closes any sockets or connections open that were used by underlying implemenation of SharepointClient
     */
    void close();

    /**
     * Get an SinceTokenResponse for a specific list to do changes detection. The SinceTokenResponse will have all item changes that happened since the passed in token up to a max size.
     *
     * @param site base site of the list
     * @param listId id of the list we wish to get the changes
     * @param changeToken last token of Sharepoint that we wish to get changes from
     */
    SinceTokenResponse getListItemChangesSinceToken(String site, String listId, String changeToken, int maxRows) throws Exception;

    /**
     * Get a Site's metadata for crawling document in the site based on the settings of that site.
     *
     * @param siteUrl web url of the site we wish to get the metadata for
     * @param topParentSite web url of the top level site whose users and groups the permissions refer to
     */
    Map<String, Object> getSiteMetadata(String siteUrl, String topParentSite) throws Exception;

    /**
     * Get all subsites of the current site.
     *
     * @param siteUrl web url of the site we wish to get the subsites of
     */
    List<Site> getSites(String siteUrl) throws Exception;

    /**
     * Get all site collection starting from a root site.
     *
     * @param siteUrl web url of the site we wish to get the site collections of
     */
    List<Site> getSitesFromSiteCollections(String siteUrl) throws Exception;

    /**
     * Get all lists and libraries under a specific site.
     *
     * @param siteUrl web url of the site we wish to get the lists and libraries available.
     */
    List<ListOrLibrary> getListOrLibraries(String siteUrl) throws Exception;

    /**
     * Get a map of basic metadata of a list, like "Title"
     *
     * @param siteUrl web url of the site we wish to get the list metadata
     * @param listId id of the list we wish to get the metadata
     */
    Map<String, Object> getBasicListMetadata(String siteUrl, String listId) throws Exception;

    /**
     * Get a map of the list's metadata from Sharepoint to be indexed
     *
     * @param siteUrl web url of the site we wish to get the list metadata
     * @param topParentSite web url of the top level site whose users and groups the permissions refer to
     * @param listId id of the list we wish to get the metadata
     */
    Map<String, Object> getListMetadata(String siteUrl, String topParentSite, String listId) throws Exception;

    /**
     * Get the metadata of a list item
     *
     * @param siteUrl web url of the site we wish to get the list item metadata
     * @param topParentSite web url of the top level site whose users and groups the permissions refer to
     * @param listId id of the list we wish to get the list item metadata
     * @param listItemId id of the list item
     * @param listItem the map we wish to populate with the metadata we found. New metadata will be populated on top of existing metadata in the map.
     */
    void getListItemMetadata(String siteUrl, String topParentSite, String listId, String listItemId, Map<String, Object> listItem) throws Exception;

    /**
     * Get the list item attachements for a specific list item as SharepointListItemDocument's.
     *
     * @param siteUrl web url of the site we wish to get the list metadata
     * @param listId id of the list we wish to get the list metadata
     * @param listItemId id of the list item whos attachements we wish to get
     */
    List<SharepointListItemDocument> getAttachments(String siteUrl, String listId, String listItemId) throws Exception;

    /**
     * Get the SharepointDocument entire object given an url. Only works if the url is a document from something like a Document Library.
     *
     * @param url the url of the document you wish to get information about
     */
    SharepointDocument getDocument(String url) throws SharepointException;

    /**
     * Check connections to Sharepoint
     */
    void validateCredentials() throws Exception;

    /**
     * Check the links to Sharepoint, such as LDAP or Solr
     */
    void validateLinks() throws Exception;

    /**
     * Get the id of a List in Sharepoint
     *
     * @param listUrl user input url of the list to get the GUID of the list
     */
    String getListIdByUrl(String site, String listUrl) throws Exception;

    /**
     * Get the top level sites available to us.
     */
    Set<Site> getTopLevelSites();
}
