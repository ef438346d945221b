/*
 * A plain holder of a changes result. Both lists start empty, so callers can add to them without
 * null checks.
 */
package crawler.common.sharepoint.wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SinceTokenResponse {
    public String newChangeToken;
    public boolean moreChanges;
    /** The fields of each changed item. */
    public List<Map<String, Object>> items = new ArrayList<>();
    public List<String> deletedIds = new ArrayList<>();
}
