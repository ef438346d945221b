/*
 * Checks the two datasource types and the fetcher built from them. It covers which settings each
 * schema offers and their defaults, which example URLs each type accepts, how a config map plus
 * schema defaults becomes the settings wrapper, and which site a list or library link yields. The
 * fetcher test runs against the SharePoint and LDAP test servers its base class starts, and
 * creates the fetcher through the type's fetcher class.
 */
package com.ixsadex.connectors.anda.type;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.connectors.anda.config.SharepointSecurityTrimmingProps;

import crawler.common.sharepoint.StandIns;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.junit.Test;

public class DatasourceTypesTest extends StandIns {

    private static Map<String, String> defaults(ObjectType schema) {
        // String.valueOf turns a missing default into the text "null", which the startLinks
        // assertion relies on.
        return schema.properties.stream().collect(Collectors.toMap(p -> p.name, p -> String.valueOf(p.defaultValue)));
    }

    @Test
    public void schemasListTheSettingsWithTheirDefaults() {
        Map<String, String> onPremises = defaults(new SharepointAndaType().getSchema());
        Map<String, String> online = defaults(new SharepointOnlineAndaType().getSchema());
        assertEquals("null", onPremises.get("startLinks"));
        assertEquals("true", onPremises.get("f." + SharepointSecurityTrimmingProps.SP_USER_GROUP_CACHE));
        assertEquals("389", onPremises.get("f.ldap_port"));
        assertEquals("TOKEN_GROUPS", onPremises.get("f.ldap_read_groups_type"));
        assertEquals("3", onPremises.get("f.retry_attempts"));
        // Only the online schema offers the AD credentials and the cookie refresh period, while
        // every on-premises key also exists online.
        assertFalse(onPremises.containsKey("f.adUsername"));
        assertTrue(online.keySet().containsAll(onPremises.keySet()));
        assertEquals("3600000", online.get("f.loginCookieRefreshRateMs"));
        assertTrue(online.containsKey("f.adPassword"));
    }

    @Test
    public void eachTypeSuggestsItselfForItsUrls() {
        // Each type accepts the example URL of its own kind and refuses the other's; an ftp URL is
        // refused.
        assertTrue(new SharepointAndaType().canHandleInput("http://sharepoint.corp/sites/a"));
        assertFalse(new SharepointAndaType().canHandleInput("https://contoso.sharepoint.com/sites/a"));
        assertTrue(new SharepointOnlineAndaType().canHandleInput("https://contoso.sharepoint.com/sites/a"));
        assertFalse(new SharepointOnlineAndaType().canHandleInput("http://sharepoint.corp/sites/a"));
        assertFalse(new SharepointAndaType().canHandleInput("ftp://sharepoint.corp/a"));
    }

    @Test
    public void theFetcherCarriesTheConfigAndTheSchemaDefaults() throws Exception {
        // The space after the comma, the lower-case "socks" and the port given as a string
        // exercise the fetcher's parsing. Settings not listed, such as 3 retry attempts and
        // TOKEN_GROUPS, come from the schema defaults.
        SharepointFetcher fetcher = fetcher(new SharepointAndaType(), config(sharepoint.port(),
            "startLinks", "http://a/sites/x, http://b/sites/y", "f.proxyType", "socks", "f.proxyHost", "proxy", "f.proxyPort", "1080"));
        SharepointPropertiesWrapper properties = fetcher.getProperties();
        assertArrayEquals(new String[] {"http://a/sites/x", "http://b/sites/y"}, properties.startLinks);
        assertEquals("CORP", properties.domain);
        // The schema's cache collection name with the datasource id "ds1" put in.
        assertEquals("sp_usr_grp_ds1", properties.userGroupCacheCollectionName);
        assertEquals("ds1", properties.dsID);
        assertTrue(properties.securityTrimming && properties.useUserGroupCache && properties.enableRetry);
        assertFalse(properties.sharepointOnline);
        assertEquals(3, properties.retryAttempts);
        assertEquals("TOKEN_GROUPS", properties.ldapReadGroupType);
        assertEquals("SOCKS", properties.proxyType.name());
        assertEquals(Integer.valueOf(1080), properties.proxyPort);
        assertEquals("ldap://localhost:" + ldap.port(), properties.getLdapUrl());
        // Closes the client the fetcher built.
        fetcher.getClient().close();
    }

    @Test
    public void listAndLibraryLinksGiveTheirSite() {
        Matcher list = SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, "http://host/sites/a/Lists/Tasks/AllItems.aspx");
        // Groups 1 and 2 join into the site URL, trailing slash included.
        assertEquals("http://host/sites/a/", list.group(1) + list.group(2));
        Matcher library = SharepointFetcher.validatePattern(SharepointFetcher.LIBRARY_PATTERN, "http://host/Shared Documents/Forms/AllItems.aspx");
        // A library at the host root gives "/" as its site path.
        assertEquals("http://host/", library.group(1) + library.group(2));
        // A bare site link is not a list link, so validatePattern returns null.
        assertNull(SharepointFetcher.validatePattern(SharepointFetcher.LIST_PATTERN, "http://host/sites/a/"));
    }
}
