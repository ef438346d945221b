package crawler.common.sharepoint.wrapper;

/**
 * A SharePoint principal: a user, an AD group or a SharePoint group, by its member id.
 */
public class SharepointItem {
    public String id;
    public String loginName;
    public String name;
}
