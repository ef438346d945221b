/*
 * Defines the configuration keys, titles, descriptions and defaults for SharePoint security
 * trimming, LDAP group lookup and the caches of access-control filters and user groups, and binds
 * each one to an annotated field. The schema generator reads each field's SchemaProperty to build
 * one datasource property, named by the key with an "f." prefix. Defaults are always written as
 * strings, even for Boolean, Long and Integer fields. Only some settings have a DEFAULT constant;
 * the rest give their default inline on the annotation, and the LDAP host and search base have
 * none.
 */
package com.ixsadex.connectors.anda.config;

import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

public class SharepointSecurityTrimmingProps {

  /**
   * Key for the per-datasource filter cache. Its description sets it apart from the global cache
   * below, which is shared across SharePoint datasources.
   */
  public static final String SP_SECURITY_FILTER_CACHE = "security_filter_cache";
  public static final String SP_SECURITY_FILTER_CACHE_TITLE = "Enable local security filter cache";
  public static final String SP_SECURITY_FILTER_CACHE_DESCRIPTION = "Cache of document access control rules. This cache will not be shared with any other SharePoint datasources.";
  public static final String SP_SECURITY_FILTER_CACHE_DEFAULT = "false";
  public static final String SP_GLOBAL_SECURITY_FILTER_CACHE = "global_security_filter_cache";
  public static final String SP_GLOBAL_SECURITY_FILTER_CACHE_DEFAULT = "false";
  public static final String SP_GLOBAL_SECURITY_FILTER_CACHE_TITLE = "Enable global security filter cache";
  public static final String SP_GLOBAL_SECURITY_FILTER_CACHE_DESCRIPTION = "Enable shared caching of access-control filters across datasources. This cache will be shared with other SharePoint datasources.";
  /**
   * A single expiration value applies to both the local and the global filter cache, measured in
   * seconds.
   */
  public static final String SP_CACHE_EXPIRATION_TIME = "cache_expiration_time";
  public static final String SP_CACHE_EXPIRATION_TIME_TITLE = "Security cache expiration time";
  public static final String SP_CACHE_EXPIRATION_TIME_DESCRIPTION = "Time in seconds before the local and global security filter cache entries expire.";
  /**
   * This cache stores users' groups in a Solr collection so they are not looked up at query time.
   * It is separate from the two filter caches above and is on by default, while they are off.
   */
  public static final String SP_USER_GROUP_CACHE = "user_group_cache";
  public static final String SP_USER_GROUP_CACHE_DEFAULT = "true";
  public static final String SP_USER_GROUP_CACHE_TITLE = "Enable User Group Caching in Solr";
  public static final String SP_USER_GROUP_CACHE_DESCRIPTION = "When this option is selected, the crawl "
      + "process will store all user's LDAP and SharePoint groups a Solr sidecar collection such that a user's groups do not "
      + "need to be looked up at query time. This is not to be mistaken with the other global and local security-filter caches "
      + "of which cache the access-control filter of the user.";
  public static final String SP_USER_GROUP_CACHE_COLLECTION_NAME = "user_group_cache_collection_name";
  /**
   * The literal text {datasource} is kept as written here; nothing in this class substitutes it.
   */
  public static final String SP_USER_GROUP_CACHE_COLLECTION_NAME_DEFAULT = "sp_usr_grp_{datasource}";
  public static final String SP_USER_GROUP_CACHE_COLLECTION_NAME_TITLE = "User group cache Solr collection name";
  /**
   * Several datasources may share one collection, so the description points to the ds_id_s field,
   * which tells their entries apart.
   */
  public static final String SP_USER_GROUP_CACHE_COLLECTION_NAME_DESCRIPTION = "The name of the solr collection that will store "
      + "this datsources' user group cache. This user group cache collection can be shared with other datasources. There is a "
      + "`ds_id_s` field that is used to query user/groups separately.";
  public static final String SP_CACHE_MAX_SIZE = "cache_max_size";
  public static final String SP_CACHE_MAX_SIZE_TITLE = "Security cache max size";
  public static final String SP_CACHE_MAX_SIZE_DESCRIPTION = "Maximum number of items to hold in the security filter cache.";
  /**
   * The LDAP settings have no DEFAULT constants; port, SSL and read-groups mode set their defaults
   * inline on the fields below.
   */
  public static final String SP_LDAP_HOST_PROP = "ldap_host";
  public static final String SP_LDAP_HOST_TITLE = "LDAP server host";
  public static final String SP_LDAP_HOST_DESCRIPTION = "Hostname of the LDAP or AD server where user information is stored.";
  public static final String SP_LDAP_PORT_PROP = "ldap_port";
  public static final String SP_LDAP_PORT_TITLE = "LDAP server port";
  public static final String SP_LDAP_PORT_DESCRIPTION = "Port for the LDAP or AD server.";
  public static final String SP_LDAP_USE_SSL = "ldap_use_ssl";
  public static final String SP_LDAP_USE_SSL_TITLE = "LDAP server use ssl";
  public static final String SP_LDAP_USE_SSL_DESCRIPTION = "Enable to use SSL when connecting to the LDAP or AD server.";
  public static final String SP_LDAP_SEARCH_BASE = "ldap_search_base";
  public static final String SP_LDAP_SEARCH_BASE_TITLE = "LDAP search base";
  public static final String SP_LDAP_SEARCH_BASE_DESCRIPTION = "Base node for LDAP or AD user and group searches.";
  public static final String SP_LDAP_READ_GROUPS_TYPE = "ldap_read_groups_type";
  public static final String SP_LDAP_READ_GROUPS_TYPE_TITLE = "LDAP read groups type";
  public static final String SP_LDAP_READ_GROUPS_TYPE_DESCRIPTION = "Mode for reading groups from LDAP or AD.";
  /**
   * Defaults to true, so trimming of SharePoint users and groups is on unless it is turned off
   * explicitly.
   */
  public static final String SP_ENABLE_SP_SECURITY_TRIMMING = "enable_sharepoint_security_trimming";
  public static final String SP_ENABLE_SP_SECURITY_TRIMMING_DEFAULT = "true";
  public static final String SP_ENABLE_SP_SECURITY_TRIMMING_TITLE = "Enable security trimming";
  public static final String SP_ENABLE_SP_SECURITY_TRIMMING_DESCRIPTION = "Enable indexing and query-time security-trimming of Sharepoint users/groups (i.e. in addition to users/groups in Active Directory)";
  public static final String SP_LDAP_FOLLOW_REFERRALS = "ldap_follow_referrals";
  public static final String SP_LDAP_FOLLOW_REFERRALS_DEFAULT = "true";
  public static final String SP_LDAP_FOLLOW_REFERRALS_TITLE = "LDAP referral";
  public static final String SP_LDAP_FOLLOW_REFERRALS_DESCRIPTION = "Indicates whether or not to follow LDAP referrals. " +
      "Select this checkbox to \"follow\" referrals and un-select it to \"ignore\" referrals.";
  /**
   * The property name is the key with "f." in front, here "f.enable_sharepoint_security_trimming".
   * Boxed types let a field stay null when no value is bound.
   */
  @SchemaProperty(name = "f." + SP_ENABLE_SP_SECURITY_TRIMMING,
      title = SP_ENABLE_SP_SECURITY_TRIMMING_TITLE,
      description = SP_ENABLE_SP_SECURITY_TRIMMING_DESCRIPTION,
      defaultValue = SP_ENABLE_SP_SECURITY_TRIMMING_DEFAULT)
  private Boolean enableSecurityTrimming;
  @SchemaProperty(name = "f." + SP_SECURITY_FILTER_CACHE,
      title = SP_SECURITY_FILTER_CACHE_TITLE,
      description = SP_SECURITY_FILTER_CACHE_DESCRIPTION,
      defaultValue = SP_SECURITY_FILTER_CACHE_DEFAULT)
  private Boolean securityFilterCache;
  @SchemaProperty(name = "f." + SP_GLOBAL_SECURITY_FILTER_CACHE,
      title = SP_GLOBAL_SECURITY_FILTER_CACHE_TITLE,
      description = SP_GLOBAL_SECURITY_FILTER_CACHE_DESCRIPTION,
      defaultValue = SP_GLOBAL_SECURITY_FILTER_CACHE_DEFAULT)
  private Boolean enableGlobalSecurityFilterTrimming;
  /**
   * Marked as an advanced property. The default of 7200 seconds is two hours (7200 / 3600 = 2).
   */
  @SchemaProperty(name = "f." + SP_CACHE_EXPIRATION_TIME,
      title = SP_CACHE_EXPIRATION_TIME_TITLE,
      description = SP_CACHE_EXPIRATION_TIME_DESCRIPTION,
      hints = "advanced",
      defaultValue = "7200")
  private Long cacheExpirationTime;
  @SchemaProperty(name = "f." + SP_USER_GROUP_CACHE,
      title = SP_USER_GROUP_CACHE_TITLE,
      description = SP_USER_GROUP_CACHE_DESCRIPTION,
      defaultValue = SP_USER_GROUP_CACHE_DEFAULT)
  private Boolean userGroupCache;
  @SchemaProperty(name = "f." + SP_USER_GROUP_CACHE_COLLECTION_NAME,
      title = SP_USER_GROUP_CACHE_COLLECTION_NAME_TITLE,
      description = SP_USER_GROUP_CACHE_COLLECTION_NAME_DESCRIPTION,
      defaultValue = SP_USER_GROUP_CACHE_COLLECTION_NAME_DEFAULT)
  private String userGroupCacheCollectionName;
  /**
   * Also advanced. It caps the filter cache at 1000 entries by default.
   */
  @SchemaProperty(name = "f." + SP_CACHE_MAX_SIZE,
      title = SP_CACHE_MAX_SIZE_TITLE,
      description = SP_CACHE_MAX_SIZE_DESCRIPTION,
      hints = "advanced",
      defaultValue = "1000")
  private Long cacheMaxSize;
  /**
   * No defaultValue is given, so the host and the search base stay unset until configured.
   */
  @SchemaProperty(name = "f." + SP_LDAP_HOST_PROP,
      title = SP_LDAP_HOST_TITLE,
      description = SP_LDAP_HOST_DESCRIPTION)
  private String ldapHost;
  /**
   * The default port of 389 does not change when ldapUseSsl is enabled; SSL users must set the
   * port themselves.
   */
  @SchemaProperty(name = "f." + SP_LDAP_PORT_PROP,
      title = SP_LDAP_PORT_TITLE,
      description = SP_LDAP_PORT_DESCRIPTION,
      defaultValue = "389")
  private Integer ldapPort;
  @SchemaProperty(name = "f." + SP_LDAP_USE_SSL,
      title = SP_LDAP_USE_SSL_TITLE,
      description = SP_LDAP_USE_SSL_DESCRIPTION,
      defaultValue = "false")
  private Boolean ldapUseSsl;
  @SchemaProperty(name = "f." + SP_LDAP_SEARCH_BASE,
      title = SP_LDAP_SEARCH_BASE_TITLE,
      description = SP_LDAP_SEARCH_BASE_DESCRIPTION)
  private String ldapSearchBase;
  /**
   * Stored as a plain String, not an enum, so the type does not limit which mode names can be
   * given; TOKEN_GROUPS is the default.
   */
  @SchemaProperty(name = "f." + SP_LDAP_READ_GROUPS_TYPE,
      title = SP_LDAP_READ_GROUPS_TYPE_TITLE,
      description = SP_LDAP_READ_GROUPS_TYPE_DESCRIPTION,
      defaultValue = "TOKEN_GROUPS")
  private String ldapReadGroupsType;
  @SchemaProperty(name = "f." + SP_LDAP_FOLLOW_REFERRALS,
      title = SP_LDAP_FOLLOW_REFERRALS_TITLE,
      description = SP_LDAP_FOLLOW_REFERRALS_DESCRIPTION,
      defaultValue = SP_LDAP_FOLLOW_REFERRALS_DEFAULT)
  private Boolean ldapFollowReferrals;
}
