/*
 * Registers the on-premise SharePoint datasource type. It ties the type to SharepointFetcher,
 * builds its property schema from SharepointConfig, and lists which property names belong in the
 * fetcher, limits, recrawl and performance groups. It also supplies fixed crawl settings and asks
 * the suggester whether an input looks like SharePoint. Each method that returns a collection
 * builds a new one on every call, so callers can change the result without affecting later calls.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.AndaType;
import com.ixsadex.connectors.anda.config.SharepointConfig;
import com.ixsadex.connectors.suggester.Suggester;

import crawler.fetch.Fetcher;
import crawler.fetch.impl.sharepoint.SharepointFetcher;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SharepointAndaType extends AndaType {

  /**
   * Fills the parent with a fixed repository name, description and title. The three-argument
   * constructor exists so SharepointOnlineAndaType can pass its own text.
   */
  public SharepointAndaType() {
    this("Repository", "A crawler for Sharepoint 2010 and 2013 sites, lists, and libraries. (deprecated)", "Sharepoint (deprecated)");
  }

  public SharepointAndaType(String repoName, String desc, String title) {
    super(repoName, desc, title);
  }

  @Override
  public Class<? extends Fetcher> getFetcherClass() {
    return SharepointFetcher.class;
  }

  /**
   * Here the retry keys have no "f." prefix, while the crawl-performance list below uses
   * "f.enable_retry" and "f.retry_attempts".
   */
  @Override
  public String[] getFetcherProperties() {
    return new String[]{
      "maxSizeBytes",
      "minSizeBytes",
      "index_items_discarded",
      "enable_retry", "retry_attempts"
    };
  }

  @Override
  public LinkedHashMap<String, String[]> getFetcherPropertyGroups() {
    // Double-brace initialization creates an anonymous LinkedHashMap subclass, which keeps the
    // groups in insertion order. There is only one group, Authentication, and it also holds proxy,
    // timeout and logging keys.
    return new LinkedHashMap<String, String[]>() {{
      put("Authentication", new String[] {
        "username",
        "password",
        "domain",
        "avoid_ssl_hostname_verification",
        "sharepoint_services_timeout",
        "enable_http_headers_debugging",
        "remove_prepended_ids",
        "log_sharepoint_xml",
        "replace_invalid_xml_entities",
        "proxyType",
        "proxyHost",
        "proxyPort",
        "firstLoginUrl",
        "bulkStartLinks"
      });
    }};
  }

  @Override
  public Map<String, Object> getGlobalStaticProperties() {
    // A HashMap is used because it accepts the null value stored for
    // restrictToTreeIgnoredHostPrefixes.
    return new HashMap<String, Object>() {{
      put("restrictToTree", false);
      put("restrictToTreeAllowSubdomains", false);
      put("restrictToTreeUseHostAndPath", false);
      put("restrictToTreeIgnoredHostPrefixes", null);
      // Only http and https links are kept in the crawl.
      put("legalURISchemes", new String[]{"http", "https"});
      put("reevaluateCrawlDBOnStart", false);
      put("fetchDelayMSPerHost", false);
      put("aliasExpiration", 1);
      put("retainOutlinks", true);
      put("trackEmbeddedIDs", false);
    }};
  }

  @Override
  protected String[] getLimitDocumentsProps() {
    return new String[]{
      "includeRegexes",
      "excludeRegexes",
      "includeExtensions",
      "excludeExtensions",
      "depth",
      "maxItems",
      "maxSizeBytes",
      "minSizeBytes",
      "delete",
      "deleteErrorsAfter",
      "index_items_discarded"
    };
  }

  @Override
  protected String[] getRecrawlRulesProps() {
    return new String[]{
      "refreshAll",
      "refreshStartLinks",
      "refreshErrors",
      "refreshOlderThan",
      "refreshIDPrefixes",
      "refreshIDRegexes",
      "refreshScript",
      "forceRefresh",
      "forceRefreshClearSignatures"
    };
  }

  @Override
  protected String[] getCrawlPerformanceProps() {
    return new String[]{
      "chunkSize",
      "fetchThreads",
      "fetchDelayMS",
      "emitThreads",
      "retryEmit",
      "failFastOnStartLinkFailure",
      "parserRetryCount",
      "f.enable_retry", "f.retry_attempts"
    };
  }

  /**
   * Always true, so security trimming is on for this type and for any subclass that does not
   * override this method.
   */
  @Override
  protected boolean enableSecurityTrimming() {
    return true;
  }

  @Override
  public ObjectType getSchema() {
    // Builds the schema from the annotations on SharepointConfig on every call.
    return SchemaGenerator.processObject(SharepointConfig.class);
  }


  @Override
  public boolean canHandleInput(String input) {
    // Delegates to the SHAREPOINT suggestion predicate, which decides whether this type is offered
    // for the given input.
    return Suggester.DataSourceSuggestionChecker.SHAREPOINT.test(input);
  }
}
