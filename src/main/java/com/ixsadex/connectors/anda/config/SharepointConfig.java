/*
 * Declares the property keys and schema-annotated fields of the SharePoint datasource: the
 * account, start URLs, proxy, timeout, logging, XML clean-up and retry settings. Each
 * SchemaProperty ties a field to its key constant, a title and a description, and where set a hint
 * (secret or advanced) and a default given as a string. The security-trimming settings are
 * inherited.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/**
 * Settings of the SharePoint datasource type, read by SharepointFetcher. Unlike the constants of
 * SharepointSecurityTrimmingProps, these keys carry their "f." prefix.
 */
public class SharepointConfig extends SharepointSecurityTrimmingProps {

  /**
   * The only key in this class without the f. prefix.
   */
  public static final String SP_START_LINKS = "startLinks";
  public static final String SP_USERNAME = "f.username";
  public static final String SP_PASSWORD = "f.password";
  public static final String SP_DOMAIN = "f.domain";
  public static final String SP_AVOID_SSL_HOSTNAME_VERIFICATION = "f.avoid_ssl_hostname_verification";
  public static final String SP_SERVICES_TIMEOUT = "f.sharepoint_services_timeout";
  public static final String SP_ENABLE_HTTP_HEADERS_DEBUGGING = "f.enable_http_headers_debugging";
  public static final String SP_REMOVE_PREPENDED_IDS = "f.remove_prepended_ids";
  public static final String SP_LOG_SHAREPOINT_XML = "f.log_sharepoint_xml";
  public static final String SP_REPLACE_INVALID_XML_ENTITIES = "f.replace_invalid_xml_entities";
  public static final String SP_PROXY_TYPE = "f.proxyType";
  public static final String SP_PROXY_HOST = "f.proxyHost";
  public static final String SP_PROXY_PORT = "f.proxyPort";
  public static final String SP_FIRST_LOGIN_URL = "f.firstLoginUrl";
  public static final String SP_DIAGNOSTIC_MODE = "f.diagnosticMode";
  public static final String SP_ENABLE_RETRY = "f.enable_retry";
  public static final String SP_RETRY_ATTEMPTS = "f.retry_attempts";
  /**
   * Holds one or more start URLs, one per array element.
   */
  @SchemaProperty(name = SP_START_LINKS,
      title = "Start Links",
      description = "URLs of the SharePoint sites, lists and libraries to crawl.")
  private String[] startLinks;
  @SchemaProperty(name = SP_USERNAME,
      title = "Username",
      description = "Name of the account that reads SharePoint.")
  private String username;
  /**
   * Of the account fields here, only the password carries the secret hint.
   */
  @SchemaProperty(name = SP_PASSWORD,
      title = "Password",
      description = "Password of the account that reads SharePoint.",
      hints = "secret")
  private String password;
  /**
   * Holds the short NetBIOS form of the domain, not its DNS name.
   */
  @SchemaProperty(name = SP_DOMAIN,
      title = "Domain",
      description = "NetBIOS domain of the account, also the prefix of SharePoint group names in access-control lists.")
  private String domain;
  /**
   * Defaults to false, so hostnames are checked unless this is switched on.
   */
  @SchemaProperty(name = SP_AVOID_SSL_HOSTNAME_VERIFICATION,
      title = "Avoid SSL hostname verification",
      description = "Accept SharePoint certificates whose name does not match the host.",
      hints = "advanced",
      defaultValue = "false")
  private Boolean avoidSslHostnameVerification;
  /**
   * The default of 300000 ms is five minutes.
   */
  @SchemaProperty(name = SP_SERVICES_TIMEOUT,
      title = "SharePoint services timeout",
      description = "Time in milliseconds to wait for a SharePoint web service or document request.",
      hints = "advanced",
      defaultValue = "300000")
  private Long sharepointServicesTimeout;
  /**
   * Off by default because it logs the headers of every request.
   */
  @SchemaProperty(name = SP_ENABLE_HTTP_HEADERS_DEBUGGING,
      title = "Enable HTTP headers debugging",
      description = "Log the headers of every document request and response.",
      hints = "advanced",
      defaultValue = "false")
  private Boolean enableHttpHeadersDebugging;
  /**
   * With the default of true, a lookup value such as 1;#Finance is reduced to Finance.
   */
  @SchemaProperty(name = SP_REMOVE_PREPENDED_IDS,
      title = "Remove prepended ids",
      description = "Remove the \"1;#\" id prefix that SharePoint puts before lookup values.",
      hints = "advanced",
      defaultValue = "true")
  private Boolean removePrependedIds;
  /**
   * Off by default; when on, every SOAP message is logged in full.
   */
  @SchemaProperty(name = SP_LOG_SHAREPOINT_XML,
      title = "Log SharePoint XML",
      description = "Log the SOAP messages exchanged with SharePoint.",
      hints = "advanced",
      defaultValue = "false")
  private Boolean logSharepointXml;
  /**
   * On by default, so bad character references are dropped before parsing.
   */
  @SchemaProperty(name = SP_REPLACE_INVALID_XML_ENTITIES,
      title = "Replace invalid XML entities",
      description = "Drop character references that XML does not allow from SharePoint's answers before they are parsed.",
      hints = "advanced",
      defaultValue = "true")
  private Boolean replaceInvalidXmlEntities;
  /**
   * The type, host and port work together to describe one proxy.
   */
  @SchemaProperty(name = SP_PROXY_TYPE,
      title = "Proxy type",
      description = "Type of the proxy to reach SharePoint through: HTTP or SOCKS.",
      hints = "advanced")
  private String proxyType;
  /**
   * Besides the no-proxy case, a host is only useful together with a port.
   */
  @SchemaProperty(name = SP_PROXY_HOST,
      title = "Proxy host",
      description = "Host of the proxy; no proxy is used when it is empty.",
      hints = "advanced")
  private String proxyHost;
  /**
   * Integer field with no default, so it stays null unless it is set.
   */
  @SchemaProperty(name = SP_PROXY_PORT,
      title = "Proxy port",
      description = "Port of the proxy.",
      hints = "advanced")
  private Integer proxyPort;
  /**
   * Has no default value.
   */
  @SchemaProperty(name = SP_FIRST_LOGIN_URL,
      title = "First login URL",
      description = "URL of the page to sign in at first.",
      hints = "advanced")
  private String firstLoginUrl;
  /**
   * Off by default.
   */
  @SchemaProperty(name = SP_DIAGNOSTIC_MODE,
      title = "Diagnostic mode",
      description = "Log the answers of the sign-in service.",
      hints = "advanced",
      defaultValue = "false")
  private Boolean diagnosticMode;
  /**
   * With the default of true, failed document requests are tried again.
   */
  @SchemaProperty(name = SP_ENABLE_RETRY,
      title = "Enable retry",
      description = "Try a failed document request again.",
      defaultValue = "true")
  private Boolean enableRetry;
  /**
   * Counts all tries, including the first: with the default of 3, a request is made once and
   * retried at most twice.
   */
  @SchemaProperty(name = SP_RETRY_ATTEMPTS,
      title = "Retry attempts",
      description = "How many times a document request is tried in all when retry is enabled.",
      defaultValue = "3")
  private Integer retryAttempts;
}
