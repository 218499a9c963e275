/*
 * Stand-in for SugarSync's REST server and its provisioning server, which cannot be reached here.
 * Written from what the agent sends and reads, it listens on 127.0.0.1 and keeps its users,
 * folders and files in memory. Point the agent at it with the system properties sugarsync.api and
 * sugarsync.provisioning, both set to the base URL that start() gives.
 */
package sugarsync;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves /users (provisioning), /app-authorization and /authorization (tokens), /user, and each
 * folder at /folder/{id} with its listing at /folder/{id}/contents and each file at /file/{id}
 * with its bytes at /file/{id}/data. Every request but the first three must carry an issued
 * access token in Authorization. Replies put no white space between elements.
 */
public class SugarSyncServer {
    /**
     * Every user here reports the same fixed limit of 5 GiB, while SugarSync reports each
     * account's own quota.
     */
    private static final long QUOTA_LIMIT = 5L * 1024 * 1024 * 1024;
    private static final Pattern ENTRY = Pattern.compile("/(folder|file)/(\\d+)(/contents|/data)?");
    private static final Pattern SCALE = Pattern.compile("pxmax=(\\d+).*pymax=(\\d+)");

    private HttpServer mServer;
    private String mBase;
    private final Map<String, User> mUsers = new HashMap<String, User>();
    private final Map<String, User> mRefreshTokens = new HashMap<String, User>();
    private final Map<String, User> mAccessTokens = new HashMap<String, User>();
    private final Map<String, Entry> mEntries = new HashMap<String, Entry>();
    private int mNextId = 1;

    private static class User {
        String password;
        Entry magicBriefcase;
    }

    private static class Entry {
        String id;
        User owner;
        Entry parent;
        String name;
        boolean folder;
        List<Entry> children = new ArrayList<Entry>();
        String mediaType;
        byte[] data;
        long created = System.currentTimeMillis();
        long modified = created;
        String height;
        String width;
    }

    /** One reply: its status, a Location when something was created and its body. */
    private static class Reply {
        final int code;
        String location;
        byte[] body;
        /** Sent without a Content-Length, in chunks, as a reply made while it is sent is. */
        boolean chunked;

        Reply(int code) {
            this.code = code;
        }

        Reply(int code, String xml) {
            this.code = code;
            this.body = xml.getBytes(StandardCharsets.UTF_8);
        }
    }

    /** Listens on a free port of 127.0.0.1 and gives the base URL. */
    public String start() throws IOException {
        // This serves plain HTTP on the loopback address, while SugarSync's API is served over
        // HTTPS.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
        return mBase;
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized void addUser(String email, String password) {
        User user = new User();
        user.password = password;
        user.magicBriefcase = newEntry(user, null, "Magic Briefcase", true);
        mUsers.put(email, user);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            reply = serve(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders(), body);
        } catch (Exception e) {
            reply = new Reply(400);
        }
        if (reply.location != null) {
            exchange.getResponseHeaders().set("Location", reply.location);
        }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.code, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
            exchange.sendResponseHeaders(reply.code, reply.chunked ? 0 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private synchronized Reply serve(String method, String path, Headers headers, byte[] body)
            throws Exception {
        if (method.equals("POST") && path.equals("/users")) {
            return createUser(parse(body, "user"));
        }
        if (method.equals("POST") && path.equals("/app-authorization")) {
            Element request = parse(body, "appAuthorization");
            User user = mUsers.get(text(request, "username"));
            if (user == null || !user.password.equals(text(request, "password"))) {
                return new Reply(401);
            }
            return issue(mRefreshTokens, "/app-authorization/", user);
        }
        if (method.equals("POST") && path.equals("/authorization")) {
            User user = mRefreshTokens.get(text(parse(body, "tokenAuthRequest"), "refreshToken"));
            return user == null ? new Reply(401) : issue(mAccessTokens, "/authorization/", user);
        }
        User user = mAccessTokens.get(headers.getFirst("Authorization"));
        if (user == null) {
            return new Reply(401);
        }
        if (path.equals("/user") && method.equals("GET")) {
            return new Reply(200, userXml(user));
        }
        Matcher matcher = ENTRY.matcher(path);
        Entry entry = matcher.matches() ? mEntries.get(matcher.group(2)) : null;
        if (entry == null || entry.owner != user || entry.folder != matcher.group(1).equals("folder")) {
            return new Reply(404);
        }
        String part = matcher.group(3) == null ? "" : matcher.group(3);
        switch (method + part) {
            case "GET":
                return new Reply(200, entry.folder ? folderXml(entry) : fileXml(entry, true));
            case "GET/contents":
                return new Reply(200, contentsXml(entry));
            case "POST":
                return entry.folder ? create(entry, parse(body, null)) : new Reply(405);
            case "PUT":
                return update(entry, parse(body, entry.folder ? "folder" : "file"));
            case "DELETE":
                remove(entry);
                return new Reply(204);
            case "GET/data":
                return entry.data == null ? new Reply(404) : data(entry, headers.getFirst("Accept"));
            case "PUT/data":
                entry.data = body;
                entry.modified = System.currentTimeMillis();
                return new Reply(204);
            default:
                return new Reply(405);
        }
    }

    private Reply createUser(Element request) {
        String email = text(request, "email");
        String password = text(request, "password");
        if (email == null || email.isEmpty() || password == null || mUsers.containsKey(email)) {
            return new Reply(400);
        }
        addUser(email, password);
        Reply reply = new Reply(201);
        reply.location = mBase + "/user";
        return reply;
    }

    /**
     * Tokens issued here stay valid until the server stops, unlike SugarSync's access tokens,
     * which expire and must be fetched again with the refresh token.
     */
    private Reply issue(Map<String, User> tokens, String prefix, User user) {
        String token = mBase + prefix + UUID.randomUUID();
        tokens.put(token, user);
        Reply reply = new Reply(201);
        reply.location = token;
        return reply;
    }

    /** A sub-folder from <folder>, a file entry from <file>, or a copy of a file from <fileCopy>. */
    private Reply create(Entry folder, Element request) {
        Entry created;
        if (request.getTagName().equals("folder")) {
            created = newEntry(folder.owner, folder, text(request, "displayName"), true);
        } else if (request.getTagName().equals("file")) {
            created = newEntry(folder.owner, folder, text(request, "displayName"), false);
            created.mediaType = text(request, "mediaType");
        } else if (request.getTagName().equals("fileCopy")) {
            Matcher matcher = ENTRY.matcher(request.getAttribute("source").replace(mBase, ""));
            Entry source = matcher.matches() ? mEntries.get(matcher.group(2)) : null;
            if (source == null || source.folder || source.owner != folder.owner) {
                return new Reply(404);
            }
            String name = text(request, "displayName");
            created = newEntry(folder.owner, folder, name == null ? source.name : name, false);
            created.mediaType = source.mediaType;
            created.data = source.data;
            created.height = source.height;
            created.width = source.width;
        } else {
            return new Reply(400);
        }
        if (created.name == null || created.name.isEmpty()) {
            remove(created);
            return new Reply(400);
        }
        Reply reply = new Reply(201);
        reply.location = ref(created);
        return reply;
    }

    /** A changed displayName renames; a file also takes its <image> height and width. */
    private Reply update(Entry entry, Element request) {
        String name = text(request, "displayName");
        if (name != null && !name.isEmpty()) {
            entry.name = name;
        }
        NodeList images = request.getElementsByTagName("image");
        if (!entry.folder && images.getLength() > 0) {
            entry.height = text((Element) images.item(images.getLength() - 1), "height");
            entry.width = text((Element) images.item(images.getLength() - 1), "width");
        }
        entry.modified = System.currentTimeMillis();
        return new Reply(204);
    }

    /** The file's bytes; a JPEG asked for with pxmax and pymax is first scaled to fit them. */
    private Reply data(Entry file, String accept) throws IOException {
        Reply reply = new Reply(200);
        reply.body = file.data;
        Matcher scale = SCALE.matcher(accept == null ? "" : accept);
        if (scale.find() && ("image/jpeg".equals(file.mediaType) || "image/jpg".equals(file.mediaType))) {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.data));
            if (image != null) {
                double ratio = Math.min(1.0, Math.min(Integer.parseInt(scale.group(1)) / (double) image.getWidth(),
                        Integer.parseInt(scale.group(2)) / (double) image.getHeight()));
                int width = Math.max(1, (int) Math.round(image.getWidth() * ratio));
                int height = Math.max(1, (int) Math.round(image.getHeight() * ratio));
                BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = scaled.createGraphics();
                graphics.drawImage(image, 0, 0, width, height, null);
                graphics.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(scaled, "jpg", out);
                reply.body = out.toByteArray();
                reply.chunked = true;
            }
        }
        return reply;
    }

    private Entry newEntry(User owner, Entry parent, String name, boolean folder) {
        Entry entry = new Entry();
        entry.id = Integer.toString(mNextId++);
        entry.owner = owner;
        entry.parent = parent;
        entry.name = name;
        entry.folder = folder;
        mEntries.put(entry.id, entry);
        if (parent != null) {
            parent.children.add(entry);
        }
        return entry;
    }

    private void remove(Entry entry) {
        for (Entry child : new ArrayList<Entry>(entry.children)) {
            remove(child);
        }
        mEntries.remove(entry.id);
        if (entry.parent != null) {
            entry.parent.children.remove(entry);
        }
    }

    private String userXml(User user) {
        long usage = 0;
        for (Entry entry : mEntries.values()) {
            if (entry.owner == user && entry.data != null) {
                usage += entry.data.length;
            }
        }
        String email = null;
        for (Map.Entry<String, User> each : mUsers.entrySet()) {
            if (each.getValue() == user) {
                email = each.getKey();
            }
        }
        return "<user>" + element("username", email) + element("nickname", email.split("@")[0])
                + "<quota>" + element("limit", Long.toString(QUOTA_LIMIT))
                + element("usage", Long.toString(usage)) + "</quota>"
                + element("magicBriefcase", ref(user.magicBriefcase)) + "</user>";
    }

    private String folderXml(Entry folder) {
        return "<folder>" + element("displayName", folder.name) + element("timeCreated", time(folder.created))
                + element("contents", ref(folder) + "/contents") + "</folder>";
    }

    private String fileXml(Entry file, boolean withImage) {
        String image = withImage && file.height != null
                ? "<image>" + element("height", file.height) + element("width", file.width) + "</image>"
                : "";
        return "<file>" + element("displayName", file.name) + element("ref", ref(file))
                + element("size", Long.toString(file.data == null ? 0 : file.data.length))
                + element("lastModified", time(file.modified))
                + element("mediaType", file.mediaType == null ? "application/octet-stream" : file.mediaType)
                + element("presentOnServer", Boolean.toString(file.data != null))
                + element("fileData", ref(file) + "/data") + image + "</file>";
    }

    private String contentsXml(Entry folder) {
        // The whole listing is always sent as one page, with start 0 and hasMore false, and the
        // query string is never read, while SugarSync pages long listings through its start and
        // max query parameters.
        StringBuilder xml = new StringBuilder("<collectionContents start=\"0\" hasMore=\"false\" end=\""
                + folder.children.size() + "\">");
        for (Entry child : folder.children) {
            if (child.folder) {
                xml.append("<collection type=\"folder\">").append(element("displayName", child.name))
                        .append(element("ref", ref(child)))
                        .append(element("contents", ref(child) + "/contents")).append("</collection>");
            }
        }
        for (Entry child : folder.children) {
            if (!child.folder) {
                xml.append(fileXml(child, false));
            }
        }
        return xml.append("</collectionContents>").toString();
    }

    private String ref(Entry entry) {
        return mBase + (entry.folder ? "/folder/" : "/file/") + entry.id;
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(new Date(millis));
    }

    /** An element and a line break, as the server lays its documents out. */
    private static String element(String name, String value) {
        return "<" + name + ">" + value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</" + name + ">\n";
    }

    /** The request's document element; a body that is not well-formed, or another root, throws. */
    private static Element parse(byte[] body, String root) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        Element element = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        if (root != null && !root.equals(element.getTagName())) {
            throw new IllegalArgumentException("expected <" + root + ">");
        }
        return element;
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }
}
