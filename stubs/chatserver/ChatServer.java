// Stand-in for the chat SDK's server, which cannot be had here: the website settings endpoints
// (prelude, then settings) and the Socket.IO chat socket, on loopback, with an operator side for
// the console and the tests. It serves the one website of website.json beside this file.
package chatserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start with {@link #start()}; point the SDK at {@link #settingsUrl()} through the system property
 * crisp.settings.url. Each session is kept as the JSON of its session:joined answer, with what the
 * client set on it (data, segments, events, contact details, push token, plugin actions) and its
 * messages in sync.messages.
 */
public final class ChatServer {

    private static final Pattern LINK = Pattern.compile("https?://[^\\s()\\[\\]<>\"]+");
    /** An address is refused unless its domain ends in a name of two letters or more. */
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}$");

    private final ObjectMapper mapper = new ObjectMapper();
    private final JsonObject website;
    private final String websiteId;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    /** The session each socket joined. */
    private final Map<UUID, JsonObject> joined = new ConcurrentHashMap<>();
    /** Uploaded files by path; a generated upload URL holds an empty entry until its PUT. */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> fileTypes = new ConcurrentHashMap<>();
    private final AtomicLong fingerprints = new AtomicLong(System.currentTimeMillis() * 1000);
    private final long buster = System.currentTimeMillis();
    private final HttpServer http;
    private final SocketIOServer socket;
    private final int socketPort;
    /** The socket that joined last: the operator side talks to its session. */
    private volatile SocketIOClient current;

    public static ChatServer start() throws IOException {
        return new ChatServer();
    }

    private ChatServer() throws IOException {
        try (InputStream in = ChatServer.class.getResourceAsStream("website.json")) {
            website = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        websiteId = website.get("website_id").getAsString();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/client/website/", this::settings);
        http.createContext("/upload/", this::upload);
        http.createContext("/helpdesk/", this::article);
        http.start();
        try (ServerSocket free = new ServerSocket(0)) {
            socketPort = free.getLocalPort();
        }
        Configuration configuration = new Configuration();
        configuration.setHostname("127.0.0.1");
        configuration.setPort(socketPort);
        socket = new SocketIOServer(configuration);
        socket.addDisconnectListener(client -> joined.remove(client.getSessionId()));
        on("session:join", (client, session, data) -> join(client, data));
        on("session:set_data", (client, session, data) -> setData(session, data.getAsJsonObject("data")));
        on("session:set_segments", (client, session, data) -> setSegments(session, data));
        on("session:set_events", (client, session, data) -> session.getAsJsonArray("events").addAll(data.getAsJsonArray("events")));
        on("session:set_email", this::setEmail);
        on("session:set_phone", (client, session, data) -> session.add("phone", data.get("phone")));
        on("session:set_avatar", (client, session, data) -> session.add("avatar", data.get("avatar")));
        on("session:set_company", (client, session, data) -> session.add("company", data.get("company")));
        on("session:set_user_name", (client, session, data) -> session.add("nickname", data.get("nickname")));
        on("session:set_nickname", (client, session, data) -> session.add("nickname", data.get("nickname")));
        on("session:purge", (client, session, data) -> purge(client, session));
        on("storage:sync:update", (client, session, data) -> syncStorage(session, data));
        on("message:send", this::sendMessage);
        on("message:received:local", (client, session, data) -> store(session, data.getAsJsonObject("message")));
        on("message:update", (client, session, data) -> store(session, data.getAsJsonObject("message")));
        on("message:content:update", this::updateContent);
        on("message:acknowledge:read:received", (client, session, data) -> markRead(session, data.getAsJsonArray("fingerprints")));
        on("message:acknowledge:delivered", (client, session, data) -> session.getAsJsonArray("delivered").addAll(data.getAsJsonArray("fingerprints")));
        on("message:compose:send", (client, session, data) -> session.add("compose", data));
        on("helpdesk:article:search", (client, session, data) -> search(client, data, false));
        on("helpdesk:article:suggest", (client, session, data) -> search(client, data, true));
        on("bucket:url:upload:generate", this::generateUpload);
        on("media:animation:list", this::listAnimations);
        on("session:feedback:rate", (client, session, data) -> rate(client, session, data));
        on("push:register", (client, session, data) -> session.add("push_token", data.get("token")));
        on("plugin:action", (client, session, data) -> session.getAsJsonArray("actions").add(data.get("action")));
        socket.start();
    }

    public void stop() {
        socket.stop();
        http.stop(0);
    }

    public String websiteId() {
        return websiteId;
    }

    /** The base URL of the settings endpoints. */
    public String settingsUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/client/website/";
    }

    /** A copy of what the server holds for the session of the socket that joined last, or null. */
    public synchronized JsonObject session() {
        JsonObject session = live();
        return session != null ? session.deepCopy() : null;
    }

    private JsonObject live() {
        SocketIOClient client = current;
        return client != null ? joined.get(client.getSessionId()) : null;
    }

    //
    // Operator side
    //

    /** A text message from the website's first operator; returns its fingerprint. */
    public synchronized long say(String text) {
        return send("text", new JsonPrimitive(text));
    }

    /** A message of a type (text, file, animation, audio, picker, field, carousel) from the website's first operator; returns its fingerprint. */
    public synchronized long send(String type, JsonElement content) {
        JsonObject session = live();
        JsonObject operator = website.getAsJsonObject("settings").getAsJsonArray("operators").get(0).getAsJsonObject();
        JsonObject message = message(fingerprints.incrementAndGet(), "operator", type, user(operator, "user_id"));
        message.add("content", content);
        message.addProperty("origin", "chat");
        JsonArray previews = content.isJsonPrimitive() ? previews(content.getAsString()) : new JsonArray();
        if (previews.size() > 0) message.add("preview", previews);
        store(session, message);
        emit(current, "message:received", message);
        return message.get("fingerprint").getAsLong();
    }

    /**
     * The previews of a text's web links, as the server adds them: each page's title (its title or
     * first heading), first paragraph and image (og:image, or else its first image). A page that
     * can't be had gets none.
     */
    private static JsonArray previews(String text) {
        JsonArray previews = new JsonArray();
        Matcher link = LINK.matcher(text);
        while (link.find()) {
            try {
                URL url = new URL(link.group());
                URLConnection connection = url.openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                String page;
                try (InputStream in = connection.getInputStream()) {
                    page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                JsonObject preview = new JsonObject();
                preview.addProperty("url", url.toString());
                preview.addProperty("website", url.getHost());
                preview.addProperty("title", first(page, "<title>(.*?)</title>", "<h1[^>]*>(.*?)</h1>"));
                JsonObject details = new JsonObject();
                details.addProperty("excerpt", first(page, "<p[^>]*>(.*?)</p>"));
                String image = first(page, "<meta[^>]+property=\"og:image\"[^>]+content=\"([^\"]+)\"", "<img[^>]+src=\"([^\"]+)\"");
                if (image != null) details.addProperty("image", new URL(url, image).toString());
                preview.add("preview", details);
                previews.add(preview);
            } catch (IOException e) {
                // No preview for that link
            }
        }
        return previews;
    }

    /** The first group of the first pattern that matches the page. */
    private static String first(String page, String... patterns) {
        for (String pattern : patterns) {
            Matcher matcher = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
            if (matcher.find()) return matcher.group(1).trim();
        }
        return null;
    }

    public void typing() {
        JsonObject compose = new JsonObject();
        compose.addProperty("type", "start");
        // The indicator stays this long unless the operator types again or stops.
        compose.addProperty("duration", 30_000);
        emit(current, "message:compose:received", compose);
    }

    /** Marks the user's unread messages read. */
    public synchronized void read() {
        JsonArray read = new JsonArray();
        for (JsonElement element : live().getAsJsonObject("sync").getAsJsonArray("messages")) {
            JsonObject message = element.getAsJsonObject();
            if ("user".equals(message.get("from").getAsString()) && !message.get("read").getAsBoolean()) {
                message.addProperty("read", true);
                read.add(message.get("fingerprint"));
            }
        }
        JsonObject acknowledge = new JsonObject();
        acknowledge.add("fingerprints", read);
        emit(current, "message:acknowledge:read:send", acknowledge);
    }

    public void feedback() {
        emit(current, "session:request:feedback", new JsonObject());
    }

    //
    // Socket
    //

    private interface Handler {
        void handle(SocketIOClient client, JsonObject session, JsonObject data);
    }

    /** Handles an event of a joined socket, or session:join itself. */
    @SuppressWarnings("rawtypes")
    private void on(String event, Handler handler) {
        socket.addEventListener(event, Map.class, (client, data, ack) -> {
            JsonObject session = joined.get(client.getSessionId());
            if (session != null || event.equals("session:join")) {
                synchronized (this) {
                    handler.handle(client, session, JsonParser.parseString(mapper.writeValueAsString(data)).getAsJsonObject());
                }
            }
        });
    }

    private void emit(SocketIOClient client, String event, JsonObject data) {
        try {
            client.sendEvent(event, mapper.readTree(data.toString()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void error(SocketIOClient client, String reason) {
        JsonObject error = new JsonObject();
        error.addProperty("reason", reason);
        emit(client, "error", error);
    }

    /** Resumes the session asked for while it lasts, or starts a new one. */
    private void join(SocketIOClient client, JsonObject data) {
        // Only the one website of website.json is known here, so any other id is refused with
        // website:not_found. The hosted service serves many websites.
        if (!websiteId.equals(text(data, "website_id"))) {
            error(client, "website:not_found");
            return;
        }
        String id = text(data, "session_id");
        JsonObject session = id != null ? sessions.get(id) : null;
        if (session == null) {
            session = newSession();
            sessions.put(session.get("session_id").getAsString(), session);
        }
        joined.put(client.getSessionId(), session);
        current = client;
        emit(client, "session:joined", session);
    }

    private JsonObject newSession() {
        JsonObject session = new JsonObject();
        session.addProperty("session_id", "session_" + UUID.randomUUID());
        session.add("data", new JsonObject());
        session.add("segments", new JsonArray());
        session.add("events", new JsonArray());
        session.add("actions", new JsonArray());
        session.add("delivered", new JsonArray());
        session.add("active_operators", website.getAsJsonObject("settings").get("operators"));
        session.addProperty("users_available", true);
        JsonObject storage = new JsonObject();
        storage.add("state", new JsonObject());
        storage.add("message", new JsonArray());
        session.add("storage", storage);
        JsonObject sync = new JsonObject();
        sync.add("messages", new JsonArray());
        session.add("sync", sync);
        return session;
    }

    /** Ends the session and drops its socket; the client's next join starts a new one. */
    private void purge(SocketIOClient client, JsonObject session) {
        sessions.remove(session.get("session_id").getAsString());
        joined.remove(client.getSessionId());
        client.disconnect();
    }

    /** Merges the data in; a null value removes its key. */
    private void setData(JsonObject session, JsonObject data) {
        for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
            if (entry.getValue().isJsonNull()) {
                session.getAsJsonObject("data").remove(entry.getKey());
            } else {
                session.getAsJsonObject("data").add(entry.getKey(), entry.getValue());
            }
        }
    }

    private void setSegments(JsonObject session, JsonObject data) {
        JsonArray segments = data.get("replace").getAsBoolean() ? new JsonArray() : session.getAsJsonArray("segments");
        for (JsonElement segment : data.getAsJsonArray("segments")) {
            if (!segments.contains(segment)) {
                segments.add(segment);
            }
        }
        session.add("segments", segments);
    }

    private void setEmail(SocketIOClient client, JsonObject session, JsonObject data) {
        String email = text(data, "email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            error(client, "email:invalid_format");
            return;
        }
        session.addProperty("email", email);
    }

    private void syncStorage(JsonObject session, JsonObject data) {
        JsonObject storage = session.getAsJsonObject("storage");
        if (data.has("state")) {
            storage.add("state", data.get("state"));
        }
        if (data.has("messages")) {
            for (JsonElement message : data.getAsJsonArray("messages")) {
                replace(storage.getAsJsonArray("message"), message.getAsJsonObject());
            }
        }
    }

    /** Stores the message of the user and acknowledges it with message:sent; refuses an empty one. */
    private void sendMessage(SocketIOClient client, JsonObject session, JsonObject data) {
        JsonElement content = data.get("content");
        if (content == null || content.isJsonNull() || content.isJsonPrimitive() && content.getAsString().trim().isEmpty()) {
            error(client, "message:content_empty");
            return;
        }
        JsonObject message = message(data.get("fingerprint").getAsLong(), "user", text(data, "type"), user(session, "session_id"));
        message.add("content", data.get("content"));
        message.add("origin", data.get("origin"));
        message.add("timestamp", data.get("timestamp"));
        // The visitor's own message, as the visitor's client shows it.
        message.addProperty("is_me", true);
        store(session, message);
        emit(client, "message:sent", message);
    }

    /** A picker or field answer: new content for a stored message, acknowledged by message:updated. */
    private void updateContent(SocketIOClient client, JsonObject session, JsonObject data) {
        JsonObject message = find(session, data.get("fingerprint").getAsLong());
        if (message == null) {
            error(client, "message:not_found");
            return;
        }
        message.add("content", data.get("content"));
        JsonObject updated = new JsonObject();
        updated.add("fingerprint", message.get("fingerprint"));
        updated.add("content", message.get("content"));
        emit(client, "message:updated", updated);
    }

    /** Records the visitor's rating of the conversation and confirms it. */
    private void rate(SocketIOClient client, JsonObject session, JsonObject data) {
        session.add("feedback", data);
        emit(client, "session:feedback:rated", new JsonObject());
    }

    private void markRead(JsonObject session, JsonArray fingerprints) {
        for (JsonElement fingerprint : fingerprints) {
            JsonObject message = find(session, fingerprint.getAsLong());
            if (message != null) {
                message.addProperty("read", true);
            }
        }
    }

    private static JsonObject message(long fingerprint, String from, String type, JsonObject user) {
        JsonObject message = new JsonObject();
        message.addProperty("fingerprint", fingerprint);
        message.addProperty("from", from);
        message.addProperty("type", type);
        message.addProperty("timestamp", System.currentTimeMillis());
        message.addProperty("read", false);
        message.add("user", user);
        return message;
    }

    /** The author of a message: the session's visitor or an operator, without the details it lacks. */
    private static JsonObject user(JsonObject person, String idKey) {
        JsonObject user = new JsonObject();
        user.add("user_id", person.get(idKey));
        user.addProperty("type", "participant");
        for (String key : new String[]{"nickname", "avatar"}) {
            if (person.has(key) && !person.get(key).isJsonNull()) {
                user.add(key, person.get(key));
            }
        }
        return user;
    }

    private static void store(JsonObject session, JsonObject message) {
        replace(session.getAsJsonObject("sync").getAsJsonArray("messages"), message);
    }

    /** Puts the message in place of the one with its fingerprint, or last. */
    private static void replace(JsonArray messages, JsonObject message) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getAsJsonObject().get("fingerprint").equals(message.get("fingerprint"))) {
                messages.set(i, message);
                return;
            }
        }
        messages.add(message);
    }

    private static JsonObject find(JsonObject session, long fingerprint) {
        for (JsonElement message : session.getAsJsonObject("sync").getAsJsonArray("messages")) {
            if (message.getAsJsonObject().get("fingerprint").getAsLong() == fingerprint) {
                return message.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The articles whose title and description hold every word of the query; for suggestions,
     * the titles of those that hold the query.
     */
    private void search(SocketIOClient client, JsonObject data, boolean suggest) {
        String query = text(data, "query").toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        for (JsonElement element : website.getAsJsonArray("articles")) {
            JsonObject article = element.getAsJsonObject();
            String text = (article.get("title").getAsString() + " " + article.get("description").getAsString()).toLowerCase(Locale.ROOT);
            // An empty search lists every article; an empty suggestion suggests nothing.
            boolean found = suggest ? !query.trim().isEmpty() : true;
            for (String word : suggest ? new String[]{query} : query.trim().split("\\s+")) {
                found &= text.contains(word);
            }
            if (found) {
                results.add(suggest ? article.get("title") : article);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        emit(client, suggest ? "helpdesk:article:suggested" : "helpdesk:article:searched", answer);
    }

    /** An upload URL that the HTTP side accepts one PUT on, and serves back afterwards. */
    private void generateUpload(SocketIOClient client, JsonObject session, JsonObject data) {
        JsonObject file = data.getAsJsonObject("file");
        String path = "/upload/" + UUID.randomUUID() + "/" + text(file, "name").replaceAll("[^A-Za-z0-9._-]", "_");
        files.put(path, new byte[0]);
        fileTypes.put(path, text(file, "type"));
        // The signed and the resource URL are the same loopback address on this server's HTTP
        // side, with nothing signed in it.
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + path;
        JsonObject urls = new JsonObject();
        urls.addProperty("signed", url);
        urls.addProperty("resource", url);
        JsonObject answer = new JsonObject();
        answer.add("id", data.get("id"));
        answer.add("url", urls);
        emit(client, "bucket:url:upload:generated", answer);
    }

    /** The animations tagged with a word of the query, or all of them for no query. */
    private void listAnimations(SocketIOClient client, JsonObject session, JsonObject data) {
        String query = data.has("query") ? text(data, "query").toLowerCase(Locale.ROOT) : "";
        JsonArray results = new JsonArray();
        for (JsonElement element : website.getAsJsonArray("animations")) {
            JsonObject animation = element.getAsJsonObject();
            boolean found = query.isEmpty();
            for (String word : query.split("\\s+")) {
                found |= animation.getAsJsonArray("tags").contains(new JsonPrimitive(word));
            }
            if (found) {
                results.add(animation.get("url"));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        emit(client, "media:animation:listed", answer);
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && !value.isJsonNull() ? value.getAsString() : null;
    }

    //
    // HTTP
    //

    /** GET {website}/prelude/ and GET {website}/settings/. */
    private void settings(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/client/website/".length()).split("/");
        JsonObject body = null;
        if (path.length == 2 && path[0].equals(websiteId) && path[1].equals("prelude")) {
            JsonObject endpoints = new JsonObject();
            // Both the client and the stream endpoint name this server's loopback socket port,
            // where the hosted service names its own remote hosts.
            endpoints.addProperty("client", "http://127.0.0.1:" + socketPort + "/");
            endpoints.addProperty("stream", "http://127.0.0.1:" + socketPort + "/");
            body = new JsonObject();
            body.addProperty("buster", buster);
            body.addProperty("socket", true);
            body.add("endpoints", new JsonObject());
            body.getAsJsonObject("endpoints").add("socket", endpoints);
        } else if (path.length == 2 && path[0].equals(websiteId) && path[1].equals("settings")) {
            body = website.getAsJsonObject("settings").deepCopy();
            // The helpdesk channel names the host of the article pages: this server's HTTP side.
            body.getAsJsonObject("channels").addProperty("helpdesk", "127.0.0.1:" + http.getAddress().getPort() + "/helpdesk");
        }
        byte[] bytes = body != null ? body.toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        answer(exchange, body != null ? 200 : 404, bytes);
    }

    /** GET /helpdesk/{locale}/article/{id}[/reader/compact]: the article's page. */
    private void article(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        JsonObject found = null;
        for (JsonElement element : website.getAsJsonArray("articles")) {
            JsonObject article = element.getAsJsonObject();
            if (path.length >= 5 && path[3].equals("article") && path[4].equals(text(article, "id")) && path[2].equals(text(article, "locale"))) {
                found = article;
            }
        }
        byte[] page = found == null ? new byte[0] : ("<html><body><h1>" + text(found, "title") + "</h1><p>"
                + text(found, "description") + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        answer(exchange, found != null ? 200 : 404, page);
    }

    /** PUT stores the file of a generated upload URL, GET serves it back. */
    private void upload(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!files.containsKey(path)) {
            answer(exchange, 404, new byte[0]);
        } else if (exchange.getRequestMethod().equals("PUT")) {
            files.put(path, exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, new byte[0]);
        } else {
            exchange.getResponseHeaders().set("Content-Type", fileTypes.get(path));
            answer(exchange, 200, files.get(path));
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length > 0 ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
