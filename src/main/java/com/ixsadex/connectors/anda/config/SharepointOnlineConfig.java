/*
 * Adds the settings that only the SharePoint Online datasource needs: a separate Active Directory
 * account for reading groups, the DNS suffix of that directory, and how often the sign-in cookies
 * are renewed.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/**
 * Settings of the SharePoint Online datasource type: those of SharepointConfig and the Active
 * Directory account and sign-in settings.
 */
public class SharepointOnlineConfig extends SharepointConfig {

  public static final String SP_AD_USERNAME = "f.adUsername";
  public static final String SP_AD_PASSWORD = "f.adPassword";
  public static final String SP_DNS_SUFFIX = "f.dnsSuffix";
  public static final String SP_LOGIN_COOKIE_REFRESH_RATE_MS = "f.loginCookieRefreshRateMs";
  /**
   * Separate from the inherited username, which is the account that reads SharePoint.
   */
  @SchemaProperty(name = SP_AD_USERNAME,
      title = "AD username",
      description = "Name of the Active Directory account that reads users' groups.")
  private String adUsername;
  @SchemaProperty(name = SP_AD_PASSWORD,
      title = "AD password",
      description = "Password of the Active Directory account.",
      hints = "secret")
  private String adPassword;
  /**
   * Holds the DNS form of the domain, unlike the inherited NetBIOS domain.
   */
  @SchemaProperty(name = SP_DNS_SUFFIX,
      title = "DNS suffix",
      description = "DNS suffix of the Active Directory domain.")
  private String dnsSuffix;
  /**
   * The default of 3600000 ms is one hour.
   */
  @SchemaProperty(name = SP_LOGIN_COOKIE_REFRESH_RATE_MS,
      title = "Login cookie refresh rate",
      description = "Time in milliseconds after which the sign-in cookies are renewed.",
      hints = "advanced",
      defaultValue = "3600000")
  private Long loginCookieRefreshRateMs;
}
