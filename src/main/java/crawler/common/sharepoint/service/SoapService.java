/*
 * Base for SharePoint SOAP clients. A subclass supplies a service name and a function that opens
 * its generated port from a WSDL URL. init() then opens the port from the bundled WSDL, points it
 * at url + "_vti_bin/<name>.asmx", and applies credentials, timeouts, proxy, TLS, logging and two
 * CXF interceptors from the wrapper. init() must run before any call through port, and close()
 * destroys the CXF client. Replies arrive as lists of DOM nodes, which subclasses search with
 * find() and turn into items or attribute maps with item() and attributes().
 */
package crawler.common.sharepoint.service;

import crawler.common.sharepoint.wrapper.SharepointItem;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.BindingProvider;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.interceptor.LoggingInInterceptor;
import org.apache.cxf.interceptor.LoggingOutInterceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

/** A SharePoint SOAP service of one site: its port, opened from the WSDL on the classpath, with the wrapper's settings. */
public abstract class SoapService<P> {
    /**
     * Matches a hex (&#x1F;) or decimal (&#31;) character reference. The limits of 6 hex and 7
     * decimal digits keep every parsed value within int, so parseInt cannot overflow.
     */
    private static final Pattern CHAR_REF = Pattern.compile("&#(?:[xX]([0-9a-fA-F]{1,6})|([0-9]{1,7}));");

    /**
     * Expected to end with '/', because init() appends "_vti_bin/..." directly; fixServiceURL
     * gives that form.
     */
    protected final String url;
    protected final SharepointPropertiesWrapper wrapper;
    /**
     * Null until init() runs, which close() checks for.
     */
    protected P port;
    /**
     * Used both for the WSDL resource name and for the .asmx endpoint name.
     */
    private final String name;
    /**
     * Supplied by the subclass; turns the WSDL URL into the port.
     */
    private final Function<URL, P> opener;

    protected SoapService(String url, SharepointPropertiesWrapper wrapper, String name, Function<URL, P> opener) {
        this.url = url;
        this.wrapper = wrapper;
        this.name = name;
        this.opener = opener;
    }

    /**
     * Reads the wrapper's settings as they are now, except the FedAuth cookie, which the
     * out-interceptor reads again at each request.
     */
    public void init() throws Exception {
        port = opener.apply(SoapService.class.getResource("/crawler/common/sharepoint/wsdl/" + name + ".wsdl"));
        Map<String, Object> context = ((BindingProvider) port).getRequestContext();
        context.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url + "_vti_bin/" + name + ".asmx");
        if (!wrapper.sharepointOnline) {
            context.put(BindingProvider.USERNAME_PROPERTY, wrapper.domain + "\\" + wrapper.username);
            context.put(BindingProvider.PASSWORD_PROPERTY, wrapper.password);
        }
        Client client = ClientProxy.getClient(port);
        HTTPConduit conduit = (HTTPConduit) client.getConduit();
        HTTPClientPolicy policy = new HTTPClientPolicy();
        // A timeout of zero or less leaves CXF's own timeouts in place; a positive one applies to
        // both connecting and receiving.
        if (wrapper.servicesTimeout > 0) {
            policy.setConnectionTimeout(wrapper.servicesTimeout);
            policy.setReceiveTimeout(wrapper.servicesTimeout);
        }
        if (StringUtils.isNotBlank(wrapper.proxyHost)) {
            policy.setProxyServer(wrapper.proxyHost);
            // The port defaults to 80 when the wrapper has none.
            policy.setProxyServerPort(wrapper.proxyPort == null ? 80 : wrapper.proxyPort);
            policy.setProxyServerType(wrapper.proxyType);
        }
        conduit.setClient(policy);
        // Turns off only the check of the certificate name against the host; a fresh
        // TLSClientParameters replaces any earlier one.
        if (wrapper.avoidSslHostnameVerification) {
            conduit.setTlsClientParameters(new TLSClientParameters());
            conduit.getTlsClientParameters().setDisableCNCheck(true);
        }
        if (wrapper.logSoapMessages) {
            client.getInInterceptors().add(new LoggingInInterceptor());
            client.getOutInterceptors().add(new LoggingOutInterceptor());
        }
        // Runs at RECEIVE, before the XML is parsed. Decoding and re-encoding as ISO-8859-1 maps
        // every byte to one char and back, so the bytes of any encoding, such as multi-byte UTF-8,
        // pass through unchanged while the ASCII-only references are matched.
        if (wrapper.replaceInvalidXmlEntities) client.getInInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.RECEIVE) {
            @Override
            public void handleMessage(Message message) {
                InputStream in = message.getContent(InputStream.class);
                try {
                    if (in != null) message.setContent(InputStream.class, new ByteArrayInputStream(
                            dropInvalidCharRefs(new String(in.readAllBytes(), ISO_8859_1)).getBytes(ISO_8859_1)));
                } catch (IOException e) {
                    // A read failure aborts the message as a CXF fault.
                    throw new Fault(e);
                }
            }
        });
        // Registered only for SharePoint Online. It reads firstLoginFedAuthCookieValue at each
        // request, so a sign-in after init() still takes effect; while the value is null, requests
        // go out without the cookie.
        if (wrapper.sharepointOnline) client.getOutInterceptors().add(new AbstractPhaseInterceptor<Message>(Phase.PRE_LOGICAL) {
            @Override
            public void handleMessage(Message message) {
                if (wrapper.firstLoginFedAuthCookieValue == null) return;
                Map<String, List<String>> headers = CastUtils.cast((Map<?, ?>) message.get(Message.PROTOCOL_HEADERS));
                // Creates the header map when the message has none; it is case-insensitive, so
                // "cookie" and "Cookie" are one key.
                if (headers == null) message.put(Message.PROTOCOL_HEADERS, headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
                // Replaces any Cookie header already present with this single FedAuth cookie.
                headers.put("Cookie", List.of("FedAuth=" + wrapper.firstLoginFedAuthCookieValue));
            }
        });
    }

    /**
     * Does nothing before init(); afterwards it destroys the CXF client behind the port.
     */
    public void close() {
        if (port != null) ClientProxy.getClient(port).destroy();
    }

    /** Drops the character references that XML 1.0 forbids, such as {@code &#x1;}. */
    static String dropInvalidCharRefs(String xml) {
        return CHAR_REF.matcher(xml).replaceAll(m -> {
            // Group 1 holds hex digits and group 2 decimal digits; e.g. &#x1; gives 1 and &#65;
            // gives 65.
            int c = m.group(1) != null ? Integer.parseInt(m.group(1), 16) : Integer.parseInt(m.group(2));
            // The XML 1.0 Char ranges: &#65; (65) is kept, while &#x1; (1) and &#xFFFE; fall
            // outside and are dropped.
            boolean valid = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
            // A valid reference is returned unchanged, with quoteReplacement guarding against '$'
            // and '\' in the replacement syntax; an invalid one is replaced by nothing.
            return valid ? Matcher.quoteReplacement(m.group()) : "";
        });
    }

    /**
     * Parses an XML string into its root element, with namespaces on so prefixes and local names
     * are separated. A document that declares a DOCTYPE fails to parse. Invalid references are
     * dropped first when the wrapper asks, just as for streamed replies.
     */
    protected Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        String text = wrapper.replaceInvalidXmlEntities ? dropInvalidCharRefs(xml) : xml;
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(text))).getDocumentElement();
    }

    /**
     * Searches each DOM node in the list, skipping entries that are not Nodes. It returns every
     * element whose local name equals localName, at any depth and including the listed nodes
     * themselves, in list order and depth-first within each node.
     */
    protected static List<Element> find(List<?> nodes, String localName) {
        List<Element> found = new ArrayList<>();
        for (Object node : nodes) if (node instanceof Node) find((Node) node, localName, found);
        return found;
    }

    private static void find(Node node, String localName, List<Element> found) {
        // Prefixing ":" also handles names without a prefix: "z:row" gives "row", and "User" gives
        // "User".
        if (node instanceof Element && localName.equals(StringUtils.substringAfterLast(":" + node.getNodeName(), ":"))) found.add((Element) node);
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) find(child, localName, found);
    }

    /** The element's attributes; keys lose an "ows_" prefix, values their prepended id when the wrapper says so. */
    protected Map<String, Object> attributes(Element element) {
        // A LinkedHashMap keeps the order in which the DOM's attribute map lists the attributes.
        Map<String, Object> map = new LinkedHashMap<>();
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            String key = attributes.item(i).getNodeName(), value = attributes.item(i).getNodeValue();
            // Cuts at the first ";#": "12;#Jane" gives "Jane", and "1;#a;#b" gives "a;#b"; values
            // without ";#" stay as they are.
            if (wrapper.removePrePendedIds && value.contains(";#")) value = StringUtils.substringAfter(value, ";#");
            // Namespace declarations are left out. "ows_Title" becomes key "Title", and if
            // "ows_Title" and "Title" both exist, the later attribute wins.
            if (!key.startsWith("xmlns")) map.put(StringUtils.removeStart(key, "ows_"), value);
        }
        return map;
    }

    /**
     * Fills id, login name and name from attributes ID, loginNameAttribute and Name, and returns
     * the same item. A missing attribute gives an empty string, as DOM getAttribute does.
     */
    protected static <T extends SharepointItem> T item(T item, Element e, String loginNameAttribute) {
        item.id = e.getAttribute("ID");
        item.loginName = e.getAttribute(loginNameAttribute);
        item.name = e.getAttribute("Name");
        return item;
    }
}
