/*
 * Static helpers for the SharePoint crawler: building the async HTTP client from the wrapper,
 * normalizing and encoding URLs, keeping only the sites under the start links, reading the server
 * version, and turning claims names into ACL metadata. Several helpers rely on fixServiceURL's
 * single-trailing-slash form so that URL prefixes compare cleanly.
 */
package crawler.common.sharepoint.util;

import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.common.sharepoint.wrapper.Site;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.transports.http.configuration.ProxyServerType;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.DefaultAsyncHttpClientConfig;
import org.asynchttpclient.Dsl;
import org.asynchttpclient.cookie.CookieStore;
import org.asynchttpclient.filter.FilterContext;
import org.asynchttpclient.filter.RequestFilter;
import org.asynchttpclient.filter.ResponseFilter;
import org.asynchttpclient.proxy.ProxyServer;
import org.asynchttpclient.proxy.ProxyType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SharepointUtil {
    private static final Logger LOG = LoggerFactory.getLogger(SharepointUtil.class);
    /**
     * Group 1 is the letter just before the '|' of a prefix such as "i:0#.w|".
     */
    private static final Pattern CLAIMS_PREFIX = Pattern.compile("^[ic]:0..([a-z])\\|", Pattern.CASE_INSENSITIVE);

    private SharepointUtil() {}

    public static AsyncHttpClient getAsyncHttpClientInstance(SharepointPropertiesWrapper wrapper, CookieStore cookieStore) {
        DefaultAsyncHttpClientConfig.Builder config = Dsl.config().setCookieStore(cookieStore);
        if (!wrapper.sharepointOnline) {
            config.setRealm(Dsl.basicAuthRealm(wrapper.domain + "\\" + wrapper.username, wrapper.password).setUsePreemptiveAuth(true));
        }
        if (wrapper.servicesTimeout > 0) {
            // One value serves as both the whole-request and the read timeout, cast to int.
            config.setRequestTimeout((int) wrapper.servicesTimeout).setReadTimeout((int) wrapper.servicesTimeout);
        }
        if (StringUtils.isNotBlank(wrapper.proxyHost)) {
            // The port defaults to 80; any type other than SOCKS, including none, means an HTTP
            // proxy.
            config.setProxyServer(new ProxyServer.Builder(wrapper.proxyHost, wrapper.proxyPort == null ? 80 : wrapper.proxyPort)
                    .setProxyType(wrapper.proxyType == ProxyServerType.SOCKS ? ProxyType.SOCKS_V5 : ProxyType.HTTP));
        }
        if (wrapper.avoidSslHostnameVerification) {
            // Accepts any server certificate and skips matching the hostname against it.
            config.setUseInsecureTrustManager(true).setDisableHttpsEndpointIdentificationAlgorithm(true);
        }
        if (wrapper.enableHttpHeadersDebugging) {
            // One filter object logs both directions.
            HeaderLog log = new HeaderLog();
            config.addRequestFilter(log).addResponseFilter(log);
        }
        return Dsl.asyncHttpClient(config);
    }

    public static String fixServiceURL(String url) {
        return url == null ? null : StringUtils.stripEnd(url, "/") + "/";
    }

    /** The URL with its path and query %-encoded (an already encoded URL as given), or null when it is no valid URL. */
    public static String encodePath(String url) {
        try {
            // A string with no known protocol throws here and yields null.
            URL u = new URL(url);
            try {
                // A string that already parses as a URI is returned with only its non-ASCII
                // characters escaped.
                return new URI(url).toASCIIString();
            } catch (URISyntaxException notYetEncoded) {
                return new URI(u.getProtocol(), u.getAuthority(), u.getPath(), u.getQuery(), null).toASCIIString();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The sites under the site of some start link (a list or library link stands for its site). */
    public static List<Site> filterSitesOutOfBoundary(SharepointPropertiesWrapper wrapper, Collection<Site> sites) {
        // The site roots of the start links, each ending in '/'.
        List<String> roots = new ArrayList<>();
        for (String link : wrapper.startLinks) {
            Matcher m = SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, link);
            if (m == null) m = SharepointFetcher.validatePattern(SharepointFetcher.LIBRARY_PATTERN, link);
            roots.add(fixServiceURL(m == null ? link : m.group(1) + m.group(2)));
        }
        return sites.stream().filter(s -> roots.stream().anyMatch(r -> StringUtils.startsWithIgnoreCase(fixServiceURL(s.url), r)))
                .collect(Collectors.toList());
    }

    /** Whether the MicrosoftSharePointTeamServices header of the site names major version 14 or lower. */
    public static boolean isSp2010OrEarlier(String siteUrl, AsyncHttpClient client) throws Exception {
        // Blocks on a HEAD request to the site.
        String version = client.prepareHead(siteUrl).execute().get().getHeader("MicrosoftSharePointTeamServices");
        LOG.info("SharePoint version of {}: {}", siteUrl, version);
        // Takes the part before the first dot, so "15.0.0.4569" gives 15 and the result is false.
        // An absent or blank header gives false, and a non-numeric part throws
        // NumberFormatException.
        return StringUtils.isNotBlank(version) && Integer.parseInt(StringUtils.substringBefore(version.trim(), ".")) <= 14;
    }

    /** The principal names without claims prefix, upper-cased, sorted and distinct. */
    public static List<String> aclsToMetadata(Map<String, Object> acls) {
        // Only the keys are used, so "i:0#.w|corp\jdoe" becomes "CORP\JDOE". Names that are equal
        // after upper-casing collapse to one.
        return acls.keySet().stream().map(name -> StringUtils.upperCase(removeClaimsPrefix(name))).sorted().distinct().collect(Collectors.toList());
    }

    /** A list's server-relative URL without its view page ("Forms/AllItems.aspx" for a library). */
    public static String fixRelativeListUrl(String url) {
        // Cuts the trailing page name and an optional /Forms before it, ignoring case:
        // "/sites/a/Lists/Tasks/AllItems.aspx" gives "/sites/a/Lists/Tasks". A URL not ending in
        // .aspx stays as it is.
        return url.replaceFirst("(?i)(/Forms)?/[^/]+\\.aspx$", "");
    }

    /** "i:0#.w|corp\jdoe" gives "corp\jdoe", "i:0#.f|membership|a@b.com" gives "a@b.com"; other names stay. */
    public static String removeClaimsPrefix(String name) {
        // defaultString lets a null name reach the matcher; the match then fails and the null is
        // returned.
        Matcher m = CLAIMS_PREFIX.matcher(StringUtils.defaultString(name));
        if (!m.find()) return name;
        String rest = name.substring(m.end());
        // For letters other than w, the part up to the first '|' is dropped when there is one; a
        // rest without '|', such as "abc", stays whole.
        return "w".equalsIgnoreCase(m.group(1)) || rest.indexOf('|') < 0 ? rest : StringUtils.substringAfter(rest, "|");
    }

    /**
     * Logs headers at INFO level; a context without a response status is a request, and one with a
     * status is a response.
     */
    private static class HeaderLog implements RequestFilter, ResponseFilter {
        @Override
        public <T> FilterContext<T> filter(FilterContext<T> ctx) {
            if (ctx.getResponseStatus() == null) LOG.info("Request {} {} headers: {}", ctx.getRequest().getMethod(), ctx.getRequest().getUrl(), ctx.getRequest().getHeaders());
            else LOG.info("Response {} of {} headers: {}", ctx.getResponseStatus().getStatusCode(), ctx.getRequest().getUrl(), ctx.getResponseHeaders());
            return ctx;
        }
    }
}
