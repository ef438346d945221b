/*
 * Reads principals through a site's UserGroup SOAP service. Each method calls one operation on the
 * port opened by SoapService.init(), finds the User or Group elements in the reply, and turns them
 * into User or Group items or a login-name map. Users and AD groups are told apart by the
 * IsDomainGroup attribute. The maps and the set are owned by the caller and receive entries keyed
 * by member ID.
 */
package crawler.common.sharepoint.service;

import crawler.common.sharepoint.stubs.usergroup.UserGroup;
import crawler.common.sharepoint.stubs.usergroup.UserGroupSoap;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointItem;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Element;

public class UserGroupService extends SoapService<UserGroupSoap> {

    public UserGroupService(String url, SharepointPropertiesWrapper wrapper) {
        // Opens the port through the generated UserGroup class from the bundled UserGroup.wsdl.
        super(url, wrapper, "UserGroup", wsdl -> new UserGroup(wsdl).getUserGroupSoap());
    }

    /** Users by id into users, AD groups by id into groups, site admins also into admins. */
    public void getUsersAndAdGroupsCollectionFromSite(Map<String, User> users, Map<String, Group> groups, Set<SharepointItem> admins, AtomicBoolean running) {
        // The running flag is checked before each element; once it turns false, the method returns
        // with the maps filled only up to that point.
        for (Element e : find(port.getUserCollectionFromSite().getContent(), "User")) {
            if (!running.get()) return;
            SharepointItem member;
            // The same object goes into its map and, for admins, into admins too; a repeated ID
            // replaces the earlier entry.
            if (isTrue(e, "IsDomainGroup")) groups.put(e.getAttribute("ID"), (Group) (member = item(new Group(), e, "LoginName")));
            else users.put(e.getAttribute("ID"), (User) (member = item(new User(), e, "LoginName")));
            if (isTrue(e, "IsSiteAdmin")) admins.add(member);
        }
    }

    /** SharePoint groups by id into groups. */
    public void getGroupCollectionFromSite(Map<String, Group> groups) {
        // The group's Name also serves as its login name here.
        for (Element e : find(port.getGroupCollectionFromSite().getContent(), "Group")) groups.put(e.getAttribute("ID"), item(new Group(), e, "Name"));
    }

    public List<Group> getGroupCollectionFromUser(String loginName) throws Exception {
        List<Group> groups = new ArrayList<>();
        for (Element e : find(port.getGroupCollectionFromUser(loginName).getContent(), "Group")) groups.add(item(new Group(), e, "Name"));
        return groups;
    }

    /** The group's members: login name -> "USER", or "GROUP" for an AD group. */
    public Map<String, Object> getUserCollectionFromGroup(String groupName) throws Exception {
        Map<String, Object> members = new HashMap<>();
        // A login name listed twice keeps the type of its last occurrence.
        for (Element e : find(port.getUserCollectionFromGroup(groupName).getContent(), "User")) {
            members.put(e.getAttribute("LoginName"), isTrue(e, "IsDomainGroup") ? "GROUP" : "USER");
        }
        return members;
    }

    /**
     * Matches "True" case-insensitively; a missing attribute reads as empty and therefore as
     * false.
     */
    private static boolean isTrue(Element e, String attribute) {
        return "True".equalsIgnoreCase(e.getAttribute(attribute));
    }
}
