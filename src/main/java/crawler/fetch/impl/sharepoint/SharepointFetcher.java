/*
 * Builds the settings and the client for one SharePoint datasource. The constructor merges the
 * type's schema defaults with the datasource config and reads each setting by key through string,
 * bool and number. It then creates the SharepointPropertiesWrapper in one call and hands it, with
 * a new user/group cache, to the client. The static patterns and validatePattern recognize list
 * and library start links, and SharepointUtil joins their first two groups to get the site.
 */
package crawler.fetch.impl.sharepoint;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.type.SharepointOnlineAndaType;

import crawler.common.sharepoint.client.SharepointClient;
import crawler.common.sharepoint.client.impl.SharepointClientImpl;
import crawler.common.sharepoint.client.impl.UserGroupCacheImpl;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.fetch.Fetcher;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.cxf.transports.http.configuration.ProxyServerType;

/**
 * Fetcher of both SharePoint datasource types. The host creates it from the datasource's type and
 * config map (keys as the type's schema names them, "id" being the datasource id); it builds the
 * settings wrapper and the client that crawls with them.
 */
public class SharepointFetcher extends Fetcher {

    /** A list link, e.g. http://host/sites/a/Lists/Tasks/AllItems.aspx: groups 1 and 2 give the site. */
    public static final Pattern LIST_PATTERN = Pattern.compile("(https?://[^/]+)(/(?:[^/]+/)*?)Lists/[^/]+/[^/]+\\.aspx", Pattern.CASE_INSENSITIVE);
    /** A library link, e.g. http://host/sites/a/Shared Documents/Forms/AllItems.aspx. */
    public static final Pattern LIBRARY_PATTERN = Pattern.compile("(https?://[^/]+)(/(?:[^/]+/)*?)[^/]+/Forms/[^/]+\\.aspx", Pattern.CASE_INSENSITIVE);

    /**
     * Holds the schema defaults overlaid by the datasource config; it is read only in the
     * constructor.
     */
    private final Map<String, Object> config = new HashMap<>();
    private final SharepointPropertiesWrapper properties;
    private final SharepointClient client;

    public SharepointFetcher(AndaType type, Map<String, Object> datasourceConfig) {
        // Defaults are put first and the datasource's values on top, so only keys the datasource
        // leaves out keep their default.
        for (ObjectType.Property property : type.getSchema().properties) {
            config.put(property.name, property.defaultValue);
        }
        config.putAll(datasourceConfig);
        String dsId = string("id");
        String proxyType = string("f.proxyType");
        Object links = config.get("startLinks");
        String[] startLinks = links instanceof String[] ? (String[]) links : StringUtils.split(StringUtils.defaultString(string("startLinks")), ",");
        // Online versus on-premises comes from the type, not from the config. The proxy type is
        // upper-cased before lookup, so "socks" gives SOCKS and an unknown name throws. A blank
        // proxy port gives null, which later means 80. "{datasource}" in the cache collection name
        // becomes the datasource id.
        properties = new SharepointPropertiesWrapper(string("f.username"), string("f.password"), string("f.domain"),
            bool("f.avoid_ssl_hostname_verification"), number("f.sharepoint_services_timeout"), true,
            bool("f.enable_sharepoint_security_trimming"), StringUtils.stripAll(startLinks), bool("f.diagnosticMode"),
            bool("f.log_sharepoint_xml"), bool("f.replace_invalid_xml_entities"), type instanceof SharepointOnlineAndaType,
            string("f.ldap_host"), (int) number("f.ldap_port"), string("f.ldap_read_groups_type"), string("f.ldap_search_base"),
            bool("f.ldap_use_ssl"), bool("f.ldap_follow_referrals"), bool("f.enable_http_headers_debugging"),
            bool("f.remove_prepended_ids"), string("f.adUsername"), string("f.adPassword"), string("f.dnsSuffix"),
            StringUtils.isBlank(proxyType) ? null : ProxyServerType.valueOf(proxyType.toUpperCase()), string("f.proxyHost"),
            StringUtils.isBlank(string("f.proxyPort")) ? null : (int) number("f.proxyPort"), number("f.loginCookieRefreshRateMs"),
            string("f.firstLoginUrl"), bool("f.user_group_cache"),
            StringUtils.replace(string("f.user_group_cache_collection_name"), "{datasource}", dsId), null, dsId,
            bool("f.enable_retry"), (int) number("f.retry_attempts"));
        client = new SharepointClientImpl(properties, new UserGroupCacheImpl());
    }

    /**
     * The matcher of the link when the whole link matches the pattern, else null.
     */
    public static Matcher validatePattern(Pattern pattern, String link) {
        // matches() requires the whole link to fit, unlike find(); the matcher is returned so
        // callers can read its groups.
        Matcher matcher = pattern.matcher(link);
        return matcher.matches() ? matcher : null;
    }

    public SharepointPropertiesWrapper getProperties() {
        return properties;
    }

    public SharepointClient getClient() {
        return client;
    }

    private String string(String key) {
        Object value = config.get(key);
        // Null or empty values give null; anything else becomes a trimmed string.
        return value == null || value.toString().isEmpty() ? null : value.toString().trim();
    }

    private boolean bool(String key) {
        // A missing value means false; "true" in any case means true.
        return Boolean.parseBoolean(string(key));
    }

    private long number(String key) {
        String value = string(key);
        // A missing value means 0; a non-numeric value throws NumberFormatException.
        return value == null ? 0 : Long.parseLong(value);
    }
}
