/*
 * Wraps the SharePoint SiteData SOAP service. It lists a site's lists and libraries, enumerates
 * the web application's site collections page by page, maps a URL to a list id, and reads the
 * metadata and view permissions of a site, list or item. getContentBySiteOrList turns permissions
 * into an access map of login name to USER or GROUP. It uses the site user and group maps that the
 * caller passes in, expands SharePoint groups through UserGroupService with a member cache shared
 * across calls, and adds the admins of any site whose URL is a prefix of this service's URL.
 */
package crawler.common.sharepoint.service;

import crawler.common.sharepoint.exception.SharepointNotFoundException;
import crawler.common.sharepoint.stubs.sitedata.ArrayOfSList;
import crawler.common.sharepoint.stubs.sitedata.ObjectType;
import crawler.common.sharepoint.stubs.sitedata.SList;
import crawler.common.sharepoint.stubs.sitedata.SiteData;
import crawler.common.sharepoint.stubs.sitedata.SiteDataSoap;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.ListOrLibrary;
import crawler.common.sharepoint.wrapper.SharepointItem;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;
import crawler.common.sharepoint.wrapper.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.ws.Holder;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

public class SiteDataService extends SoapService<SiteDataSoap> {
    private static final Logger LOG = LoggerFactory.getLogger(SiteDataService.class);

    /**
     * Flag shared with the caller and checked between pages in getSitesFromSiteCollections; once
     * it is false, paging stops after the current page.
     */
    private final AtomicBoolean running;

    public SiteDataService(String url, SharepointPropertiesWrapper wrapper, AtomicBoolean running) {
        super(url, wrapper, "SiteData", wsdl -> new SiteData(wsdl).getSiteDataSoap());
        this.running = running;
    }

    public List<SList> getListCollection() {
        Holder<ArrayOfSList> lists = new Holder<>();
        port.getListCollection(new Holder<>(), lists);
        // When no list array comes back, a new empty, modifiable list is returned.
        return lists.value == null ? new ArrayList<>() : lists.value.getSList();
    }

    /** The site's lists and libraries; url is the absolute URL of the default view. */
    public List<ListOrLibrary> getListsOrLibraries() {
        String host = url.substring(0, url.indexOf('/', url.indexOf("//") + 2));
        List<ListOrLibrary> result = new ArrayList<>();
        for (SList list : getListCollection()) {
            ListOrLibrary l = new ListOrLibrary();
            l.id = list.getInternalName();
            l.title = list.getTitle();
            // Adding the host prefix turns the server-relative default view URL into an absolute
            // one.
            l.url = host + list.getDefaultViewUrl();
            // Only the DocumentLibrary base type counts as a library.
            l.library = "DocumentLibrary".equals(list.getBaseType());
            result.add(l);
        }
        return result;
    }

    /** The web application's site collections (URLs with a trailing slash). */
    public List<Site> getSitesFromSiteCollections() throws Exception {
        List<Site> sites = new ArrayList<>();
        // First reads the virtual server to get its content databases, then pages through the
        // sites of each database.
        for (Element db : find(List.of(content(ObjectType.VIRTUAL_SERVER, "", "", "", false, false, new Holder<>(""))), "ContentDatabase")) {
            Holder<String> last = new Holder<>("");
            do {
                // The call sets the holder to the last item id on the page, and passing it back
                // asks for the next page; an empty value ends the loop for this database.
                for (Element e : find(List.of(content(ObjectType.CONTENT_DATABASE, db.getAttribute("ID"), "", "", false, false, last)), "Site")) {
                    Site site = new Site();
                    site.url = SharepointUtil.fixServiceURL(e.getAttribute("URL"));
                    sites.add(site);
                }
            } while (running.get() && StringUtils.isNotEmpty(last.value));
        }
        return sites;
    }

    public String getListIdByUrl(String listUrl) throws Exception {
        Holder<Boolean> found = new Holder<>();
        Holder<String> listId = new Holder<>();
        // Only the found flag and the list id out-values are used; the other holders are
        // discarded.
        port.getURLSegments(listUrl, found, new Holder<>(), new Holder<>(), listId, new Holder<>());
        // Throws SharepointNotFoundException when nothing is found or the id is empty.
        if (!Boolean.TRUE.equals(found.value) || StringUtils.isEmpty(listId.value)) throw new SharepointNotFoundException("No list at " + listUrl);
        return listId.value;
    }

    /** Fills metadata (when not null) from the Metadata attributes, acls from the permissions that grant view and the site admins. */
    public void getContentBySiteOrList(UserGroupService userGroupService, ObjectType type, String objectId, String folderUrl, String itemId,
            boolean children, boolean securityOnly, Map<String, Object> metadata, Map<String, Object> acls, Map<String, User> siteUsers,
            Map<String, Group> siteGroups, Map<String, Map<String, Object>> nestedGroups, Map<String, Set<SharepointItem>> siteAdmins) throws Exception {
        // Makes a single call; no paging holder is carried over.
        Element root = content(type, objectId, folderUrl, itemId, children, securityOnly, new Holder<>(""));
        // Merges the attributes of every Metadata element; a later element overwrites equal keys.
        if (metadata != null) for (Element e : find(List.of(root), "Metadata")) metadata.putAll(attributes(e));
        for (Element permission : find(List.of(root), "permission")) {
            // Keeps a permission only when the lowest mask bit is set: a mask of 7 is kept and 6
            // is skipped. A mask that is not numeric throws NumberFormatException and ends the
            // whole call.
            if ((Long.parseLong(permission.getAttribute("mask").trim()) & 1) == 0) continue;
            String id = permission.getAttribute("memberid");
            // The member id is looked up as a user first, then as a group. A null map counts as no
            // match, and a member found in neither map adds nothing.
            User user = siteUsers == null ? null : siteUsers.get(id);
            Group group = siteGroups == null ? null : siteGroups.get(id);
            if (user != null) {
                acls.put(user.loginName, "USER");
            } else if (group != null && isSharepointGroup(group)) {
                // A SharePoint group is entered as DOMAIN\name, and its members are added beside
                // it.
                acls.put(wrapper.domain + "\\" + group.name, "GROUP");
                acls.putAll(members(userGroupService, group.name, nestedGroups));
            } else if (group != null) {
                // Other groups are entered under their own login name.
                acls.put(group.loginName, "GROUP");
            }
        }
        if (siteAdmins != null) siteAdmins.forEach((site, admins) -> {
            // A site key is matched as a plain prefix of this service's URL; the admins of each
            // matching site are added as users.
            if (url.startsWith(site)) admins.forEach(admin -> acls.put(admin.loginName, "USER"));
        });
    }

    public void getContentByListItem(UserGroupService userGroupService, ObjectType type, String objectId, String folderUrl, String itemId,
            boolean children, boolean securityOnly, Map<String, Object> metadata, Map<String, Object> acls, Map<String, User> siteUsers,
            Map<String, Group> siteGroups, Map<String, Map<String, Object>> nestedGroups, Map<String, Set<SharepointItem>> siteAdmins) throws Exception {
        // Items use the same request and the same mapping as sites and lists.
        getContentBySiteOrList(userGroupService, type, objectId, folderUrl, itemId, children, securityOnly, metadata, acls, siteUsers,
                siteGroups, nestedGroups, siteAdmins);
    }

    private Element content(ObjectType type, String objectId, String folderUrl, String itemId, boolean children, boolean securityOnly,
            Holder<String> lastItemIdOnPage) throws Exception {
        Holder<String> result = new Holder<>();
        port.getContent(type, objectId, folderUrl, itemId, children, securityOnly, lastItemIdOnPage, result);
        // The answer is an XML string, which parse turns into its root element.
        return parse(result.value);
    }

    /** SharePoint groups carry their Name as login name; AD groups a DOMAIN\name or claims login. */
    private static boolean isSharepointGroup(Group group) {
        // Example: a group named Members with login Members is a SharePoint group; CORP\Staff, or
        // a claims login containing |, is not.
        return StringUtils.equals(group.loginName, group.name) && !StringUtils.containsAny(group.loginName, '\\', '|');
    }

    private static Map<String, Object> members(UserGroupService service, String groupName, Map<String, Map<String, Object>> cache) {
        // Members are read once per group name and kept in the caller's map.
        Map<String, Object> members = cache.get(groupName);
        try {
            if (members == null) cache.put(groupName, members = service.getUserCollectionFromGroup(groupName));
        } catch (Exception e) {
            // A failed read is logged and not cached, so the next permission for that group tries
            // again; until then the group adds no members.
            LOG.warn("Could not read the members of group {}", groupName, e);
        }
        return members == null ? Map.of() : members;
    }
}
