/*
 * A SharepointItem typed as a group, made for AD and SharePoint groups.
 */
package crawler.common.sharepoint.wrapper;

public class Group extends SharepointItem {
}
