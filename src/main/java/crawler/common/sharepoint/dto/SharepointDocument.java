package crawler.common.sharepoint.dto;

import java.io.InputStream;
import java.util.concurrent.Callable;

/**
 * A document found by its URL: its length (-1 when unknown) and content type come from a HEAD
 * request, and the body is fetched only when the content is asked for.
 */
public class SharepointDocument {
    private final Callable<InputStream> content;
    public final long length;
    public final String contentType;

    public SharepointDocument(Callable<InputStream> content, long length, String contentType) {
        this.content = content;
        this.length = length;
        this.contentType = contentType;
    }

    public InputStream getContent() throws Exception {
        return content.call();
    }
}
