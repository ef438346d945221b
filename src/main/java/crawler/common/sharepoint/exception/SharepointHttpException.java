/*
 * SharepointException subtype for HTTP failures; only its type differs from the base.
 */
package crawler.common.sharepoint.exception;

public class SharepointHttpException extends SharepointException {

    public SharepointHttpException(String msg) {
        super(msg);
    }

    public SharepointHttpException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
