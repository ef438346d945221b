/*
 * Defines the SharePoint Online variant of the datasource type. It inherits the parent's fetcher,
 * static properties, limit lists and security trimming, and overrides only the schema source, the
 * suggester check and the Authentication property group.
 */
package com.ixsadex.connectors.anda.type;

import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.connectors.anda.config.SharepointOnlineConfig;
import com.ixsadex.connectors.suggester.Suggester;

import java.util.LinkedHashMap;

public class SharepointOnlineAndaType extends SharepointAndaType {

  public SharepointOnlineAndaType() {
    super("Repository", "A crawler for Sharepoint online (deprecated)", "Sharepoint Online (deprecated)");
  }

  @Override
  public ObjectType getSchema() {
    return SchemaGenerator.processObject(SharepointOnlineConfig.class);
  }

  @Override
  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.SHAREPOINT_ONLINE.test(input);
  }

  /**
   * Compared with the parent, this group adds AD credentials, dnsSuffix and
   * loginCookieRefreshRateMs, and drops firstLoginUrl and bulkStartLinks.
   */
  @Override
  public LinkedHashMap<String, String[]> getFetcherPropertyGroups() {
    return new LinkedHashMap<String, String[]>() {{
      put("Authentication", new String[] {
          "username",
          "password",
          "adUsername",
          "adPassword",
          "domain",
          "dnsSuffix",
          "loginCookieRefreshRateMs",
          "avoid_ssl_hostname_verification",
          "sharepoint_services_timeout",
          "enable_http_headers_debugging",
          "remove_prepended_ids",
          "log_sharepoint_xml",
          "replace_invalid_xml_entities",
          "proxyType",
          "proxyHost",
          "proxyPort"
      });
    }};
  }
}
