/*
 * Holds the connection and behaviour settings for a SharePoint crawler in public, mutable fields,
 * grouped into credentials, timeouts, security trimming, LDAP, proxy, login cookie, user-group
 * cache and retry settings. The full constructor copies its arguments into these fields, apart
 * from securityTrimming, which it combines with spSecurityTrimming. The no-argument constructor
 * leaves callers to assign fields directly. getLdapUrl derives a connection URL from the three
 * LDAP fields ldapSsl, ldapHost and ldapPort.
 */
package crawler.common.sharepoint.wrapper;

import com.google.common.annotations.VisibleForTesting;
import com.ixsadex.connectors.spnego.SpnegoAuth;

import org.apache.cxf.transports.http.configuration.ProxyServerType;

public class SharepointPropertiesWrapper {
    public String username;
    public String password;
    public String domain;

    public boolean avoidSslHostnameVerification;
    //timeout for web services
    public long servicesTimeout;

    public boolean securityTrimming;
    public boolean spSecurityTrimming;
    /**
     * The constructor stores the caller's array reference, so later changes to that array are
     * visible through this field.
     */
    public String[] startLinks;
    public boolean diagnosticMode;
    public boolean logSoapMessages;
    public boolean replaceInvalidXmlEntities;

    public String ldapHost;
    public int ldapPort;
    public String ldapSearchBase;
    public String ldapReadGroupType;
    public boolean ldapSsl;
    public boolean ldapFollowReferrals;
    public boolean enableHttpHeadersDebugging;
    public boolean removePrePendedIds;

    public boolean sharepointOnline;
    /** What kind of HTTP proxy to use, if any. "HTTP", "SOCKS", or null currently */
    public ProxyServerType proxyType;
    public String proxyHost;
    /**
     * Boxed, so it can hold null; the constructor accepts an Integer and passes null through
     * unchanged.
     */
    public Integer proxyPort;

    public String adUsername;
    public String adPassword;
    public String dnsSuffix;
    /**
     * Boxed, but the full constructor takes a primitive long, so that path always autoboxes a
     * value and never leaves it null.
     */
    public Long loginCookieRefreshRateMs;
    public String firstLoginUrl;
    public String firstLoginFedAuthCookieValue;

    public boolean useUserGroupCache;
    public String userGroupCacheCollectionName;

    public SpnegoAuth spnegoAuth;
    public String dsID;

    public boolean enableRetry;
    public int retryAttempts;

    /**
     * Every field keeps its Java default here: null for references, false for booleans and 0 for
     * numbers, until a caller assigns it.
     */
    @VisibleForTesting
    public SharepointPropertiesWrapper() {}

    public SharepointPropertiesWrapper(final String username, final String password, final String domain, final boolean avoidSslHostnameVerification,
                                       final long servicesTimeout, final boolean securityTrimming, final boolean spSecurityTrimming,
                                       final String[] startLinks, final boolean diagnosticMode, final boolean logSoapMessages,
                                       final boolean replaceInvalidXmlEntities, final boolean sharepointOnline, final String ldapHost,
                                       final int ldapPort, final String ldapReadGroupType, final String ldapSearchBase, final boolean ldapSsl,
                                       final boolean ldapFollowReferrals, final boolean enableHttpHeadersDebugging, final boolean removePrePendedIds,
                                       final String adUsername, final String adPassword, final String dnsSuffix, final ProxyServerType proxyServerType,
                                       final String proxyHost, final Integer proxyPort,
                                       final long loginCookieRefreshRateMs, final String firstLoginUrl, final boolean useUserGroupCache,
                                       final String userGroupCacheCollectionName, final SpnegoAuth spnegoAuth, final String dsID,
                                       final boolean enableRetry, final int retryAttempts) {
        this.username = username;
        this.password = password;
        this.domain = domain;
        this.avoidSslHostnameVerification = avoidSslHostnameVerification;
        this.servicesTimeout = servicesTimeout;
        // Trimming is enabled only when both flags are true; for example, securityTrimming=true
        // with spSecurityTrimming=false stores false, while spSecurityTrimming itself keeps the
        // raw argument.
        this.securityTrimming = securityTrimming & spSecurityTrimming;
        this.spSecurityTrimming = spSecurityTrimming;
        this.startLinks = startLinks;
        this.diagnosticMode = diagnosticMode;
        this.logSoapMessages = logSoapMessages;
        this.ldapHost = ldapHost;
        this.ldapPort = ldapPort;
        this.ldapReadGroupType = ldapReadGroupType;
        this.ldapSearchBase = ldapSearchBase;
        this.ldapSsl = ldapSsl;
        this.enableHttpHeadersDebugging = enableHttpHeadersDebugging;
        this.removePrePendedIds = removePrePendedIds;
        this.replaceInvalidXmlEntities = replaceInvalidXmlEntities;

        this.ldapFollowReferrals = ldapFollowReferrals;
        this.sharepointOnline = sharepointOnline;
        this.loginCookieRefreshRateMs = loginCookieRefreshRateMs;
        this.adUsername = adUsername;
        this.adPassword = adPassword;
        this.dnsSuffix = dnsSuffix;
        this.proxyType = proxyServerType;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.firstLoginUrl = firstLoginUrl;
        this.useUserGroupCache = useUserGroupCache;
        this.userGroupCacheCollectionName = userGroupCacheCollectionName;
        this.spnegoAuth = spnegoAuth;
        this.dsID=dsID;
        this.enableRetry=enableRetry;
        this.retryAttempts=retryAttempts;
    }

    public String getLdapUrl() {
        String url;
        if (ldapSsl) {
            url = "ldaps://";
        } else {
            url = "ldap://";
        }
        url += ldapHost;
        if (ldapPort > 0)
            url += ":" + ldapPort;

        return url;
    }
}
