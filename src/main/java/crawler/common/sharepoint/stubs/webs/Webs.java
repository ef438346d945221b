/*
 * Builds JAX-WS client proxies for the Webs SOAP service. WSDL_LOCATION is set once during class
 * initialization from a file URL, or to null if that URL cannot be parsed. Construction chooses
 * the WSDL document, service QName and features given to javax.xml.ws.Service. Afterwards the
 * WebsSoap and WebsSoap12 port names can each be turned into a proxy through getPort. Both port
 * names produce the same WebsSoap interface, so one client code path serves either port.
 */
package crawler.common.sharepoint.stubs.webs;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "Webs",
 targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/",
 wsdlLocation = "file:/home/jenkins/jenkins-slave/workspace/Fusion/4.1.x/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/Webs.wsdl")
public class Webs
    extends Service
{

    /**
     * Shared by all Webs instances that are built without an explicit WSDL URL.
     */
    public final static URL WSDL_LOCATION;
    public final static QName SERVICE = new QName("http://schemas.microsoft.com/sharepoint/soap/", "Webs");
    public final static QName WebsSoap = new QName("http://schemas.microsoft.com/sharepoint/soap/", "WebsSoap");
    public final static QName WebsSoap12 = new QName("http://schemas.microsoft.com/sharepoint/soap/", "WebsSoap12");
    static {
        // Needed so the final field can be assigned in one place after the try, even when the
        // catch runs.
        URL url = null;
        try {
            url = new URL("file:/home/jenkins/jenkins-slave/workspace/Fusion/4.1.x/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/Webs.wsdl");
        } catch (MalformedURLException e) {
            // Only logs; WSDL_LOCATION then ends up null and the error shows only when a
            // no-location constructor is used.
            Logger.getLogger(Webs.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:/home/jenkins/jenkins-slave/workspace/Fusion/4.1.x/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/Webs.wsdl");
        }
        WSDL_LOCATION = url;
    }

    /**
     * An explicit WSDL URL replaces the default while the SERVICE QName is kept.
     */
    public Webs(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    /**
     * The service name must name a service in the given WSDL, or the port lookups below cannot
     * resolve.
     */
    public Webs(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public Webs() {
        super(WSDL_LOCATION, SERVICE);
    }

    public Webs(WebServiceFeature... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public Webs(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public Webs(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns WebsSoap
     */
    @WebEndpoint(name = "WebsSoap")
    public WebsSoap getWebsSoap() {
        // The port QName picks the endpoint in the WSDL, and WebsSoap.class types the proxy.
        return super.getPort(WebsSoap, WebsSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns WebsSoap
     */
    @WebEndpoint(name = "WebsSoap")
    public WebsSoap getWebsSoap(WebServiceFeature... features) {
        // Same port as the getter above, with the features configuring the proxy it returns.
        return super.getPort(WebsSoap, WebsSoap.class, features);
    }

    /**
     * 
     * @return
     *     returns WebsSoap
     */
    @WebEndpoint(name = "WebsSoap12")
    public WebsSoap getWebsSoap12() {
        // Shares the WebsSoap interface with the WebsSoap port, so only the chosen WSDL port
        // differs.
        return super.getPort(WebsSoap12, WebsSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns WebsSoap
     */
    @WebEndpoint(name = "WebsSoap12")
    public WebsSoap getWebsSoap12(WebServiceFeature... features) {
        return super.getPort(WebsSoap12, WebsSoap.class, features);
    }

}
