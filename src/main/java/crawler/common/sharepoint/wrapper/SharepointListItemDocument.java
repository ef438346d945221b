package crawler.common.sharepoint.wrapper;

/**
 * An attachment of a list item, fetched by its URL.
 */
public class SharepointListItemDocument {
    public String url;
}
