/*
 * Wraps the SharePoint Lists SOAP service and turns its XML answers into maps and wrapper objects,
 * using the find and attributes helpers of SoapService. It reads one list's attributes, reads item
 * changes and deletions after a change token, and collects the attachment URLs of an item.
 */
package crawler.common.sharepoint.service;

import crawler.common.sharepoint.stubs.lists.Lists;
import crawler.common.sharepoint.stubs.lists.ListsSoap;
import crawler.common.sharepoint.wrapper.SharepointListItemDocument;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.SinceTokenResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;

public class ListsService extends SoapService<ListsSoap> {

    public ListsService(String url, SharepointPropertiesWrapper wrapper) {
        super(url, wrapper, "Lists", wsdl -> new Lists(wsdl).getListsSoap());
    }

    /** The attributes of the list (ID, Name, Title, DefaultViewUrl, BaseType, ...). */
    public Map<String, Object> getListMetadata(String id) {
        // Uses the first List element; an answer without one makes get(0) throw
        // IndexOutOfBoundsException.
        return attributes(find(port.getList(id).getContent(), "List").get(0));
    }

    /** Changed items (fields without "ows_") and deleted ids after the token, at most batchSize (all when 0 or less). */
    public SinceTokenResponse getListItemChangesSinceToken(String id, String token, int batchSize) {
        // An empty view name leaves the choice of view to the service; a batch size of 0 or less
        // becomes an empty row limit, and a null token becomes empty.
        List<Object> content = port.getListItemChangesSinceToken(id, "", batchSize > 0 ? String.valueOf(batchSize) : "",
                StringUtils.defaultString(token)).getContent();
        SinceTokenResponse response = new SinceTokenResponse();
        // When several Changes elements appear, the last one sets the token and MoreChanges;
        // without any, both keep the defaults of SinceTokenResponse.
        for (Element changes : find(content, "Changes")) {
            response.newChangeToken = changes.getAttribute("LastChangeToken");
            response.moreChanges = "TRUE".equalsIgnoreCase(changes.getAttribute("MoreChanges"));
        }
        for (Element change : find(content, "Id")) {
            // Only Id elements whose ChangeType is Delete are kept, with their text trimmed; other
            // change types are ignored.
            if ("Delete".equalsIgnoreCase(change.getAttribute("ChangeType"))) response.deletedIds.add(change.getTextContent().trim());
        }
        // The attributes of each row element become one item map.
        for (Element row : find(content, "row")) response.items.add(attributes(row));
        return response;
    }

    public List<SharepointListItemDocument> getAttachments(String listId, String itemId) {
        List<SharepointListItemDocument> attachments = new ArrayList<>();
        for (Element e : find(port.getAttachmentCollection(listId, itemId).getContent(), "Attachment")) {
            SharepointListItemDocument attachment = new SharepointListItemDocument();
            // The text of each Attachment element is its URL, trimmed; the other fields of the
            // document are left unset.
            attachment.url = e.getTextContent().trim();
            attachments.add(attachment);
        }
        return attachments;
    }
}
