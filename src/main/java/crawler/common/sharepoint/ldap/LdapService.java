/*
 * Looks up a user's groups for access lists. Active Directory groups come from an LDAP context
 * that init opens with a simple bind; they are found through the user's tokenGroups SIDs or by
 * walking memberOf links, and each is returned as DOMAIN\name. SharePoint groups come from a
 * UserGroupService, which setUserGroupService must supply before findSharepointGroups is called.
 * Without an LDAP host, init opens nothing and findAdGroups returns an empty list. close drops the
 * context so that a later init opens a new one.
 */
package crawler.common.sharepoint.ldap;

import crawler.common.sharepoint.service.UserGroupService;
import crawler.common.sharepoint.util.SharepointUtil;
import crawler.common.sharepoint.wrapper.Group;
import crawler.common.sharepoint.wrapper.SharepointPropertiesWrapper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A user's Active Directory groups over LDAP, and their SharePoint groups through UserGroupService. */
public class LdapService {

    private static final Logger LOG = LoggerFactory.getLogger(LdapService.class);

    private final SharepointPropertiesWrapper wrapper;
    /**
     * Null until setUserGroupService is called; findSharepointGroups needs it.
     */
    private UserGroupService userGroupService;
    /**
     * Shared directory context; it stays null when no LDAP host is set or before init runs.
     */
    private DirContext ctx;

    public LdapService(SharepointPropertiesWrapper wrapper) {
        this.wrapper = wrapper;
    }

    public void init() throws NamingException {
        // Skips opening when a context already exists, so repeated calls keep one connection.
        if (ctx == null && StringUtils.isNotBlank(wrapper.ldapHost)) ctx = open();
    }

    public void close() throws NamingException {
        if (ctx != null) ctx.close();
        // Cleared even when no context was open, so a later init opens a fresh one.
        ctx = null;
    }

    /** True when the bind succeeds, or when no LDAP host is configured. */
    public boolean testAuth() throws NamingException {
        // A missing host counts as success, matching init, which then opens nothing.
        if (StringUtils.isBlank(wrapper.ldapHost)) return true;
        try {
            // Opens a separate context and closes it at once, leaving ctx untouched. Only
            // authentication errors, including the missing password that open rejects, give false;
            // other naming errors, such as an unreachable host, propagate.
            open().close();
            return true;
        } catch (AuthenticationException e) {
            LOG.warn("LDAP bind to {} failed: {}", wrapper.getLdapUrl(), e.getMessage());
            return false;
        }
    }

    public void setUserGroupService(UserGroupService userGroupService) {
        this.userGroupService = userGroupService;
    }

    public List<Group> findSharepointGroups(boolean sp2010OrEarlier, String loginName) throws Exception {
        // For SharePoint 2010 and earlier the claims prefix is removed from the login first; later
        // versions get the login unchanged.
        return userGroupService.getGroupCollectionFromUser(sp2010OrEarlier ? SharepointUtil.removeClaimsPrefix(loginName) : loginName);
    }

    public List<Group> findAdGroups(String samAccountName, boolean nested) throws NamingException {
        List<Group> groups = new ArrayList<>();
        if (ctx == null) return groups;
        // TOKEN_GROUPS in any letter case selects the SID path; any other value walks memberOf.
        boolean tokenGroups = "TOKEN_GROUPS".equalsIgnoreCase(wrapper.ldapReadGroupType);
        // JNDI substitutes {0} and escapes the account name, so input such as a*b cannot widen the
        // filter. Only the first matching user is used.
        NamingEnumeration<SearchResult> users = search("(sAMAccountName={0})", new Object[]{samAccountName}, new String[]{"memberOf"});
        if (!users.hasMore()) return groups;
        SearchResult user = users.next();
        users.close();
        Set<String> names = new LinkedHashSet<>();
        if (tokenGroups) {
            // Read from the user's own entry by name; the values arrive as byte arrays because
            // open marks tokenGroups as binary.
            Attribute sids = ctx.getAttributes(new LdapName(user.getNameInNamespace()), new String[]{"tokenGroups"}).get("tokenGroups");
            Object[] args = sids == null ? new Object[0] : Collections.list(sids.getAll()).toArray();
            StringBuilder filter = new StringBuilder("(|");
            // Adds one placeholder per SID: three SIDs give
            // (|(objectSid={0})(objectSid={1})(objectSid={2})), and JNDI escapes the bytes of
            // each.
            for (int i = 0; i < args.length; i++) filter.append("(objectSid={").append(i).append("})");
            // With no SIDs no search is run, and this path adds no groups.
            if (args.length > 0) {
                NamingEnumeration<SearchResult> found = search(filter + ")", args, new String[]{"sAMAccountName"});
                while (found.hasMore()) addName(names, found.next().getAttributes());
            }
        } else {
            // Breadth-first walk over group DNs, starting from the user's direct memberOf values.
            Deque<Object> dns = new ArrayDeque<>(values(user.getAttributes()));
            Set<Object> seen = new HashSet<>();
            while (!dns.isEmpty()) {
                Object dn = dns.poll();
                // The seen set stops cycles and repeats: a group reached through two parents, or
                // two groups that contain each other, is read only once.
                if (!seen.add(dn)) continue;
                try {
                    Attributes group = ctx.getAttributes(new LdapName((String) dn), new String[]{"sAMAccountName", "memberOf"});
                    addName(names, group);
                    // Without nested, only the user's direct groups are read.
                    if (nested) dns.addAll(values(group));
                } catch (NameNotFoundException e) {
                    // A DN that cannot be found is logged and skipped, so the other groups are
                    // still returned.
                    LOG.debug("Group {} of {} not found", dn, samAccountName);
                }
            }
        }
        // The LinkedHashSet keeps names in the order they were first found and drops repeats. Each
        // name becomes a Group whose name and login name are both DOMAIN\name.
        for (String name : names) {
            Group group = new Group();
            group.loginName = group.name = wrapper.domain + "\\" + name;
            groups.add(group);
        }
        return groups;
    }

    private DirContext open() throws NamingException {
        // Online setups bind with the separate AD account; otherwise the SharePoint account is
        // used.
        String username = wrapper.sharepointOnline ? wrapper.adUsername : wrapper.username;
        String password = wrapper.sharepointOnline ? wrapper.adPassword : wrapper.password;
        // JNDI would turn a simple bind without a password into an anonymous one
        if (StringUtils.isEmpty(password)) throw new AuthenticationException("No password for " + username);
        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, wrapper.getLdapUrl());
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, wrapper.domain + "\\" + username);
        env.put(Context.SECURITY_CREDENTIALS, password);
        // The referral setting decides whether JNDI follows referrals to other servers or ignores
        // them.
        env.put(Context.REFERRAL, wrapper.ldapFollowReferrals ? "follow" : "ignore");
        // Makes JNDI return these SID attributes as byte arrays instead of decoding them as
        // strings.
        env.put("java.naming.ldap.attributes.binary", "tokenGroups objectSid");
        // The same value in milliseconds limits both the connect and each read; zero or less
        // leaves JNDI's defaults in place.
        if (wrapper.servicesTimeout > 0) {
            env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(wrapper.servicesTimeout));
            env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(wrapper.servicesTimeout));
        }
        return new InitialDirContext(env);
    }

    /** JNDI escapes the filter arguments (RFC 4515; byte arrays as \XX). */
    private NamingEnumeration<SearchResult> search(String filter, Object[] args, String[] attributes) throws NamingException {
        // Subtree scope from the search base, with no count or time limit, only the named
        // attributes, no object returned and links not dereferenced.
        SearchControls controls = new SearchControls(SearchControls.SUBTREE_SCOPE, 0, 0, attributes, false, false);
        // A null search base becomes the empty name, which is the root of the context.
        return ctx.search(new LdapName(StringUtils.defaultString(wrapper.ldapSearchBase)), filter, args, controls);
    }

    private static void addName(Set<String> names, Attributes attributes) throws NamingException {
        Attribute name = attributes.get("sAMAccountName");
        // An entry without sAMAccountName adds nothing.
        if (name != null) names.add((String) name.get());
    }

    private static List<?> values(Attributes attributes) throws NamingException {
        Attribute memberOf = attributes.get("memberOf");
        // memberOf holds group DNs; an entry without the attribute gives an empty list.
        return memberOf == null ? List.of() : Collections.list(memberOf.getAll());
    }
}
