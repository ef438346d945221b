/*
 * Lists a site's direct subsites through the Webs SOAP service, turning each Web element of the
 * reply into a Site whose URL ends in a single slash.
 */
package crawler.common.sharepoint.service;

import crawler.common.sharepoint.stubs.webs.Webs;
import crawler.common.sharepoint.stubs.webs.WebsSoap;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class WebsService extends SoapService<WebsSoap> {

    public WebsService(String url, SharepointPropertiesWrapper wrapper) {
        super(url, wrapper, "Webs", wsdl -> new Webs(wsdl).getWebsSoap());
    }

    /** The site's direct subsites, their URLs with a trailing slash. */
    public List<Site> getSites() {
        List<Site> sites = new ArrayList<>();
        for (Element web : find(port.getWebCollection().getContent(), "Web")) {
            Site site = new Site();
            // A missing Url attribute reads as empty and becomes "/".
            site.url = SharepointUtil.fixServiceURL(web.getAttribute("Url"));
            sites.add(site);
        }
        return sites;
    }
}
