/*
 * A SharepointItem typed as a user, made for members that are not domain groups.
 */
package crawler.common.sharepoint.wrapper;

public class User extends SharepointItem {
}
