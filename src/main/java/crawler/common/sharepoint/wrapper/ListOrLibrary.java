/*
 * A plain holder of a list's or library's id, title, url and library flag.
 */
package crawler.common.sharepoint.wrapper;

public class ListOrLibrary {
    public String id;
    public String title;
    public String url;
    public boolean library;
}
