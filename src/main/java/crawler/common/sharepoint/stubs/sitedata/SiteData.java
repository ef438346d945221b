/*
 * Builds JAX-WS client proxies for the SiteData SOAP service, in the same manner as the other
 * service classes here. A static initializer parses a fixed WSDL URL into WSDL_LOCATION. The
 * no-location constructors use that URL, while the other constructors accept the caller's URL, and
 * optionally a service name and features, before passing them to javax.xml.ws.Service. The getters
 * then call getPort with one of two port QNames, SiteDataSoap or SiteDataSoap12. Both return the
 * same SiteDataSoap interface type, so calling code stays the same whichever port it picks.
 */
package crawler.common.sharepoint.stubs.sitedata;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "SiteData",
 targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/",
 wsdlLocation = "file:/home/jenkins/jenkins-slave/workspace/Fusion/4.1.x/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/SiteData.wsdl")
public class SiteData
    extends Service
{

    /**
     * Null if parsing fails, in which case the no-argument and features-only constructors hand a
     * null WSDL location to Service.
     */
    public final static URL WSDL_LOCATION;
    public final static QName SERVICE = new QName("http://schemas.microsoft.com/sharepoint/soap/", "SiteData");
    public final static QName SiteDataSoap = new QName("http://schemas.microsoft.com/sharepoint/soap/", "SiteDataSoap");
    public final static QName SiteDataSoap12 = new QName("http://schemas.microsoft.com/sharepoint/soap/", "SiteDataSoap12");
    static {
        // The local is set to null before the try so that WSDL_LOCATION, a final field, is
        // assigned once whether or not the URL parses.
        URL url = null;
        try {
            url = new URL("file:/home/jenkins/jenkins-slave/workspace/Fusion/4.1.x/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/SiteData.wsdl");
        } catch (MalformedURLException e) {
            // Parse failure is logged rather than thrown, so loading SiteData never fails because
            // of this literal.
            Logger.getLogger(SiteData.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:/home/jenkins/jenkins-slave/workspace/Fusion/4.1.x/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/SiteData.wsdl");
        }
        WSDL_LOCATION = url;
    }

    /**
     * Use this when the WSDL is at another location than the default; the service QName stays
     * SERVICE.
     */
    public SiteData(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    /**
     * The caller supplies both the document and the service QName, and the port lookups below only
     * work if that service declares them.
     */
    public SiteData(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public SiteData() {
        super(WSDL_LOCATION, SERVICE);
    }

    /**
     * Uses the default WSDL and SERVICE name and forwards the features to the Service constructor.
     */
    public SiteData(WebServiceFeature... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public SiteData(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public SiteData(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns SiteDataSoap
     */
    @WebEndpoint(name = "SiteDataSoap")
    public SiteDataSoap getSiteDataSoap() {
        // The port QName selects the WSDL port, and the class argument fixes the proxy type
        // returned.
        return super.getPort(SiteDataSoap, SiteDataSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns SiteDataSoap
     */
    @WebEndpoint(name = "SiteDataSoap")
    public SiteDataSoap getSiteDataSoap(WebServiceFeature... features) {
        return super.getPort(SiteDataSoap, SiteDataSoap.class, features);
    }

    /**
     * 
     * @return
     *     returns SiteDataSoap
     */
    @WebEndpoint(name = "SiteDataSoap12")
    public SiteDataSoap getSiteDataSoap12() {
        // Different port QName, same SiteDataSoap proxy type as the SiteDataSoap getters above.
        return super.getPort(SiteDataSoap12, SiteDataSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns SiteDataSoap
     */
    @WebEndpoint(name = "SiteDataSoap12")
    public SiteDataSoap getSiteDataSoap12(WebServiceFeature... features) {
        // Features configure only the proxy this call returns.
        return super.getPort(SiteDataSoap12, SiteDataSoap.class, features);
    }

}
