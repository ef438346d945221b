/*
 * SharepointException subtype that SiteDataService throws when a URL maps to no list, so callers
 * can tell "not there" apart from other failures.
 */
package crawler.common.sharepoint.exception;

public class SharepointNotFoundException extends SharepointException {

    public SharepointNotFoundException(String msg) {
        super(msg);
    }

    public SharepointNotFoundException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
