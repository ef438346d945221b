/*
 * Signs a user in to a SharePoint Online site in two round trips and returns the cookies the site
 * sets. getStsAuthUrl asks the sign-in service for the user's realm and takes the token service
 * named there, falling back to the sign-in service's own extSTS endpoint. signIn posts a SOAP
 * WS-Trust request with the username and password to that endpoint, takes the BinarySecurityToken
 * from the answer and posts it to the site's sign-in form. The helpers send a body without
 * following redirects, read a response body whether the call succeeded or failed, and parse it
 * with namespaces on and DOCTYPEs refused.
 */
package com.ixsadex.connectors.anda;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpHost;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Signs in to SharePoint Online: username and password for a token at the token service, the token for the site's cookies. */
public class SharepointOnlineAuthenticator {

    private static final Logger LOG = LoggerFactory.getLogger(SharepointOnlineAuthenticator.class);

    /**
     * Has four %s slots, filled in order: the token service URL (To), the username, the password,
     * and the site URL that the token applies to (AppliesTo). signIn XML-escapes each value first,
     * so a password such as a<b is sent as a&lt;b and cannot break the envelope. It asks for a
     * SAML 1.0 assertion with no proof key.
     */
    private static final String TOKEN_REQUEST = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:a=\"http://www.w3.org/2005/08/addressing\"><s:Header>"
            + "<a:Action>http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action><a:To>%s</a:To>"
            + "<o:Security xmlns:o=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">"
            + "<o:UsernameToken><o:Username>%s</o:Username><o:Password>%s</o:Password></o:UsernameToken></o:Security></s:Header>"
            + "<s:Body><t:RequestSecurityToken xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">"
            + "<wsp:AppliesTo xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2004/09/policy\">"
            + "<a:EndpointReference><a:Address>%s</a:Address></a:EndpointReference></wsp:AppliesTo>"
            + "<t:KeyType>http://schemas.xmlsoap.org/ws/2005/05/identity/NoProofKey</t:KeyType>"
            + "<t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>"
            + "<t:TokenType>urn:oasis:names:tc:SAML:1.0:assertion</t:TokenType></t:RequestSecurityToken></s:Body></s:Envelope>";

    /**
     * Endpoint that every token request of this instance is posted to, normally the result of
     * getStsAuthUrl.
     */
    private final String stsAuthUrl;

    public SharepointOnlineAuthenticator(String stsAuthUrl) {
        this.stsAuthUrl = stsAuthUrl;
    }

    /** The token service named by the user's realm, else the sign-in service's own. */
    public static String getStsAuthUrl(String username, boolean diagnosticMode, HttpHost proxy) {
        // A system property can override the sign-in host, and the fallback endpoint at the end is
        // built from the same value, so the realm lookup and the default token service both follow
        // the override.
        String loginUrl = System.getProperty("anda.sharepoint.online.loginUrl", "https://login.microsoftonline.com");
        try {
            URL url = new URL(loginUrl + "/GetUserRealm.srf?login=" + URLEncoder.encode(username, UTF_8) + "&xml=1");
            // When a proxy is given, this request goes through it as an HTTP proxy at its host and
            // port.
            byte[] realm = read((HttpURLConnection) (proxy == null ? url.openConnection()
                    : url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHostName(), proxy.getPort())))));
            if (diagnosticMode) LOG.info("User realm of {}: {}", username, new String(realm, UTF_8));
            // text returns the first element with this local name in any namespace, or null when
            // there is none.
            String sts = text(parse(realm), "STSAuthURL");
            // A missing or blank URL falls through to the default endpoint below; a URL that is
            // found is trimmed of surrounding whitespace.
            if (sts != null && !sts.isBlank()) return sts.trim();
        } catch (Exception e) {
            // Any failure here (network error, an answer that is not XML, a parse error) is only
            // logged, so the caller still gets the default endpoint and no exception.
            LOG.warn("Could not read the user realm of {} at {}: {}", username, loginUrl, e.toString());
        }
        return loginUrl + "/extSTS.srf";
    }

    /** The cookies (name to value) that the site sets at sign-in: FedAuth and rtFa. */
    public Map<String, String> signIn(String siteUrl, String username, String password) throws Exception {
        // The four values are escaped and passed in the order that the template's slots expect:
        // endpoint, username, password, site.
        HttpURLConnection sts = post(new URL(stsAuthUrl), "application/soap+xml; charset=utf-8", String.format(TOKEN_REQUEST,
                Stream.of(stsAuthUrl, username, password, siteUrl).map(StringEscapeUtils::escapeXml).toArray()));
        // read returns the error body when the status is 400 or above, so a SOAP fault is parsed
        // as well and does not throw here.
        Document answer = parse(read(sts));
        String token = text(answer, "BinarySecurityToken");
        // A missing token means the service refused the sign-in.
        if (token == null) {
            // The message uses a SOAP 1.2 Reason first, then a SOAP 1.1 faultstring, and only when
            // both are missing the HTTP status.
            String reason = text(answer, "Reason") != null ? text(answer, "Reason") : text(answer, "faultstring");
            throw new LoginException("Token service refused " + username + ": " + (reason != null ? reason.trim() : "HTTP " + sts.getResponseCode()));
        }
        HttpURLConnection site = post(URI.create(siteUrl).resolve("/_forms/default.aspx?wa=wsignin1.0").toURL(), "application/x-www-form-urlencoded", token);
        Map<String, String> cookies = new HashMap<>();
        // Cookies are taken from the headers of this single response, because post turns off
        // redirects. When a cookie name repeats, the last value wins.
        site.getHeaderFields().forEach((name, values) -> {
            if ("Set-Cookie".equalsIgnoreCase(name)) values.forEach(v -> HttpCookie.parse(v).forEach(c -> cookies.put(c.getName(), c.getValue())));
        });
        // The body is read only to drain it and close its stream; its content is ignored.
        read(site);
        // Success depends on FedAuth alone, so a missing rtFa cookie raises no error.
        if (!cookies.containsKey("FedAuth")) throw new LoginException("Site " + siteUrl + " set no FedAuth cookie (HTTP " + site.getResponseCode() + ")");
        return cookies;
    }

    /**
     * Elements are matched in document order, and only the text of the first match is returned.
     */
    private static String text(Document document, String localName) {
        NodeList nodes = document.getElementsByTagNameNS("*", localName);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    private static HttpURLConnection post(URL url, String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed so that the caller sees the status and Set-Cookie headers of
        // the first response.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        // Writing the body sends the request; the response is read later, by read or by the
        // caller.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(UTF_8));
        }
        return connection;
    }

    private static byte[] read(HttpURLConnection connection) throws IOException {
        // A status of 400 or above reads the error stream, which can be null.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            // A missing stream gives an empty array, and parse then throws because an empty input
            // is not XML.
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed for the wildcard-namespace lookup in text.
        factory.setNamespaceAware(true);
        // With DOCTYPE declarations refused, a response that names a DTD or declares entities
        // fails to parse.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }
}
