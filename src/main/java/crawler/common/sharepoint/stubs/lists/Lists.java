/*
 * Builds JAX-WS client proxies for the Lists SOAP service in the namespace given by the QName
 * constants. A static block resolves a default WSDL URL once, when the class loads. Each
 * constructor hands javax.xml.ws.Service either that default or a caller-supplied WSDL URL, plus a
 * service name and optional features. A Lists instance must be built first, because the four
 * getters are instance methods. They ask the Service for a proxy of the one ListsSoap interface
 * under either of two port names.
 */
package crawler.common.sharepoint.stubs.lists;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "Lists",
 targetNamespace = "http://schemas.microsoft.com/sharepoint/soap/",
 wsdlLocation = "file:/home/jenkins/jenkins-slave/workspace/Fusion/4.1.x/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/Lists.wsdl")
public class Lists
    extends Service
{

    /**
     * Default WSDL used by the constructors that take no location; it stays null when the literal
     * below fails to parse.
     */
    public final static URL WSDL_LOCATION;
    public final static QName SERVICE = new QName("http://schemas.microsoft.com/sharepoint/soap/", "Lists");
    public final static QName ListsSoap12 = new QName("http://schemas.microsoft.com/sharepoint/soap/", "ListsSoap12");
    public final static QName ListsSoap = new QName("http://schemas.microsoft.com/sharepoint/soap/", "ListsSoap");
    static {
        // Starting at null lets the blank static final below be assigned exactly once on both the
        // success and the failure path.
        URL url = null;
        try {
            url = new URL("file:/home/jenkins/jenkins-slave/workspace/Fusion/4.1.x/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/Lists.wsdl");
        } catch (MalformedURLException e) {
            // A malformed URL is only logged at INFO and not rethrown, so class loading goes on
            // and later constructors get a null location.
            Logger.getLogger(Lists.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:/home/jenkins/jenkins-slave/workspace/Fusion/4.1.x/Release/build/Connectors/plugin-support/core-sharepoint/src/main/resources/crawler/common/sharepoint/wsdl/Lists.wsdl");
        }
        WSDL_LOCATION = url;
    }

    /**
     * Keeps the SERVICE name but lets the caller point at another WSDL document than the default.
     */
    public Lists(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    /**
     * The given name must match a service element in the given WSDL for the port lookups below to
     * resolve.
     */
    public Lists(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public Lists() {
        super(WSDL_LOCATION, SERVICE);
    }

    public Lists(WebServiceFeature... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public Lists(URL wsdlLocation, WebServiceFeature... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public Lists(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns ListsSoap
     */
    @WebEndpoint(name = "ListsSoap12")
    public ListsSoap getListsSoap12() {
        // Both port names map onto the same ListsSoap interface, so the getter called is the only
        // way a caller chooses which WSDL port the proxy is bound to.
        return super.getPort(ListsSoap12, ListsSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ListsSoap
     */
    @WebEndpoint(name = "ListsSoap12")
    public ListsSoap getListsSoap12(WebServiceFeature... features) {
        // Same port as the getter above, with the given features configuring the returned proxy.
        return super.getPort(ListsSoap12, ListsSoap.class, features);
    }

    /**
     * 
     * @return
     *     returns ListsSoap
     */
    @WebEndpoint(name = "ListsSoap")
    public ListsSoap getListsSoap() {
        return super.getPort(ListsSoap, ListsSoap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns ListsSoap
     */
    @WebEndpoint(name = "ListsSoap")
    public ListsSoap getListsSoap(WebServiceFeature... features) {
        return super.getPort(ListsSoap, ListsSoap.class, features);
    }

}
