/*
 * An in-memory LDAP directory on the loopback address, loaded from an LDIF whose first entry sets
 * the base DN. A bind interceptor turns DOMAIN\name binds into the matching user's DN through a
 * sAMAccountName search, and the schema is widened so every attribute and class in the file is
 * accepted.
 */
package standin;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.schema.Schema;
import com.unboundid.ldif.LDIFReader;

import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stands in for Active Directory: an in-memory LDAP server loaded from an LDIF (base DN = its first entry) that takes
 * simple binds as DOMAIN\sAMAccountName, as AD does, and plain DN binds.
 */
public class LdapServer {

    private final InMemoryDirectoryServer server;

    public LdapServer(int port, Path ldif) throws Exception {
        // SIDs are octet strings: compared, and told apart as values, byte for byte
        Schema known = Schema.mergeSchemas(Schema.getDefaultStandardSchema(), schema(List.of(
                "( 1.2.840.113556.1.4.146 NAME 'objectSid' EQUALITY octetStringMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.40 )",
                "( 1.2.840.113556.1.4.1301 NAME 'tokenGroups' EQUALITY octetStringMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.40 )"), List.of()));
        List<Entry> entries = new ArrayList<>();
        try (LDIFReader reader = new LDIFReader(ldif.toFile())) {
            reader.setSchema(known);
            for (Entry entry; (entry = reader.readEntry()) != null; ) entries.add(entry);
        }
        String baseDn = entries.get(0).getDN();
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
        config.setSchema(lenient(known, entries));
        config.setEnforceSingleStructuralObjectClass(false);
        config.setEnforceAttributeSyntaxCompliance(false);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), port, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest request) throws LDAPException {
                String name = request.getRequest().getBindDN();
                int slash = name.indexOf('\\');
                // Names in user@domain form, which Active Directory also accepts for simple binds,
                // are not rewritten here and go on to the server unchanged as the bind DN.
                if (slash <= 0 || DN.isValidDN(name)) return;
                SearchResultEntry user = server.searchForEntry(baseDn, SearchScope.SUB,
                        Filter.createEqualityFilter("sAMAccountName", name.substring(slash + 1)));
                if (user == null) throw new LDAPException(ResultCode.INVALID_CREDENTIALS, "No user " + name);
                request.setRequest(new SimpleBindRequest(user.getDN(), request.getRequest().getPassword().getValue()));
            }
        });
        server = new InMemoryDirectoryServer(config);
        server.addEntries(entries);
        server.startListening();
    }

    /**
     * Checks no more than AD would let through: every other attribute of the LDIF becomes a case-ignored string, every
     * other object class an auxiliary one, and each entry gets extensibleObject, which allows any attribute.
     */
    private static Schema lenient(Schema known, List<Entry> entries) {
        Map<String, String> types = new TreeMap<>(String.CASE_INSENSITIVE_ORDER), classes = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (Entry entry : entries) {
            for (Attribute attribute : entry.getAttributes()) {
                String name = attribute.getBaseName();
                if (known.getAttributeType(name) == null) types.putIfAbsent(name, "( 1.3.6.1.4.1.32473.1." + types.size() + " NAME '" + name
                        + "' EQUALITY caseIgnoreMatch SUBSTR caseIgnoreSubstringsMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.15 )");
            }
            for (String name : entry.getObjectClassValues()) {
                if (known.getObjectClass(name) == null) classes.putIfAbsent(name, "( 1.3.6.1.4.1.32473.2." + classes.size() + " NAME '" + name + "' AUXILIARY )");
            }
            entry.addAttribute("objectClass", "extensibleObject");
        }
        return Schema.mergeSchemas(known, schema(types.values(), classes.values()));
    }

    private static Schema schema(Collection<String> attributeTypes, Collection<String> objectClasses) {
        return new Schema(new Entry("cn=schema", new Attribute("attributeTypes", attributeTypes), new Attribute("objectClasses", objectClasses)));
    }

    public int port() {
        return server.getListenPort();
    }

    public void stop() {
        server.shutDown(true);
    }

    public static void main(String[] args) throws Exception {
        int port = new LdapServer(Integer.parseInt(args[0]), Path.of(args[1])).port();
        System.out.println("ldap://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port);
        Thread.currentThread().join();
    }
}
