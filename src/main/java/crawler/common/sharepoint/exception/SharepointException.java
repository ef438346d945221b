/*
 * Checked base exception for SharePoint failures, with or without a cause.
 */
package crawler.common.sharepoint.exception;

public class SharepointException extends Exception {

    public SharepointException(String msg) {
        super(msg);
    }

    public SharepointException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
