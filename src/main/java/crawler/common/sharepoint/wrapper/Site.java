/*
 * A site identified by its URL. equals and hashCode compare the URL exactly, so case and trailing
 * slashes matter.
 */
package crawler.common.sharepoint.wrapper;

import java.util.Objects;

public class Site {
    public String url;

    @Override
    public boolean equals(Object o) {
        return o instanceof Site && Objects.equals(url, ((Site) o).url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url);
    }
}
