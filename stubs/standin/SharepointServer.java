/*
 * An HTTP server on the loopback address that answers SOAP web-service calls, file downloads and,
 * when the data root sets online, a token sign-in, all read from one XML data file parsed into a
 * DOM at start. Each request goes through handle, which runs sign-in first, then checks Basic
 * credentials or the FedAuth cookie. It then serves either a file, or a SOAP operation for the
 * site whose path comes before /_vti_bin/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import static java.nio.charset.StandardCharsets.UTF_8;

/** Stands in for a SharePoint server (SOAP web services, files and SharePoint Online sign-in) for tests and the example. */
public class SharepointServer {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/", XML = "text/xml; charset=utf-8";

    private final Element root;
    private final List<Element> sites = new ArrayList<>(), users, groups;
    private final String dbId = "{" + UUID.randomUUID() + "}";
    private final boolean online;
    private final Set<String> tokens = new HashSet<>(), fedAuths = new HashSet<>();
    private final HttpServer server;

    public SharepointServer(int port, Path dataFile) throws Exception {
        root = parse(Files.readAllBytes(dataFile)).getDocumentElement();
        NodeList all = root.getElementsByTagName("site");
        for (int i = 0; i < all.getLength(); i++) sites.add((Element) all.item(i));
        users = children(root, "user");
        groups = children(root, "group");
        online = a(root, "online").equals("true");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle); // no executor: one request at a time, as the DOM needs
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) throw new IllegalArgumentException("usage: SharepointServer <port, 0 = any free one> <data file>");
        System.out.println("http://localhost:" + new SharepointServer(Integer.parseInt(args[0]), Path.of(args[1])).port() + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            ex.getResponseHeaders().set("MicrosoftSharePointTeamServices", a(root, "version"));
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            int v = path.indexOf("/_vti_bin/");
            Element site = v < 0 ? null : sites.stream().filter(s -> path(s).equalsIgnoreCase(trim(path.substring(0, v)))).findFirst().orElse(null);
            if (online && signIn(ex, path, body) || !authorized(ex)) return;
            if (v < 0) file(ex, path);
            else if (site == null) send(ex, 404, "text/plain", "");
            else soap(ex, site, body);
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString());
        } finally {
            ex.close();
        }
    }

    private boolean signIn(HttpExchange ex, String path, byte[] body) throws Exception {
        if (path.equals("/GetUserRealm.srf")) {
            String q = "&" + ex.getRequestURI().getRawQuery(), login = q.contains("&login=") ? q.split("&login=")[1].split("&")[0] : "";
            // Every login gets the Managed namespace type, so the token request always goes to
            // extSTS.srf here, while SharePoint Online reports Federated for federated domains.
            send(ex, 200, XML, "<RealmInfo Success=\"true\">" + text("Login", URLDecoder.decode(login, UTF_8)) + "<NameSpaceType>Managed</NameSpaceType></RealmInfo>");
        } else if (path.equals("/extSTS.srf")) {
            Document d = parse(body);
            String token = "t=" + UUID.randomUUID();
            boolean ok = credentials(d.getElementsByTagNameNS("*", "Username").item(0).getTextContent(), d.getElementsByTagNameNS("*", "Password").item(0).getTextContent()) && tokens.add(token);
            send(ex, ok ? 200 : 500, "application/soap+xml; charset=utf-8", "<S:Envelope xmlns:S=\"http://www.w3.org/2003/05/soap-envelope\"><S:Body>" + (ok
                    ? "<wst:RequestSecurityTokenResponse xmlns:wst=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"><wst:RequestedSecurityToken><wsse:BinarySecurityToken Id=\"Compact0\" xmlns:wsse="
                    + "\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\">" + token + "</wsse:BinarySecurityToken></wst:RequestedSecurityToken></wst:RequestSecurityTokenResponse>"
                    : "<S:Fault><S:Code><S:Value>S:Sender</S:Value></S:Code><S:Reason><S:Text xml:lang=\"en-US\">Invalid username or password.</S:Text></S:Reason></S:Fault>") + "</S:Body></S:Envelope>");
        } else if (path.equals("/_forms/default.aspx")) {
            if (tokens.contains(new String(body, UTF_8).trim())) {
                String fedAuth = UUID.randomUUID().toString();
                fedAuths.add(fedAuth);
                ex.getResponseHeaders().add("Set-Cookie", "FedAuth=" + fedAuth + "; path=/");
                ex.getResponseHeaders().add("Set-Cookie", "rtFa=" + UUID.randomUUID() + "; path=/");
                ex.getResponseHeaders().set("Location", "/");
            }
            send(ex, ex.getResponseHeaders().containsKey("Location") ? 302 : 403, "text/plain", "");
        } else return false;
        return true;
    }

    private boolean authorized(HttpExchange ex) throws IOException {
        String cookies = ";" + String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", List.of())).replace(" ", "") + ";";
        String h = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String[] up = h.startsWith("Basic ") ? new String(Base64.getMimeDecoder().decode(h.substring(6)), UTF_8).split(":", 2) : new String[0];
        if (online ? fedAuths.stream().anyMatch(f -> cookies.contains(";FedAuth=" + f + ";")) : up.length == 2 && credentials(up[0], up[1])) return true;
        if (!online) ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SharePoint\"");
        send(ex, online ? 403 : 401, "text/plain", "");
        return false;
    }

    private boolean credentials(String user, String password) {
        // One name and password from the data root sign in, whatever users the data lists, so the
        // user list plays no part in authentication; a real server checks each account.
        return user.equalsIgnoreCase(a(root, "username")) && password.equals(a(root, "password"));
    }

    private void file(HttpExchange ex, String path) throws IOException {
        for (Element s : sites) {
            if (path(s).equalsIgnoreCase(trim(path))) {
                // A site URL gives an empty HTML page with status 200, where SharePoint sends the
                // site's home page.
                send(ex, 200, "text/html", "");
                return;
            }
            for (Element l : children(s, "list"))
                for (Element it : children(l, "item")) {
                    Element hit = !a(it, "file").isEmpty() && path.equalsIgnoreCase(listPath(l) + "/" + a(it, "file")) ? it : null;
                    for (Element at : children(it, "attachment")) if (path.equalsIgnoreCase(attachmentPath(at))) hit = at;
                    if (hit == null) continue;
                    String type = URLConnection.guessContentTypeFromName(path.substring(path.lastIndexOf('/') + 1));
                    send(ex, 200, type == null ? "application/octet-stream" : type, ownText(hit));
                    return;
                }
        }
        send(ex, 404, "text/plain", "");
    }

    private void soap(HttpExchange ex, Element site, byte[] body) throws IOException {
        String answer;
        try {
            Element op = children(parse(body).getElementsByTagNameNS(SOAP, "Body").item(0), null).get(0);
            Map<String, String> p = new HashMap<>();
            for (Element c : children(op, null)) p.put(c.getLocalName(), c.getTextContent());
            String name = op.getLocalName();
            answer = "<" + name + "Response xmlns=\"" + op.getNamespaceURI() + "\">"
                    + operation(name, p, site, "http://" + ex.getRequestHeaders().getFirst("Host")) + "</" + name + "Response>";
        } catch (Exception e) {
            // Faults carry only faultstring, while SharePoint's own SOAP faults also give a detail
            // element with errorstring and errorcode.
            answer = "<soap:Fault><faultcode>soap:Server</faultcode>" + text("faultstring", Objects.toString(e.getMessage(), e.toString())) + "</soap:Fault>";
        }
        send(ex, answer.startsWith("<soap:Fault>") ? 500 : 200, XML, "<soap:Envelope xmlns:soap=\"" + SOAP + "\"><soap:Body>" + answer + "</soap:Body></soap:Envelope>");
    }

    private String operation(String name, Map<String, String> p, Element site, String base) {
        String r = name + "Result";
        switch (name) {
            case "GetWebCollection":
                return tag(r, tag("Webs", each(children(site, "site"), s -> el("Web", "Title", a(s, "title"), "Url", url(base, s)))));
            case "GetListCollection":
                List<Element> lists = children(site, "list");
                return tag(r, "" + lists.size()) + tag("vLists", each(lists, l -> tag("_sList", text("InternalName", a(l, "id")) + text("Title", a(l, "title"))
                        + text("DefaultViewUrl", viewUrl(l)) + text("BaseType", library(l) ? "DocumentLibrary" : "GenericList"))));
            case "GetContent":
                return content(p, site, base);
            case "GetURLSegments":
                String u = URLDecoder.decode(p.getOrDefault("strURL", "").replace("+", "%2B"), UTF_8).replaceFirst("(?i)^https?://[^/]*", "").split("[?#]")[0];
                Element web = sites.stream().filter(s -> under(u, path(s))).max(Comparator.comparingInt(s -> path(s).length())).orElse(null);
                return web == null ? tag(r, "false") : tag(r, "true") + text("strWebID", a(web, "id"))
                        + each(children(web, "list"), l -> under(u, listPath(l)) ? text("strListID", a(l, "id")) : "");
            case "GetList":
                Element l = find(site, "list", p.get("listName"));
                return tag(r, el("List", "ID", a(l, "id"), "Name", a(l, "id"), "Title", a(l, "title"), "DefaultViewUrl", viewUrl(l),
                        "BaseType", library(l) ? "1" : "0", "ItemCount", "" + children(l, "item").size()));
            case "GetListItemChangesSinceToken":
                return tag(r, changes(find(site, "list", p.get("listName")), p.getOrDefault("changeToken", ""), p.getOrDefault("rowLimit", "")));
            case "GetAttachmentCollection":
                Element item = find(find(site, "list", p.get("listName")), "item", p.get("listItemID"));
                return tag(r, tag("Attachments", each(children(item, "attachment"), at -> text("Attachment", base + attachmentPath(at)))));
            case "GetUserCollectionFromSite":
                return tag(r, tag(name, tag("Users", users(users))));
            case "GetGroupCollectionFromSite":
            case "GetGroupCollectionFromUser":
                String login = noClaims(p.getOrDefault("userLoginName", ""));
                // Groups come from the data root, so every site sees the same groups, and the
                // FromSite call lists all of them, where SharePoint keeps groups per site
                // collection.
                List<Element> held = groups.stream().filter(g -> name.endsWith("Site") || members(g).stream().anyMatch(m -> noClaims(a(m, "login")).equalsIgnoreCase(login)))
                        .collect(Collectors.toList());
                return tag(r, tag(name, tag("Groups", each(held, g -> el("Group", "ID", a(g, "id"), "Name", a(g, "name"), "Description", a(g, "description"))))));
            case "GetUserCollectionFromGroup":
                Element g = groups.stream().filter(x -> a(x, "name").equalsIgnoreCase(p.get("groupName"))).findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("Group cannot be found."));
                return tag(r, tag(name, tag("Users", users(members(g)))));
            default:
                throw new IllegalArgumentException("Unknown operation " + name);
        }
    }

    private String content(Map<String, String> p, Element site, String base) {
        String id = p.getOrDefault("objectId", ""), after = p.getOrDefault("lastItemIdOnPage", ""), last = "";
        List<Element> tops = children(root, "site");
        int from = 0;
        String xml = switch (p.getOrDefault("objectType", "")) {
            case "VirtualServer" -> tag("VirtualServer", el("Metadata", "URL", base + "/") + tag("ContentDatabases", el("ContentDatabase", "ID", dbId)));
            case "ContentDatabase" -> {
                if (!dbId.equalsIgnoreCase(id)) throw new IllegalArgumentException("Content database does not exist");
                if (!after.isEmpty()) {
                    while (from < tops.size() && !a(tops.get(from), "id").equalsIgnoreCase(after)) from++;
                    if (from++ == tops.size()) throw new IllegalArgumentException("Site does not exist");
                }
                int to = Math.min(from + 2, tops.size());
                last = to < tops.size() ? a(tops.get(to - 1), "id") : "";
                yield tag("ContentDatabase", el("Metadata", "ID", dbId) + tag("Sites", each(tops.subList(from, to), s -> el("Site", "URL", url(base, s), "ID", a(s, "id")))));
            }
            case "Site" -> tag("Web", el("Metadata", "ID", a(site, "id"), "Title", a(site, "title"), "URL", url(base, site), "Description", a(site, "description")) + acl(site));
            case "List" -> {
                Element l = find(site, "list", id);
                yield tag("List", el("Metadata", "ID", a(l, "id"), "Title", a(l, "title"), "DefaultViewUrl", viewUrl(l),
                        "BaseType", library(l) ? "DocumentLibrary" : "GenericList") + acl(l));
            }
            case "ListItem" -> {
                Element item = find(find(site, "list", id), "item", p.get("itemId"));
                yield tag("Item", "<Metadata" + row(item) + "/>" + acl(item));
            }
            default -> throw new IllegalArgumentException("Unknown object type " + p.get("objectType"));
        };
        return text("GetContentResult", xml) + text("lastItemIdOnPage", last);
    }

    /** Item changes and deletions after the token (the number of the last change read), in change order, at most rowLimit. */
    private String changes(Element list, String token, String rowLimit) {
        // The change token is a plain number compared with each element's change attribute;
        // SharePoint's own change tokens are semicolon-separated strings, which this parse rejects
        // with a fault.
        long since = token.isBlank() ? 0 : Long.parseLong(token.trim());
        int limit = rowLimit.isBlank() ? 0 : Integer.parseInt(rowLimit.trim());
        List<Element> changed = children(list, null).stream().filter(e -> !a(e, "change").isEmpty() && change(e) > since)
                .sorted(Comparator.comparingLong(SharepointServer::change)).collect(Collectors.toList());
        List<Element> given = limit > 0 && limit < changed.size() ? changed.subList(0, limit) : changed;
        List<Element> rows = given.stream().filter(e -> e.getLocalName().equals("item")).collect(Collectors.toList());
        return "<listitems xmlns:rs=\"urn:schemas-microsoft-com:rowset\" xmlns:z=\"#RowsetSchema\"><Changes"
                + at("LastChangeToken", "" + (given.isEmpty() ? since : change(given.get(given.size() - 1)))) + at("MoreChanges", given.size() < changed.size() ? "TRUE" : "FALSE")
                + ">" + each(given, e -> rows.contains(e) ? "" : "<Id ChangeType=\"Delete\">" + esc(a(e, "id")) + "</Id>") + "</Changes><rs:data"
                + at("ItemCount", "" + rows.size()) + ">" + each(rows, e -> "<z:row" + row(e) + "/>") + "</rs:data></listitems>";
    }

    private String row(Element item) {
        String id = a(item, "id"), file = a(item, "file");
        return at("ows_ID", id) + at("ows_Title", a(item, "title"))
                + at("ows_FileRef", id + ";#" + (listPath((Element) item.getParentNode()) + "/" + (file.isEmpty() ? id + "_.000" : file)).substring(1))
                + each(children(item, "field"), f -> at("ows_" + a(f, "name"), a(f, "value")));
    }

    /** The object's own permissions, else the nearest ancestor's (item, list, site, parent site). */
    private String acl(Element e) {
        while (e != root && children(e, "permission").isEmpty()) e = (Element) e.getParentNode();
        return tag("ACL", tag("permissions", each(children(e, "permission"), p -> el("permission", "memberid", a(p, "member"), "mask", a(p, "mask")))));
    }

    private static String users(List<Element> list) {
        // Sid and Email are always empty, where SharePoint fills them from the account.
        return each(list, u -> el("User", "ID", a(u, "id"), "Sid", "", "Name", a(u, "name"), "LoginName", a(u, "login"), "Email", "",
                "IsSiteAdmin", a(u, "admin").equals("true") ? "True" : "False", "IsDomainGroup", a(u, "domainGroup").equals("true") ? "True" : "False"));
    }

    private List<Element> members(Element group) {
        return children(group, "member").stream().flatMap(m -> users.stream().filter(u -> a(u, "id").equals(a(m, "id")))).collect(Collectors.toList());
    }

    /** A list by id or title, or an item by id. */
    private static Element find(Element parent, String kind, String key) {
        return children(parent, kind).stream().filter(e -> a(e, "id").equalsIgnoreCase(key) || kind.equals("list") && a(e, "title").equalsIgnoreCase(key)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException(kind.equals("list") ? "List does not exist" : "Item does not exist"));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) ex.getResponseHeaders().set("Content-Length", "" + b.length);
        ex.sendResponseHeaders(code, head || b.length == 0 ? -1 : b.length);
        if (!head) ex.getResponseBody().write(b);
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static List<Element> children(Node n, String localName) {
        List<Element> r = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
            if (c instanceof Element && (localName == null || localName.equals(c.getLocalName()))) r.add((Element) c);
        return r;
    }

    /** A file's body: the element's own text, trimmed. */
    private static String ownText(Element e) {
        StringBuilder sb = new StringBuilder();
        for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Text) sb.append(c.getNodeValue());
        return sb.toString().strip();
    }

    private static String a(Element e, String name) {
        return e.getAttribute(name);
    }

    private static String trim(String path) {
        return path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static String path(Element site) {
        return trim(a(site, "path"));
    }

    private static String url(String base, Element site) {
        return base + (path(site).isEmpty() ? "/" : path(site));
    }

    private static String listPath(Element list) {
        return path((Element) list.getParentNode()) + "/" + trim(a(list, "path"));
    }

    private static String viewUrl(Element list) {
        return listPath(list) + (library(list) ? "/Forms" : "") + "/AllItems.aspx";
    }

    private static String attachmentPath(Element attachment) {
        Element item = (Element) attachment.getParentNode();
        return listPath((Element) item.getParentNode()) + "/Attachments/" + a(item, "id") + "/" + a(attachment, "name");
    }

    private static boolean under(String url, String path) {
        return trim(url).equalsIgnoreCase(path) || trim(url).toLowerCase().startsWith(path.toLowerCase() + "/");
    }

    private static boolean library(Element list) {
        return a(list, "library").equals("true");
    }

    private static long change(Element e) {
        return Long.parseLong(a(e, "change"));
    }

    private static String noClaims(String login) {
        return login.substring(login.lastIndexOf('|') + 1);
    }

    private static String each(List<Element> list, Function<Element, String> f) {
        return list.stream().map(f).collect(Collectors.joining());
    }

    private static String tag(String name, String xml) {
        return "<" + name + ">" + xml + "</" + name + ">";
    }

    private static String text(String name, String value) {
        return tag(name, esc(value));
    }

    private static String el(String name, String... attributes) {
        StringBuilder sb = new StringBuilder("<" + name);
        for (int i = 0; i < attributes.length; i += 2) sb.append(at(attributes[i], attributes[i + 1]));
        return sb + "/>";
    }

    private static String at(String name, String value) {
        return " " + name + "=\"" + esc(value) + "\"";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "&#10;").replace("\r", "&#13;").replace("\t", "&#9;");
    }
}
