package com.zendelix.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the app's API server, which can't be had here. It serves the endpoints that the SDK calls
 * (com.zendelix.sdk.api.*) over TLS on this machine, from the sample content in stubs/server/data/content.json:
 * look-ups by id, search by text, type, category and area, suggestions, regions, category trees, project pages and
 * settings, the map configuration, platform data, weather, routing and elevation, login against stored users, the
 * user's own content (saved and read back), and buddy-beacon positions. Its answers follow the SDK's envelope
 * (see com.zendelix.sdk.api.Response): the body is the answer object itself, e.g. {"contents":[...],"errors":[]}.
 * The certificate is made at build time (build/android-build.py); tests and the start trust it through
 * javax.net.ssl.trustStore. The app is pointed here by the manifest's com.zendelix.sdk.apiServer meta-data.
 */
public final class StandInServer {

    public static final int DEFAULT_PORT = 8443;
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final JsonNodeFactory NODES = JsonNodeFactory.instance;
    private static StandInServer sRunning;

    private final JsonNode mData;
    private final String mApiKey;
    private final Map<String, ObjectNode> mObjects = new ConcurrentHashMap<>();
    private final Map<String, String> mSessions = new ConcurrentHashMap<>();      // token -> user id
    private final Map<String, Set<String>> mFollowers = new ConcurrentHashMap<>(); // user -> users following them
    private final Map<String, Set<String>> mStars = new ConcurrentHashMap<>();     // user -> lists they follow (starred)
    private final Map<String, String> mShareLinks = new ConcurrentHashMap<>();     // hash -> user id
    private final Map<String, List<ObjectNode>> mPositions = new ConcurrentHashMap<>();
    private final Map<String, Map<String, ObjectNode>> mParticipants = new ConcurrentHashMap<>(); // challenge -> user -> entry
    private final Map<String, Map<String, Long>> mReach = new ConcurrentHashMap<>();   // object id -> aspect -> count
    private final AtomicLong mNextId = new AtomicLong(900000);
    private final Map<String, String> mResetTokens = new ConcurrentHashMap<>(); // password reset token -> user id
    private HttpsServer mServer;

    private StandInServer(JsonNode data) {
        mData = data;
        mApiKey = data.path("apiKey").asText();
        for (JsonNode o : data.path("contents")) {
            ObjectNode c = withMetricsAndPath((ObjectNode) o.deepCopy());
            // The sample contents are the project's published content (the detail page's bookmark and my-map read it).
            ((ObjectNode) (c.has("meta") ? c.get("meta") : c.putObject("meta"))).putIfAbsent("workflow", NODES.textNode("published"));
            mObjects.put(o.path("id").asText(), c);
        }
    }

    /** A line of the sample data in the SDK's shape too: metrics (length, elevation, duration) and the path, whose
     *  coordinates carry the grid's altitude (the detail page's facts and elevation profile read these). */
    private ObjectNode withMetricsAndPath(ObjectNode o) {
        if (!o.path("geometry").path("type").asText().equals("LineString") || o.has("path")) {
            return o;
        }
        ObjectNode metrics = o.putObject("metrics");
        metrics.put("length", o.path("length").asInt());
        metrics.set("elevation", o.path("elevation").deepCopy());
        metrics.putObject("duration").put("minimal", o.path("time").path("min").asDouble());
        ObjectNode line = JSON.createObjectNode().put("type", "LineString");
        ArrayNode coordinates = line.putArray("coordinates");
        for (JsonNode c : o.path("geometry").path("coordinates")) {
            coordinates.addArray().add(c.get(0).asDouble()).add(c.get(1).asDouble())
                    .add(Math.round(elevation(c.get(0).asDouble(), c.get(1).asDouble())));
        }
        ObjectNode feature = o.putObject("path").putArray("segments").addObject().putArray("routes").addObject()
                .put("type", "FeatureCollection").putArray("features").addObject().put("type", "Feature");
        feature.putObject("properties");
        feature.set("geometry", line);
        ((ObjectNode) o.get("path")).putObject("meta").putObject("summary").put("length", o.path("length").asInt());
        return o;
    }

    /** Starts the stand-in once per process on the default port and returns it. */
    public static synchronized StandInServer start() throws IOException {
        if (sRunning == null) {
            StandInServer server = new StandInServer(JSON.readTree(new File(dataFile())));
            // Robolectric loads this class once per sandbox: the first copy in the process serves them all.
            if (System.getProperty("standin.serving") == null) {
                server.listen(DEFAULT_PORT);
                System.setProperty("standin.serving", "localhost:" + DEFAULT_PORT);
            }
            sRunning = server;
        }
        return sRunning;
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("stand-in API server on https://localhost:" + DEFAULT_PORT);
    }

    private static String dataFile() {
        return System.getProperty("standin.data", "stubs/server/data/content.json");
    }

    private void listen(int port) throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            char[] password = System.getProperty("standin.keystorePassword", "standin").toCharArray();
            try (InputStream in = new FileInputStream(System.getProperty("standin.keystore", "target/standin/server.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, new SecureRandom());
            // Test runs beside each other take turns: wait up to two minutes for the port to become free.
            for (long end = System.currentTimeMillis() + 120_000; mServer == null; ) {
                try {
                    mServer = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
                } catch (java.net.BindException e) {
                    if (System.currentTimeMillis() > end) {
                        throw e;
                    }
                    Thread.sleep(500);
                }
            }
            mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("stand-in TLS setup failed", e);
        }
        mServer.createContext("/", this::handle);
        mServer.setExecutor(Executors.newFixedThreadPool(4));
        mServer.start();
    }

    // ---------------------------------------------------------------------------------------------
    // Dispatch

    private static final class Call {
        String method;
        List<String> path;            // the segments after the prefix (project, platform or portal)
        Map<String, String> query;
        JsonNode body;
        String user;                  // the logged-in user, from the token header
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] raw = exchange.getRequestBody().readAllBytes();
            call.body = raw.length > 0 ? emptiedArrays(JSON.readTree(raw)) : null;
            call.user = userOf(exchange.getRequestHeaders().getFirst("Authorization"));
            List<String> segments = new ArrayList<>();
            for (String s : exchange.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    segments.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
                }
            }
            Object answer;
            if (segments.size() >= 2 && segments.get(0).equals("alpportal")) {
                call.path = segments.subList(2, segments.size());
                answer = portal(call);
            } else if (segments.size() == 3 && segments.get(0).equals("skyline")) {
                answer = skylineTile(segments.get(1), segments.get(2));
            } else if (segments.size() >= 2 && segments.get(0).equals("img2")) {
                byte[] png = image(segments.get(1), segments.size() > 3 ? segments.get(2) : "");
                if (png == null) {
                    send(exchange, 404, error("NOT_FOUND", "no image " + segments.get(1)));
                } else {
                    sendRaw(exchange, 200, "image/png", png);
                }
                return;
            } else if (segments.size() == 2 && segments.get(0).equals("audio")) {
                byte[] mp3 = audio(segments.get(1));
                if (mp3 == null) {
                    send(exchange, 404, error("NOT_FOUND", "no audio " + segments.get(1)));
                } else {
                    sendRaw(exchange, 200, "audio/mpeg", mp3);
                }
                return;
            } else if (segments.size() >= 2 && segments.get(0).equals("staticmap")) {
                byte[] png = staticMap(segments.get(1), segments.size() > 3 ? segments.get(2) : "");
                if (png == null) {
                    send(exchange, 404, error("NOT_FOUND", "no object " + segments.get(1)));
                } else {
                    sendRaw(exchange, 200, "image/png", png);
                }
                return;
            } else if (String.join("/", segments).startsWith("weather/icons/")) {
                byte[] png = weatherIcon(segments.get(segments.size() - 1));
                if (png == null) {
                    send(exchange, 404, error("NOT_FOUND", "no icon " + segments.get(segments.size() - 1)));
                } else {
                    sendRaw(exchange, 200, "image/png", png);
                }
                return;
            } else if (segments.size() == 1 && segments.get(0).equals("reverse")) {
                answer = reverseGeocode(call);
            } else if (!mApiKey.equals(call.query.get("key"))) {
                send(exchange, 401, error("UNAUTHORIZED", "unknown api key"));
                return;
            } else if (segments.size() >= 4 && segments.get(0).equals("api") && (segments.get(2).equals("project") || segments.get(2).equals("cms"))) {
                call.path = segments.subList(4, segments.size());
                answer = project(call);
            } else if (segments.size() == 4 && segments.get(0).equals("api") && String.join("/", segments.subList(2, 4)).equals("platform/iconfont")) {
                sendRaw(exchange, 200, "image/png", iconFontIcon(call.query.getOrDefault("name", ""), call.query.get("color"), call.query.get("density")));
                return;
            } else if (segments.size() >= 2 && segments.get(0).equals("api")) {
                call.path = segments.subList(2, segments.size());
                answer = platform(call);
            } else {
                call.path = segments;
                answer = routing(call);
            }
            if (answer == null) {
                send(exchange, 404, error("NOT_FOUND", exchange.getRequestURI().getPath()));
            } else if (answer instanceof Status) {
                send(exchange, ((Status) answer).code, error(((Status) answer).code == 401 ? "NOT_LOGGED_IN" : "REJECTED", ((Status) answer).message));
            } else if (answer instanceof String) {
                sendRaw(exchange, 200, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, (JsonNode) answer);
            }
        } catch (Exception e) {
            send(exchange, 500, error("SERVER_ERROR", String.valueOf(e)));
        }
    }

    private static final class Status {
        final int code;
        final String message;

        Status(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    private static final Status NOT_LOGGED_IN = new Status(401, "a session is needed");

    /** P/...: https://{server}/api/v2/project/{projectId}/... (and /cms/{projectId}/...). */
    private Object project(Call c) {
        String first = c.path.isEmpty() ? "" : c.path.get(0);
        String second = c.path.size() > 1 ? c.path.get(1) : null;
        switch (first) {
            case "contents":
                return contents(c);
            case "search":
                return "params".equals(second) ? contentsAnswer(mData.path("searchSettings")) : search(c);
            case "filter":
                return "settings".equals(second) ? contentsAnswer(withField(mData.path("filterSettings"), "type", c.query.get("type"))) : search(c);
            case "suggest":
                return suggest(c);
            case "geosearch":
                return contentsAnswer(toArray(filter(objectsOfType("region"), c, true)));
            case "category":
                if ("routing".equals(c.path.size() > 2 ? c.path.get(2) : null)) {
                    return contentsAnswer(categoryTrees(c.query.get("type")));
                }
                return categoryTrees(c.query.get("type"));
            case "page":
                return contentsAnswer(withField(mData.path("pages"), "type", c.query.get("type")));
            case "contentTypes":
                return contentsAnswer(mData.path("contentTypes"));
            case "settings":
                return contentsAnswer(single(mData.path("settings")));
            case "lists":
                return idList(objectsOfType("list"), c);
            case "weather":
                return contentsAnswer(single(weather(c)));
            case "avalanche":
                return NODES.arrayNode().add(idList(objectsOfType("avalancheReport"), c));
            case "reach":
                return contentsAnswer(single(reach(second)));
            case "tracing":
                return trace(c.body);
            case "community":
                return community(c);
            case "sync":
                return sync(c);
            case "user":
                return c.path.size() == 3 && c.path.get(2).equals("content") ? userContent(c) : userProfile(c);
            case "buddybeacon":
                return buddyBeacon(c);
            case "link":
                return shareLink(c.path.size() > 2 ? c.path.get(2) : null); // P/link/share/{id}
            case "challenge":
                return challenge(c);
            case "purchase":
                return purchase(c);
            case "recently":
                return c.user == null ? NOT_LOGGED_IN : idList(new ArrayList<>(), c);
            case "list":
                return "star".equals(c.path.size() > 2 ? c.path.get(2) : null) ? star(c, second) : ownContent(c);
            default:
                return ownContent(c);
        }
    }

    /** N/...: https://{server}/api/v2/... (platform data, map layers, token validation). */
    private Object platform(Call c) {
        String first = c.path.isEmpty() ? "" : c.path.get(0);
        if (first.equals("token")) {
            // N/token/validation: an unknown or ended session is answered as such (LoginResult INVALID_TOKEN)
            return c.user == null ? error("invalidToken", "no session for this token") : authenticateResponse(c.user, tokenOf(c.user));
        }
        if (!first.equals("platform") || c.path.size() < 3) {
            return null;
        }
        String area = c.path.get(1);
        String what = c.path.get(2);
        if (area.equals("map")) {
            switch (what) {
                case "alerts":
                    return NODES.arrayNode().add(idList(filter(objectsOfType("condition"), c, true), c));
                case "audioguide":
                    return NODES.arrayNode().add(idList(filter(objectsOfType("poi"), c, true), c));
                case "images":
                    return toArray(filter(objectsOfType("image"), c, true));
                case "webcams":
                    return toArray(filter(objectsOfType("webcam"), c, true));
                case "royalties":
                    return c.user == null ? NOT_LOGGED_IN : emptyAnswer();
                default:
                    return null;
            }
        }
        if (area.equals("data")) {
            ObjectNode answer = NODES.objectNode();
            if (c.query.containsKey("category")) {
                answer.set(what, ofCategory(what, c.query.get("category")));
                return answer;
            }
            answer.set(what, mData.path("platformData").path(what).isMissingNode() ? NODES.arrayNode() : mData.path("platformData").path(what));
            return answer;
        }
        if (area.equals("knowledgepage")) {
            ObjectNode answer = NODES.objectNode();
            answer.set("pages", toArray(byIds(c.path.get(c.path.size() - 1))));
            return answer;
        }
        if (area.equals("coordinates")) {
            return contentsAnswer(coordinateForms(Double.parseDouble(c.query.get("lat")), Double.parseDouble(c.query.get("lng"))));
        }
        return null;
    }

    /** PORTAL/...: the portal's map configuration and web pages. */
    private Object portal(Call c) {
        String page = c.path.isEmpty() ? "" : String.join("/", c.path);
        if (page.equals("mapConfig.json")) {
            return mData.path("mapConfig");
        }
        String communityPage = communityPage(page, c);
        if (communityPage != null) {
            return communityPage;
        }
        String title = page.replace(".html", "").replace('-', ' ');
        return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1><p>" + mData.path("projectTitle").asText() + "</p></body></html>";
    }

    /**
     * The community's web pages in their plainest form (forms sent by GET): registration, lost and new password,
     * single sign-on and onboarding. Where the page is done it defines the app's bridge object
     * oa.i.IRegistrationProcess (the entered user name and password, or the sign-on provider and token) and opens
     * the app link that the app intercepts (hohetauern://registereduser, changedpassword, ssouser, onboardeduser).
     */
    private String communityPage(String page, Call c) {
        Map<String, String> q = c.query;
        switch (page) {
            case "community/register.html":
                return html("Register", "<form action=\"register.ctrl\" method=\"get\">"
                        + field("email", "E-mail", "email") + field("password", "Password", "password")
                        + field("firstName", "First name", "text") + field("lastName", "Last name", "text")
                        + "<button type=\"submit\">Register</button></form>"
                        + ("true".equals(q.get("enableSso")) ? "<p><a href=\"hohetauern://ssoplatformgoogle\">Sign in with Google</a></p>" : ""), "");
            case "community/register.ctrl": {
                String email = q.getOrDefault("email", "").trim();
                String password = q.getOrDefault("password", "");
                if (email.isEmpty() || password.isEmpty() || userByName(email) != null) {
                    return html("Register", "<p>" + (email.isEmpty() || password.isEmpty() ? "E-mail and password are needed." : "This e-mail is registered already.")
                            + "</p><p><a href=\"register.html\">Back</a></p>", "");
                }
                ObjectNode user = ((ArrayNode) mData.path("users")).addObject();
                user.put("id", String.valueOf(mNextId.incrementAndGet()));
                user.put("username", email);
                user.put("password", password);
                user.put("firstName", q.getOrDefault("firstName", ""));
                user.put("lastName", q.getOrDefault("lastName", ""));
                user.put("displayName", (q.getOrDefault("firstName", "") + " " + q.getOrDefault("lastName", "")).trim());
                return done("Registered", "registereduser", fn("getUsername", email) + "," + fn("getPassword", password));
            }
            case "community/lostpassword.html":
                return html("Lost password", "<form action=\"lostpassword.ctrl\" method=\"get\">" + field("email", "E-mail", "email")
                        + "<button type=\"submit\">Send</button></form>", "");
            case "community/lostpassword.ctrl": {
                JsonNode user = userByName(q.getOrDefault("email", "").trim());
                if (user == null) {
                    return html("Lost password", "<p>No account has this e-mail.</p><p><a href=\"lostpassword.html\">Back</a></p>", "");
                }
                String token = UUID.randomUUID().toString();
                mResetTokens.put(token, user.path("id").asText());
                // no mail goes out here: the page shows the link that the mail would carry
                return html("Lost password", "<p>Set a new password: <a href=\"../community.forgottenPasswordAction.ctrl?isWebview=true&token="
                        + token + "\">new password</a></p>", "");
            }
            case "community.forgottenPasswordAction.ctrl": {
                // a reset link's token (lost password) or a signed-in user's session token (change password)
                String token = q.getOrDefault("token", "");
                String userId = mResetTokens.containsKey(token) ? mResetTokens.get(token) : mSessions.get(token);
                if (userId == null) {
                    return html("New password", "<p>This link is no longer valid.</p>", "");
                }
                String password = q.getOrDefault("password", "");
                if (password.isEmpty()) {
                    return html("New password", "<form action=\"community.forgottenPasswordAction.ctrl\" method=\"get\">"
                            + "<input type=\"hidden\" name=\"token\" value=\"" + escape(token) + "\">"
                            + field("password", "New password", "password") + "<button type=\"submit\">Save</button></form>", "");
                }
                mResetTokens.remove(token);
                ObjectNode user = (ObjectNode) userRecord(userId);
                user.put("password", password);
                return done("Password changed", "changedpassword", fn("getUsername", user.path("username").asText()) + "," + fn("getPassword", password));
            }
            case "community.sso.tokenLogin.ctrl":
                return done("Sign in", "ssouser", fn("getSsoProvider", q.getOrDefault("ssoProvider", "")) + "," + fn("getSsoToken", q.getOrDefault("idToken", "")));
            case "mypage/onboarding.html":
                return html("Welcome", "<p>Welcome to " + escape(mData.path("projectTitle").asText()) + ".</p>"
                        + "<p><a href=\"hohetauern://onboardeduser\">Start now</a></p>",
                        "skip:function(){location.href='hohetauern://onboardeduser';return true}");
            default:
                return null;
        }
    }

    private JsonNode userByName(String username) {
        for (JsonNode u : mData.path("users")) {
            if (u.path("username").asText().equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    /** A finished step: the bridge answers the given values, and the page opens the app link. */
    private static String done(String title, String appHost, String bridge) {
        return html(title, "<p>" + title + ".</p><p><a id=\"next\" href=\"hohetauern://" + appHost + "\">Continue</a></p>"
                + "<script>location.href='hohetauern://" + appHost + "';</script>", bridge);
    }

    private static String html(String title, String body, String bridge) {
        String members = "back:function(){if(history.length>1){history.back();return true}return false}"
                + (bridge.isEmpty() ? "" : "," + bridge);
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + escape(title) + "</title>"
                + "<script>window.oa={i:{IRegistrationProcess:{" + members + "}}};</script></head><body><h1>"
                + escape(title) + "</h1>" + body + "</body></html>";
    }

    private static String field(String name, String label, String type) {
        return "<p><label>" + label + " <input name=\"" + name + "\" type=\"" + type + "\"></label></p>";
    }

    /** A bridge member that answers the value. */
    private static String fn(String name, String value) {
        return name + ":function(){return \"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003c") + "\"}";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** The routing and navigation hosts: /{source}/route, /elevation, /map/v1/navigation. */
    private Object routing(Call c) {
        if (c.path.size() == 2 && c.path.get(1).equals("route")) {
            return contentsAnswer(single(route(waypoints(c), c.query.get("sources"), c.query.get("speed"))));
        }
        if (c.path.size() == 1 && c.path.get(0).equals("elevation")) {
            return contentsAnswer(single(line(waypoints(c), null, false)));
        }
        if (c.path.size() == 3 && c.path.get(2).equals("navigation")) {
            // A route posted as GeoJSON, or the line of the object named by the id parameter.
            JsonNode body = c.query.containsKey("id") ? mObjects.get(c.query.get("id")) : c.body;
            if (body == null || (c.query.containsKey("id") && !visibleTo(body, c.user))) {
                return null;
            }
            List<double[]> points = new ArrayList<>();
            for (JsonNode coordinate : coordinatesOf(body)) {
                points.add(new double[]{coordinate.get(0).asDouble(), coordinate.get(1).asDouble()});
            }
            return points.isEmpty() ? null : contentsAnswer(single(navigationRoute(points)));
        }
        return null;
    }

    /**
     * A navigation route as the navigation host gives it: the route split at each turn of more than 30° by a crossing
     * feature that announces the turn (sign and speech for the watch and text-to-speech), ending with the finish.
     */
    private JsonNode navigationRoute(List<double[]> points) {
        ObjectNode collection = NODES.objectNode().put("type", "FeatureCollection");
        collection.putObject("settings").put("speed", 3.6);
        ArrayNode features = collection.putArray("features");
        for (int from = 0, i = 1; i < points.size(); i++) {
            boolean last = i == points.size() - 1;
            double[] a = points.get(i - 1), b = points.get(i), c = last ? b : points.get(i + 1);
            // Turns come from the bend of the line alone, not from a map of real crossings as a
            // navigation service would use: at b, the heading change from a→b to b→c, with
            // longitude differences scaled by cos(latitude), is normalised into [-180, 180);
            // heading east and then north gives +90, so the sign is left_90.
            double turn = Math.toDegrees(Math.atan2(c[1] - b[1], (c[0] - b[0]) * Math.cos(Math.toRadians(b[1])))
                    - Math.atan2(b[1] - a[1], (b[0] - a[0]) * Math.cos(Math.toRadians(b[1]))));
            turn = ((turn % 360) + 540) % 360 - 180; // > 0: to the left
            if (last || Math.abs(turn) > 30) {
                features.add(route(points.subList(from, i + 1), null, null).path("features").get(0));
                String side = turn > 0 ? "left" : "right";
                String code = last ? "finish" : side + (Math.abs(turn) > 112 ? "_135" : Math.abs(turn) > 67 ? "_90" : "_45");
                ObjectNode announcement = NODES.objectNode();
                announcement.putArray("outputChannels").add("watch").add("speech");
                announcement.putObject("sign").put("code", code).put("text", last ? "Finish" : "Turn " + side);
                announcement.putObject("speech").put("beforeCrossing", last ? "In {value} you reach the finish" : "In {value} turn " + side)
                        .put("atCrossing", last ? "You have reached the finish" : "Turn " + side + " now");
                ObjectNode crossing = features.addObject().put("type", "Feature");
                crossing.putObject("geometry").put("type", "Point").set("coordinates", coordinate(b[0], b[1]));
                crossing.putObject("properties").put("type", "crossing").set("announcement", announcement);
                from = i;
            }
        }
        return collection;
    }

    // ---------------------------------------------------------------------------------------------
    // Content

    private Object contents(Call c) {
        if (c.path.size() < 2) {
            return "challenge".equals(c.query.get("type")) ? idList(objectsOfType("challenge"), c) : null;
        }
        String last = c.path.get(c.path.size() - 1);
        if (last.equals("related") && c.path.size() == 3) {
            return related(c, mObjects.get(c.path.get(1)));
        }
        if (last.equals("availability")) {
            return contentsAnswer(withField(mData.path("availabilities"), "id", c.path.get(c.path.size() - 2)));
        }
        String ids = last;
        String type = c.path.size() > 2 ? c.path.get(1) : null;
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode o : "user".equals(type) ? publicProfiles(ids) : byIds(ids)) {
            if ((type == null || type.equals(o.path("type").asText())) && visibleTo(o, c.user)) {
                String t = o.path("type").asText();
                found.add(t.equals("comment") ? withAnswers(o, c.user) : t.equals("avalancheReport") ? issuedToday(o)
                        : t.equals("challenge") ? withParticipant(o, c.user) : t.equals("facility") ? withTaskFacts(o, c.user)
                        : withCommunityInfo(o, c.user));
            }
        }
        return contentsAnswer(toArray(found));
    }

    /** Users' public profiles (P/contents/user/{ids}, the profile page of another user): their names, texts, images,
     *  regions, statistics and badges, without their e-mail (the user name), password and account settings. */
    private List<JsonNode> publicProfiles(String joinedIds) {
        List<JsonNode> found = new ArrayList<>();
        for (String id : joinedIds.split(",")) {
            JsonNode user = userRecord(id.trim());
            if (user.has("id")) {
                found.add(withStats(publicUser(user).retain("id", "type", "title", "firstName", "lastName", "texts", "images",
                        "regions", "stats", "achievements", "membership", "favoredSports", "outdoorQualifications", "webProfile")));
            }
        }
        return found;
    }

    /** A user's profile with the counts of the objects its lists show (see userObjects). */
    private ObjectNode withStats(ObjectNode user) {
        ObjectNode stats = user.putObject("stats");
        for (String type : new String[] {"tour", "poi", "list", "condition"}) {
            stats.put("published" + Character.toUpperCase(type.charAt(0)) + type.substring(1) + "sCount",
                    userObjects(user.path("id").asText(), type).size());
        }
        return user;
    }

    /** P/user/{id}/content?type=...: the user's public objects of the type, as their profile lists them (the app asks
     *  without a session). */
    private Object userContent(Call c) {
        return idList(userObjects(c.path.get(1), c.query.getOrDefault("type", "")), c);
    }

    /** The published objects of the type the user owns (published, or uploaded with the workflow state published, as
     *  a list saved with the editor's publish switch); the newest first. */
    private List<JsonNode> userObjects(String userId, String type) {
        List<JsonNode> found = new ArrayList<>();
        for (ObjectNode o : mObjects.values()) {
            if (userId.equals(o.path("owner").asText(null)) && o.path("type").asText().equals(type)
                    && (o.path("published").asBoolean(false) || o.path("meta").path("workflow").asText().equals("published"))) {
                found.add(o);
            }
        }
        found.sort((a, b) -> Long.compare(b.path("id").asLong(), a.path("id").asLong()));
        return found;
    }

    /** An avalanche report as it is served: issued now, its history (newest first) one day before another. */
    private static JsonNode issuedToday(JsonNode report) {
        ObjectNode served = report.deepCopy();
        List<JsonNode> reports = new ArrayList<>();
        reports.add(served.path("report"));
        served.path("history").forEach(reports::add);
        for (int day = 0; day < reports.size(); day++) {
            if (reports.get(day).path("valid").isObject()) {
                ((ObjectNode) reports.get(day).path("valid")).put("createdAt", timestamp(Instant.now().minus(java.time.Duration.ofDays(day))));
            }
        }
        return served;
    }

    /** A comment as it is served: with the answers written to it that the user may see. */
    private JsonNode withAnswers(JsonNode comment, String user) {
        ObjectNode answered = comment.deepCopy();
        ArrayNode answers = answered.putArray("answers");
        for (ObjectNode o : mObjects.values()) {
            if (o.path("type").asText().equals("comment") && o.path("for").path("id").asText().equals(comment.path("id").asText())
                    && visibleTo(o, user)) {
                answers.add(o);
            }
        }
        return answered;
    }

    /** A facility as it is served: whether it has open tasks, and the day of its last inspection (the latest date of
     *  its inspections), from the tasks written for it that the user may see. */
    private JsonNode withTaskFacts(JsonNode facility, String user) {
        ObjectNode served = facility.deepCopy();
        boolean open = false;
        String last = null;
        for (ObjectNode o : mObjects.values()) {
            if (o.path("type").asText().equals("task") && o.path("for").path("id").asText().equals(facility.path("id").asText())
                    && visibleTo(o, user)) {
                open |= o.path("isOpen").asBoolean(false);
                String day = o.path("dateOfInspection").asText(null);
                last = day != null && (last == null || day.compareTo(last) > 0) ? day : last;
            }
        }
        served.put("hasOpenTasks", open);
        return last != null ? served.put("dayOfInspection", last) : served;
    }

    /** An object as it is served: with its rating (the mean of its reviews' assessments) and their count, once it has
     *  reviews that the user may see. */
    private JsonNode withCommunityInfo(JsonNode object, String user) {
        double sum = 0;
        int count = 0;
        for (ObjectNode o : mObjects.values()) {
            if (o.path("type").asText().equals("comment") && o.path("for").path("id").asText().equals(object.path("id").asText())
                    && o.path("labels").toString().contains("\"review\"") && o.path("assessment").isNumber() && visibleTo(o, user)) {
                sum += o.path("assessment").asDouble();
                count++;
            }
        }
        if (count == 0) {
            return object;
        }
        ObjectNode rated = object.deepCopy();
        rated.putObject("communityInfo").put("rating", sum / count).put("ratingCount", count);
        return rated;
    }

    /** Related content of an object: the objects of the asked kind (e.g. type=conditions) in the same region. */
    private Object related(Call c, JsonNode object) {
        if (object == null) {
            return null;
        }
        String kind = c.query.getOrDefault("type", "");
        String type = kind.endsWith("s") ? kind.substring(0, kind.length() - 1) : kind;
        List<JsonNode> found = new ArrayList<>();
        if (type.equals("comment") || type.equals("review") || type.equals("question") || type.equals("communityImage")
                || type.equals("task")) {
            // the comments written for the object (or the answers of a comment) that the user may see, reviews and
            // questions by their label, community images: the stored photos of these comments; a facility's tasks
            // and inspections: the tasks written for it; in the order written
            String written = type.equals("task") ? "task" : "comment";
            List<ObjectNode> comments = new ArrayList<>(mObjects.values());
            comments.sort((a, b) -> Long.compare(a.path("id").asLong(), b.path("id").asLong()));
            for (ObjectNode o : comments) {
                if (o.path("type").asText().equals(written) && o.path("for").path("id").asText().equals(object.path("id").asText())
                        && visibleTo(o, c.user)) {
                    if (type.equals("communityImage")) {
                        for (JsonNode image : o.path("images")) {
                            ObjectNode stored = mObjects.get(image.path("id").asText());
                            if (stored != null && visibleTo(stored, c.user)) {
                                found.add(stored);
                            }
                        }
                    } else if (type.equals(written) || o.path("labels").toString().contains("\"" + type + "\"")) {
                        found.add(o);
                    }
                }
            }
            String sortBy = c.query.get("sortBy"); // createdAt or lastModifiedAt: the newest first
            if (sortBy != null) {
                found.sort(java.util.Comparator.comparing((JsonNode o) -> o.path("meta").path("timestamp").path(sortBy).asText()).reversed());
            }
            return idList(found, c);
        }
        for (JsonNode o : objectsOfType(type)) {
            if (o.path("primaryRegion").path("id").asText().equals(object.path("primaryRegion").path("id").asText())
                    && !o.path("id").asText().equals(object.path("id").asText())) {
                found.add(o);
            }
        }
        return idList(found, c);
    }

    private boolean visibleTo(JsonNode o, String user) {
        String owner = o.path("owner").asText(null);
        return owner == null || owner.equals(user) || o.path("published").asBoolean(false);
    }

    private List<JsonNode> byIds(String joinedIds) {
        List<JsonNode> found = new ArrayList<>();
        for (String id : joinedIds.split(",")) {
            ObjectNode o = mObjects.get(id.trim());
            if (o != null) {
                found.add(o);
            }
        }
        return found;
    }

    private List<JsonNode> objectsOfType(String type) {
        List<JsonNode> found = new ArrayList<>();
        for (ObjectNode o : mObjects.values()) {
            if (o.path("type").asText().equals(type) && o.path("owner").isMissingNode()) {
                found.add(o);
            }
        }
        found.sort((a, b) -> a.path("id").asText().compareTo(b.path("id").asText()));
        return found;
    }

    /** Search: type, text, area, regions, categories; the result is an id list, paged by startIndex and count. */
    private Object search(Call c) {
        Set<String> types = splitSet(c.query.get("type"));
        String text = c.query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
        Set<String> regions = splitSet(c.query.get("regions"));
        Set<String> categories = splitSet(c.query.get("categories"));
        List<JsonNode> hits = new ArrayList<>();
        for (JsonNode o : mObjects.values()) {
            if (!o.path("owner").isMissingNode() || o.path("type").asText().equals("region")) {
                continue;
            }
            if (!types.isEmpty() && !types.contains(o.path("type").asText())) {
                continue;
            }
            // The text matches anywhere in the object's serialized JSON, keys and ids included, so
            // a query such as "type" hits every object, where a search service would match indexed
            // fields; the hits are then sorted by title and paged by idList.
            if (!text.isEmpty() && !o.toString().toLowerCase(Locale.ROOT).contains(text)) {
                continue;
            }
            if (!regions.isEmpty() && !regions.contains(o.path("primaryRegion").path("id").asText())) {
                continue;
            }
            if (!categories.isEmpty() && !categories.contains(o.path("category").path("id").asText())) {
                continue;
            }
            hits.add(o);
        }
        hits = filter(hits, c, true);
        hits.sort((a, b) -> a.path("title").asText().compareTo(b.path("title").asText()));
        return idList(hits, c);
    }

    private Object suggest(Call c) {
        Set<String> types = splitSet(c.query.get("type"));
        String text = c.query.getOrDefault("query", "").toLowerCase(Locale.ROOT).trim();
        int count = intParam(c, "count", 10);
        ArrayNode suggestions = NODES.arrayNode();
        // a text that names a point is suggested as that coordinate first
        double[] point = types.isEmpty() || types.contains("coordinate") ? coordinateIn(text) : null;
        if (point != null) {
            ObjectNode s = suggestions.addObject();
            s.put("type", "coordinate");
            s.put("title", String.format(Locale.ROOT, "%.5f, %.5f", point[0], point[1]));
            s.putObject("point").put("lat", point[0]).put("lng", point[1]);
        }
        for (JsonNode o : objectsSortedByTitle()) {
            String type = o.path("type").asText();
            if ((types.isEmpty() || types.contains(type)) && o.path("title").asText().toLowerCase(Locale.ROOT).contains(text)) {
                ObjectNode s = NODES.objectNode();
                s.put("id", o.path("id").asText());
                s.put("type", type);
                s.put("title", o.path("title").asText());
                s.set("point", o.path("point"));
                suggestions.add(s);
                if (suggestions.size() >= count) {
                    break;
                }
            }
        }
        return contentsAnswer(suggestions);
    }

    private static final String DMS =
            "(\\d{1,3}(?:\\.\\d+)?)\\s*°\\s*(?:(\\d{1,2}(?:\\.\\d+)?)\\s*['′]\\s*)?(?:(\\d{1,2}(?:\\.\\d+)?)\\s*[\"″]\\s*)?([nsew])";
    private static final java.util.regex.Pattern DMS_PAIR = java.util.regex.Pattern.compile(DMS + "[\\s,;]*" + DMS);
    private static final java.util.regex.Pattern DECIMAL_PAIR =
            java.util.regex.Pattern.compile("([-+]?\\d{1,2}(?:\\.\\d+)?)\\s*[,;\\s]\\s*([-+]?\\d{1,3}(?:\\.\\d+)?)");

    /**
     * The point (latitude, longitude) that a lower-case text names, in decimal degrees ("47.0785, 12.6930") or in
     * degrees, minutes and seconds with their hemispheres ("47°04'43\"n 12°41'35\"e"); null for other text.
     */
    private static double[] coordinateIn(String text) {
        java.util.regex.Matcher m = DECIMAL_PAIR.matcher(text);
        double[] point = new double[2];
        if (m.matches()) {
            point[0] = Double.parseDouble(m.group(1));
            point[1] = Double.parseDouble(m.group(2));
        } else {
            m = DMS_PAIR.matcher(text);
            if (!m.matches() || (m.group(4).matches("[ns]") == m.group(8).matches("[ns]"))) {
                return null;
            }
            for (int i = 0; i < 2; i++) {
                double degrees = Double.parseDouble(m.group(4 * i + 1))
                        + (m.group(4 * i + 2) == null ? 0 : Double.parseDouble(m.group(4 * i + 2)) / 60)
                        + (m.group(4 * i + 3) == null ? 0 : Double.parseDouble(m.group(4 * i + 3)) / 3600);
                String hemisphere = m.group(4 * i + 4);
                point["ns".contains(hemisphere) ? 0 : 1] = "sw".contains(hemisphere) ? -degrees : degrees;
            }
        }
        return Math.abs(point[0]) <= 90 && Math.abs(point[1]) <= 180 ? point : null;
    }

    private List<JsonNode> objectsSortedByTitle() {
        List<JsonNode> all = new ArrayList<>();
        for (ObjectNode o : mObjects.values()) {
            if (o.path("owner").isMissingNode()) {
                all.add(o);
            }
        }
        all.sort((a, b) -> a.path("title").asText().compareTo(b.path("title").asText()));
        return all;
    }

    /** Keeps the objects inside the bbox=w,s,e,n parameter (all when there is none). */
    private List<JsonNode> filter(List<JsonNode> objects, Call c, boolean byArea) {
        String bbox = byArea ? c.query.get("bbox") : null;
        if (bbox == null || bbox.isEmpty()) {
            return objects;
        }
        double[] box = Arrays.stream(bbox.split(",")).mapToDouble(Double::parseDouble).toArray();
        List<JsonNode> inside = new ArrayList<>();
        for (JsonNode o : objects) {
            double[] p = point(o.path("point"));
            if (p != null && p[0] >= box[0] && p[0] <= box[2] && p[1] >= box[1] && p[1] <= box[3]) {
                inside.add(o);
            }
        }
        return inside;
    }

    /** A point as {lng, lat}, from {"lat","lng"} / {"latitude","longitude"} objects or a "lng,lat" string. */
    private static double[] point(JsonNode node) {
        if (node.isTextual()) {
            String[] parts = node.asText().split(",");
            return parts.length >= 2 ? new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        }
        JsonNode lat = node.has("lat") ? node.get("lat") : node.get("latitude");
        JsonNode lng = node.has("lng") ? node.get("lng") : node.has("lon") ? node.get("lon") : node.get("longitude");
        return lat == null || lng == null ? null : new double[]{lng.asDouble(), lat.asDouble()};
    }

    /**
     * N/platform/data/tags|resolvableViews?category=: what the editor offers for a category, kept per category in
     * platformData.byCategory (its tags by the names of platformData.tags' groups); nothing for a category without.
     */
    private ArrayNode ofCategory(String what, String category) {
        ArrayNode answer = NODES.arrayNode();
        for (JsonNode entry : mData.path("platformData").path("byCategory").path(category).path(what)) {
            if (!what.equals("tags")) {
                answer.add(entry);
                continue;
            }
            for (JsonNode group : mData.path("platformData").path("tags")) {
                if (group.path("name").asText().equals(entry.asText())) {
                    answer.add(group);
                }
            }
        }
        return answer;
    }

    private ArrayNode categoryTrees(String types) {
        Set<String> wanted = splitSet(types);
        ArrayNode trees = NODES.arrayNode();
        for (JsonNode tree : mData.path("categoryTrees")) {
            if (wanted.isEmpty() || wanted.contains(tree.path("contentType").asText())) {
                trees.add(tree);
            }
        }
        return trees;
    }

    private JsonNode weather(Call c) {
        double[] p;
        if (c.path.size() > 1 && !c.path.get(1).equals("location")) {
            ObjectNode o = mObjects.get(c.path.get(1));
            p = o == null ? null : point(o.path("point"));
        } else {
            p = new double[]{Double.parseDouble(c.query.getOrDefault("lng", "0")), Double.parseDouble(c.query.getOrDefault("lat", "0"))};
        }
        if (p == null) {
            return null;
        }
        // The forecast of the sample data is given for the valley floor; it gets colder by 0.65 °C per 100 m.
        ObjectNode forecast = mData.path("weather").deepCopy();
        // The forecast is one sample moved to today and cooled by the sample grid's height at the
        // point, not one fetched for the place: at 2000 m, drop = 2000 × 0.0065 = 13, so a sample
        // high of 20 °C is served as 7 °C.
        double drop = elevation(p[0], p[1]) * 0.0065;
        java.time.LocalDate date = java.time.LocalDate.now(java.time.ZoneOffset.UTC);
        long today = date.atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli();
        lower(forecast.path("current"), drop);
        int index = 0;
        for (JsonNode day : forecast.path("days")) {
            // the sample's days run from today on: named like the service names them
            String weekday = date.getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, Locale.ENGLISH);
            ((ObjectNode) day).put("date", today).put("title", index == 0 ? "Today" : index == 1 ? "Tomorrow" : weekday)
                    .put("weekday", weekday).put("weekdayShort", weekday.substring(0, 3)).put("isWeekend", date.getDayOfWeek().getValue() > 5);
            date = date.plusDays(1);
            index++;
            lower(day.path("forecast"), drop);
            // the sample's times of day (sunrise and sunset, the periods) count from the day's start
            shift(day.path("forecast").path("astronomy"), today, "sunrise", "sunset");
            for (JsonNode period : day.path("periods")) {
                shift(period, today, "begin", "end");
                lower(period.path("forecast"), drop);
            }
            today += 24L * 3600 * 1000;
        }
        forecast.set("point", location(String.valueOf(p[1]), String.valueOf(p[0])));
        return forecast;
    }

    /** A forecast's temperatures, lowered by drop °C. */
    private static void lower(JsonNode forecast, double drop) {
        for (String field : new String[]{"low", "high", "chill"}) {
            if (forecast.path("temperature").has(field)) {
                ((ObjectNode) forecast.path("temperature")).put(field, Math.round(forecast.path("temperature").path(field).asDouble() - drop));
            }
        }
    }

    private static void shift(JsonNode node, long by, String... fields) {
        for (String field : fields) {
            if (node.has(field)) {
                ((ObjectNode) node).put(field, node.path(field).asLong() + by);
            }
        }
    }

    /** The reach of an object: its title and the counts per aspect name, from the data's "reach" and the aspects traced since. */
    private JsonNode reach(String id) {
        ObjectNode o = id == null ? null : mObjects.get(id);
        if (o == null) {
            return null;
        }
        ObjectNode report = NODES.objectNode();
        report.put("id", id);
        report.put("title", o.path("title").asText());
        ObjectNode aspects = report.putObject("aspects");
        aspects.setAll(o.path("reach").isObject() ? (ObjectNode) o.path("reach") : NODES.objectNode());
        mReach.getOrDefault(id, Collections.emptyMap()).forEach((name, count) -> aspects.put(name, aspects.path(name).asLong(0) + count));
        return report;
    }

    /** P/tracing/aspect: a list of {id, name, count} aspects, counted per object for its reach report. */
    private Object trace(JsonNode aspects) {
        if (aspects != null) {
            for (JsonNode a : aspects.isArray() ? aspects : NODES.arrayNode().add(aspects)) {
                mReach.computeIfAbsent(a.path("id").asText(), k -> new ConcurrentHashMap<>())
                        .merge(a.path("name").asText("view"), a.path("count").asLong(1), Long::sum);
            }
        }
        return emptyAnswer();
    }

    /** A coordinate in the forms the app offers (decimal degrees, degrees-minutes-seconds). */
    private static ArrayNode coordinateForms(double lat, double lng) {
        ArrayNode forms = NODES.arrayNode();
        forms.addObject().put("type", "dd").put("title", "Decimal degrees")
                .put("value", String.format(Locale.ROOT, "%.5f, %.5f", lat, lng));
        forms.addObject().put("type", "dms").put("title", "Degrees, minutes, seconds")
                .put("value", dms(lat, "N", "S") + ", " + dms(lng, "E", "W"));
        return forms;
    }

    private static String dms(double v, String positive, String negative) {
        long seconds = Math.round(Math.abs(v) * 3600);
        return String.format(Locale.ROOT, "%d°%02d'%02d\" %s", seconds / 3600, seconds / 60 % 60, seconds % 60, v < 0 ? negative : positive);
    }

    // ---------------------------------------------------------------------------------------------
    // Routing and elevation

    private static List<double[]> waypoints(Call c) {
        List<double[]> points = new ArrayList<>();
        String locations = c.query.get("locations");
        if (locations != null) {
            for (String pair : locations.split("\\|")) {
                String[] latLng = pair.split(",");
                points.add(new double[]{Double.parseDouble(latLng[1]), Double.parseDouble(latLng[0])});
            }
        }
        for (int i = 0; c.query.containsKey("lat" + i) || (i == 0 && c.query.containsKey("lat")); i++) {
            String suffix = c.query.containsKey("lat" + i) ? String.valueOf(i) : "";
            points.add(new double[]{Double.parseDouble(c.query.get("lng" + suffix)), Double.parseDouble(c.query.get("lat" + suffix))});
            if (suffix.isEmpty()) {
                break;
            }
        }
        return points;
    }

    /**
     * A line through the given points, densified every ~50 m, with each coordinate's elevation, and its statistics
     * (meta, as the app keeps a routed segment's): length, ascent and descent in m, the duration in minutes at the
     * asked speed (km/h).
     */
    private JsonNode route(List<double[]> points, String sources, String speed) {
        ObjectNode route = (ObjectNode) line(points, sources, true);
        withMeta(route, speed);
        return route;
    }

    /** Puts a route's meta (see route) on it, from its one feature: the line's length and elevations; returns the meta. */
    private static ObjectNode withMeta(ObjectNode route, String speed) {
        JsonNode feature = route.path("features").get(0), coordinates = feature.path("geometry").path("coordinates");
        double ascent = 0, descent = 0, length = feature.path("properties").path("length").asDouble();
        for (int i = 1; feature.path("geometry").path("type").asText().equals("LineString") && i < coordinates.size(); i++) {
            double rise = coordinates.get(i).path(2).asDouble() - coordinates.get(i - 1).path(2).asDouble();
            ascent += Math.max(rise, 0);
            descent += Math.max(-rise, 0);
        }
        ObjectNode meta = route.putObject("meta").put("length", length).put("ascent", ascent).put("descent", descent);
        if (speed != null && Double.parseDouble(speed) > 0) {
            meta.put("duration", length / (Double.parseDouble(speed) / 3.6) / 60);
        }
        return meta;
    }

    private JsonNode line(List<double[]> points, String sources, boolean densify) {
        ArrayNode coordinates = NODES.arrayNode();
        double length = 0;
        for (int i = 0; i < points.size(); i++) {
            double[] from = points.get(i);
            if (i > 0) {
                double[] prev = points.get(i - 1);
                double d = distance(prev, from);
                length += d;
                // Between waypoints the line is straight, not along any trail network as a router
                // would take it, and is cut into d / 50 equal steps: a 230 m leg gives 4 steps of
                // 57.5 m, and a 40 m leg gives one, with no added point. Each point takes its
                // height from the sample grid.
                int steps = densify ? Math.max(1, (int) (d / 50)) : 1;
                for (int s = 1; s < steps; s++) {
                    double f = (double) s / steps;
                    coordinates.add(coordinate(prev[0] + (from[0] - prev[0]) * f, prev[1] + (from[1] - prev[1]) * f));
                }
            }
            coordinates.add(coordinate(from[0], from[1]));
        }
        ObjectNode geometry = NODES.objectNode();
        geometry.put("type", points.size() == 1 ? "Point" : "LineString");
        geometry.set("coordinates", points.size() == 1 ? coordinates.get(0) : coordinates);
        ObjectNode feature = NODES.objectNode();
        feature.put("type", "Feature");
        feature.set("geometry", geometry);
        ObjectNode properties = feature.putObject("properties");
        properties.put("length", Math.round(length));
        if (sources != null) {
            properties.put("sources", sources);
        }
        ObjectNode collection = NODES.objectNode();
        collection.put("type", "FeatureCollection");
        collection.putArray("features").add(feature);
        return collection;
    }

    private ArrayNode coordinate(double lng, double lat) {
        return NODES.arrayNode().add(round(lng)).add(round(lat)).add(Math.round(elevation(lng, lat)));
    }

    private static double round(double v) {
        return Math.round(v * 1e6) / 1e6;
    }

    // ---------------------------------------------------------------------------------------------
    // Skyline tiles: /skyline/{height|label}/{N47E012}, the 1° tile whose south-west corner is named

    private static final java.util.regex.Pattern TILE_NAME = java.util.regex.Pattern.compile("([NS])(\\d{2})([EW])(\\d{3})");

    /**
     * A height tile holds the tile's elevations every 0.05° (rows from south to north, null where the
     * data has no grid); a label tile holds the summits and huts inside the tile. Public like map tiles: no key.
     */
    private Object skylineTile(String kind, String name) {
        java.util.regex.Matcher m = TILE_NAME.matcher(name);
        if (!m.matches()) {
            return null;
        }
        int south = Integer.parseInt(m.group(2)) * (m.group(1).equals("S") ? -1 : 1);
        int west = Integer.parseInt(m.group(4)) * (m.group(3).equals("W") ? -1 : 1);
        ObjectNode tile = NODES.objectNode();
        tile.put("tile", name).put("south", south).put("west", west);
        if (kind.equals("height")) {
            JsonNode grid = mData.path("elevationGrid");
            double step = grid.path("step").asDouble(0.05);
            double gridWest = grid.path("west").asDouble(), gridSouth = grid.path("south").asDouble();
            double gridEast = gridWest + (grid.path("rows").path(0).size() - 1) * step;
            double gridNorth = gridSouth + (grid.path("rows").size() - 1) * step;
            tile.put("step", 0.05);
            ArrayNode rows = tile.putArray("rows");
            // A height tile is always a 21 × 21 grid (0.05° steps, both edges included) taken from
            // the sample grid; outside the grid's bounds the value is null rather than a real
            // height.
            for (int y = 0; y <= 20; y++) {
                ArrayNode row = rows.addArray();
                for (int x = 0; x <= 20; x++) {
                    double lat = south + y * 0.05, lng = west + x * 0.05;
                    boolean covered = lat >= gridSouth && lat <= gridNorth && lng >= gridWest && lng <= gridEast;
                    if (covered) {
                        row.add(Math.round(elevation(lng, lat)));
                    } else {
                        row.addNull();
                    }
                }
            }
            return tile;
        }
        if (!kind.equals("label")) {
            return null;
        }
        ArrayNode labels = tile.putArray("labels");
        List<JsonNode> places = objectsOfType("hut");
        for (JsonNode poi : objectsOfType("poi")) {
            if (poi.path("category").path("title").asText().equals("Summit")) {
                places.add(poi);
            }
        }
        for (JsonNode o : places) {
            double lat = o.path("point").path("lat").asDouble(), lng = o.path("point").path("lng").asDouble();
            if (lat >= south && lat < south + 1 && lng >= west && lng < west + 1) {
                labels.addObject().put("id", o.path("id").asText()).put("title", o.path("title").asText())
                        .put("kind", o.path("type").asText().equals("hut") ? "hut" : "peak")
                        .put("lat", lat).put("lng", lng).put("elevation", Math.round(elevation(lng, lat)));
            }
        }
        return tile;
    }

    // ---------------------------------------------------------------------------------------------
    // Images and reverse geocoding (public like their real hosts: no key)

    /**
     * /img2/{id}/{size}/.{jpg|png}: a generated PNG of an image object (stored, or in an object's images), in the size
     * asked ("80x60", "300x" or "x60" keep 4:3; none: 400x300); null for an unknown id.
     */
    private byte[] image(String id, String size) throws IOException {
        JsonNode o = mObjects.get(id);
        for (Iterator<ObjectNode> all = mObjects.values().iterator(); o == null && all.hasNext(); ) {
            for (JsonNode nested : all.next().path("images")) {
                o = nested.path("id").asText().equals(id) ? nested : o;
            }
        }
        if (o == null || !o.path("type").asText().equals("image")) {
            return null;
        }
        String[] wh = size.replace("w", "").split("x", -1);
        int width = wh.length == 2 && !wh[0].isEmpty() ? Integer.parseInt(wh[0]) : 0;
        int height = wh.length == 2 && !wh[1].isEmpty() ? Integer.parseInt(wh[1]) : 0;
        width = width > 0 ? width : height > 0 ? height * 4 / 3 : 400;
        height = height > 0 ? height : width * 3 / 4;
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Any image id yields a generated gradient rather than the uploaded photo an image
                // host would serve: red grows from left to right, green from top to bottom, and
                // blue is the low byte of the id's hash, so one id always gives the same colours.
                image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | (id.hashCode() & 0xff));
            }
        }
        return png(image);
    }

    /**
     * /staticmap/{id}/{size}/.{jpg|png}: the static map of an object (its detail page's map teaser), a generated PNG in
     * the size asked (16:9 within it; none: 640x360): a plain ground with the object's line (from its geometry or path)
     * or its point, fitted with a margin; null for an unknown id or an object without either.
     */
    private byte[] staticMap(String id, String size) throws IOException {
        ObjectNode o = mObjects.get(id);
        List<double[]> points = new ArrayList<>();
        if (o != null) {
            collectCoordinates(o.path("geometry"), points);
            if (points.isEmpty()) {
                collectCoordinates(o.path("path"), points);
            }
            double[] point = point(o.path("point"));
            if (points.isEmpty() && point != null) {
                points.add(point);
            }
        }
        if (points.isEmpty()) {
            return null;
        }
        String[] wh = size.replace("w", "").split("x", -1);
        int width = wh.length == 2 && !wh[0].isEmpty() ? Integer.parseInt(wh[0]) : 0;
        int height = wh.length == 2 && !wh[1].isEmpty() ? Integer.parseInt(wh[1]) : 0;
        width = width > 0 ? width : height > 0 ? height * 16 / 9 : 640;
        // The height is always width × 9 / 16, so an asked "300x300" becomes 300x168 and "x90"
        // becomes 160x90; a static-map service would draw terrain and labels, while this draws
        // only a flat ground with the line or a dot.
        height = width * 9 / 16;
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double shrink = Math.cos(Math.toRadians(points.get(0)[1])); // a degree of longitude is shorter than one of latitude
        for (double[] p : points) {
            minX = Math.min(minX, p[0] * shrink); maxX = Math.max(maxX, p[0] * shrink);
            minY = Math.min(minY, p[1]); maxY = Math.max(maxY, p[1]);
        }
        double scale = Math.min(width * 0.8 / Math.max(maxX - minX, 1e-9), height * 0.8 / Math.max(maxY - minY, 1e-9));
        double centreX = (minX + maxX) / 2, centreY = (minY + maxY) / 2;
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new java.awt.Color(0xE4ECDC));
        g.fillRect(0, 0, width, height);
        int[] xs = new int[points.size()], ys = new int[points.size()];
        for (int i = 0; i < points.size(); i++) {
            xs[i] = (int) Math.round(width / 2.0 + (points.get(i)[0] * shrink - centreX) * scale);
            ys[i] = (int) Math.round(height / 2.0 - (points.get(i)[1] - centreY) * scale);
        }
        int stroke = Math.max(2, width / 120);
        g.setStroke(new java.awt.BasicStroke(stroke, java.awt.BasicStroke.CAP_ROUND, java.awt.BasicStroke.JOIN_ROUND));
        g.setColor(new java.awt.Color(0xC0392B));
        if (points.size() > 1) {
            g.drawPolyline(xs, ys, points.size());
        } else {
            g.fillOval(xs[0] - 3 * stroke, ys[0] - 3 * stroke, 6 * stroke, 6 * stroke);
        }
        g.dispose();
        return png(image);
    }

    /**
     * /weather/icons/{code}{size}[@{density}].png: a forecast's weather icon as WeatherDisplay asks for it (the base URL
     * is the forecast's iconBaseUrl, its "/" sent encoded), a generated PNG of the size in its name: a disc in the
     * colour of the code's kind (thunder, snow, rain, cloudy, clear night, sun); null for another name.
     */
    private static byte[] weatherIcon(String name) throws IOException {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("((?:Sun|Cloud)[A-Za-z]*?)(\\d+)(@\\w+)?\\.png").matcher(name);
        if (!m.matches()) {
            return null;
        }
        String[] kinds = {"Thunder", "Snow", "Rain", "Cloudy", "Night", "Sun"}; // every code names one of them
        int[] colours = {0x8E44AD, 0x4FB3E8, 0x1F5FBF, 0x8C97A3, 0x1B2A5C, 0xF5B700};
        int kind = 0;
        // Each kind is only a flat disc of one colour, not the pictured symbol of a weather icon
        // set; kinds are tried in array order, so a name containing both Rain and Sun, such as
        // SunRain40.png, is drawn as rain.
        while (!m.group(1).contains(kinds[kind])) {
            kind++;
        }
        int size = Integer.parseInt(m.group(2));
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new java.awt.Color(colours[kind]));
        g.fillOval(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
        g.dispose();
        return png(image);
    }

    /**
     * /api/v2/platform/iconfont?name=...&color=...&density=...: an icon of the icon font as a generated PNG, a plain
     * placeholder of its own for each name: a 5x5 symmetric pattern of squares from the name's hash, in the colour
     * asked (hex, dark grey if none), 24 dp at the density (mdpi if none or unknown).
     */
    private static byte[] iconFontIcon(String name, String color, String density) throws IOException {
        // Each name gets a pattern from its String hash, not the font's glyph: bits 0 to 14 fill a
        // 5-row, 3-column half that is mirrored, e.g. bit 4 lights row 1, column 1 and its mirror
        // column 3. A cell is 4 px × the density scale and the image is 6 cells, so 24 px at mdpi
        // and 72 px at xxhdpi.
        double scale = Map.of("ldpi", 0.75, "hdpi", 1.5, "xhdpi", 2.0, "xxhdpi", 3.0, "xxxhdpi", 4.0).getOrDefault(String.valueOf(density), 1.0);
        int cell = (int) Math.round(4 * scale), size = 6 * cell;
        int rgb = color != null && color.matches("[0-9a-fA-F]{6}") ? Integer.parseInt(color, 16) : 0x444444;
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(rgb));
        int bits = name.hashCode();
        for (int row = 0; row < 5; row++) {
            for (int column = 0; column < 3; column++) {
                if ((bits >> (row * 3 + column) & 1) != 0) {
                    for (int x : new int[] {column, 4 - column}) { // mirrored about the middle column
                        g.fillRect(cell / 2 + x * cell, cell / 2 + row * cell, cell, cell);
                    }
                }
            }
        }
        g.dispose();
        return png(image);
    }

    /**
     * /audio/{name}: an audio guide's file that an image's audioInfo names (stored, or in an object's images), as a
     * generated MP3 of one second of silence (42 MPEG-1 Layer III frames, 32 kbit/s, 48 kHz, mono, no audio data); null
     * for a file no image names.
     */
    private byte[] audio(String name) {
        String file = "/audio/" + name;
        boolean named = false;
        for (ObjectNode o : mObjects.values()) {
            named |= o.path("audioInfo").path("audioFile").asText().endsWith(file);
            for (JsonNode image : o.path("images")) {
                named |= image.path("audioInfo").path("audioFile").asText().endsWith(file);
            }
        }
        if (!named) {
            return null;
        }
        // The file holds no recording, unlike the guide's real audio: each 96-byte frame is a
        // 4-byte header followed by zeros. The 96 bytes follow from 144 × 32000 / 48000, and 42
        // frames of 1152 samples at 48 kHz last about 1.008 s.
        byte[] mp3 = new byte[42 * 96];
        for (int frame = 0; frame < mp3.length; frame += 96) {
            System.arraycopy(new byte[] {(byte) 0xFF, (byte) 0xFB, (byte) 0x14, (byte) 0xC0}, 0, mp3, frame, 4);
        }
        return mp3;
    }

    /** The image as PNG bytes. */
    private static byte[] png(java.awt.image.BufferedImage image) throws IOException {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * Adds the positions ([lng, lat, ...]) of every GeoJSON "coordinates" in the node (a geometry, or the SDK's path with
     * its features) to the list; other number arrays (a recorded track's times) are left out.
     */
    private static void collectCoordinates(JsonNode node, List<double[]> points) {
        for (Iterator<Map.Entry<String, JsonNode>> fields = node.fields(); fields.hasNext(); ) {
            Map.Entry<String, JsonNode> field = fields.next();
            if (field.getKey().equals("coordinates")) {
                collectPositions(field.getValue(), points);
            } else {
                collectCoordinates(field.getValue(), points);
            }
        }
        if (node.isArray()) {
            for (JsonNode child : node) {
                collectCoordinates(child, points);
            }
        }
    }

    private static void collectPositions(JsonNode coordinates, List<double[]> points) {
        if (coordinates.size() >= 2 && coordinates.get(0).isNumber() && coordinates.get(1).isNumber()) {
            points.add(new double[]{coordinates.get(0).asDouble(), coordinates.get(1).asDouble()});
        } else {
            for (JsonNode child : coordinates) {
                collectPositions(child, points);
            }
        }
    }

    /** /reverse?lat=&lon=: the nearest object with a point, with the address of its region, in the geocoder's shape. */
    private Object reverseGeocode(Call c) {
        // Instead of looking up an address at the point, as a geocoder does, this picks the sample
        // object nearest by great-circle distance (regions left out, the first in title order on a
        // tie) and borrows its primary region's address; the answered lat and lon are the
        // object's, not the asked point, and a missing lat or lon counts as 0.
        double[] at = {Double.parseDouble(c.query.getOrDefault("lon", "0")), Double.parseDouble(c.query.getOrDefault("lat", "0"))};
        JsonNode nearest = null;
        for (JsonNode o : objectsSortedByTitle()) {
            double[] p = point(o.path("point"));
            if (p != null && !o.path("type").asText().equals("region")
                    && (nearest == null || distance(at, p) < distance(at, point(nearest.path("point"))))) {
                nearest = o;
            }
        }
        if (nearest == null) {
            return NODES.objectNode().put("error", "Unable to geocode");
        }
        JsonNode region = mObjects.get(nearest.path("primaryRegion").path("id").asText());
        ObjectNode address = region == null ? NODES.objectNode() : region.path("address").deepCopy();
        List<String> name = new ArrayList<>(Collections.singletonList(nearest.path("title").asText()));
        for (String part : new String[]{"village", "town", "county", "state", "country"}) {
            if (address.has(part)) {
                name.add(address.path(part).asText());
            }
        }
        ObjectNode place = NODES.objectNode();
        place.put("lat", String.valueOf(nearest.path("point").path("lat").asDouble()));
        place.put("lon", String.valueOf(nearest.path("point").path("lng").asDouble()));
        place.put("display_name", String.join(", ", name));
        place.set("address", address);
        return place;
    }

    /** Elevation from the sample grid (data "elevationGrid": west, south, step, rows of metres), bilinear. */
    private double elevation(double lng, double lat) {
        JsonNode grid = mData.path("elevationGrid");
        double step = grid.path("step").asDouble(0.05);
        JsonNode rows = grid.path("rows");
        if (rows.size() == 0) {
            return 0;
        }
        // Points outside the sample grid are clamped to its edge, so a distant place gets the
        // height of the nearest edge cell rather than its own; the 1.001 keeps ix + 1 and iy + 1
        // inside the rows. With step 0.05 and west 12.0, lng 12.12 gives x = 2.4, blending columns
        // 2 and 3 by 0.6 and 0.4.
        double x = Math.max(0, Math.min(rows.get(0).size() - 1.001, (lng - grid.path("west").asDouble()) / step));
        double y = Math.max(0, Math.min(rows.size() - 1.001, (lat - grid.path("south").asDouble()) / step));
        int ix = (int) x, iy = (int) y;
        double fx = x - ix, fy = y - iy;
        double a = rows.get(iy).get(ix).asDouble(), b = rows.get(iy).get(ix + 1).asDouble();
        double c = rows.get(iy + 1).get(ix).asDouble(), d = rows.get(iy + 1).get(ix + 1).asDouble();
        return (a * (1 - fx) + b * fx) * (1 - fy) + (c * (1 - fx) + d * fx) * fy;
    }

    private static double distance(double[] a, double[] b) {
        double r = 6371000, dLat = Math.toRadians(b[1] - a[1]), dLng = Math.toRadians(b[0] - a[0]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a[1])) * Math.cos(Math.toRadians(b[1])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    private static List<JsonNode> coordinatesOf(JsonNode node) {
        List<JsonNode> found = new ArrayList<>();
        if (node.has("coordinates") && node.get("coordinates").isArray()) {
            JsonNode coordinates = node.get("coordinates");
            if (coordinates.size() > 0 && coordinates.get(0).isNumber()) {
                found.add(coordinates);
            } else {
                coordinates.forEach(found::add);
            }
        }
        for (Iterator<JsonNode> it = node.elements(); it.hasNext(); ) {
            JsonNode child = it.next();
            if (child.isContainerNode()) {
                found.addAll(coordinatesOf(child));
            }
        }
        return found;
    }

    // ---------------------------------------------------------------------------------------------
    // Community: login, sessions, the user's own content, buddy beacon

    private Object community(Call c) {
        String action = c.path.get(c.path.size() - 1);
        if (c.path.size() >= 2 && c.path.get(1).equals("user") && action.equals("suggest")) {
            if (c.user == null) {
                return NOT_LOGGED_IN;
            }
            String text = c.query.getOrDefault("query", "").toLowerCase(Locale.ROOT);
            ArrayNode users = NODES.arrayNode();
            for (JsonNode u : mData.path("users")) {
                if (!u.path("id").asText().equals(c.user) && u.path("displayName").asText().toLowerCase(Locale.ROOT).contains(text)) {
                    users.add(publicUser(u));
                }
            }
            return contentsAnswer(users);
        }
        switch (action) {
            case "login": {
                String username = c.body == null ? null : c.body.path("username").asText(null);
                String password = c.body == null ? null : c.body.path("password").asText(null);
                // A refused login is an answer with the reason (LoginResult tells it from being offline)
                for (JsonNode u : mData.path("users")) {
                    if (!u.path("username").asText().equalsIgnoreCase(String.valueOf(username))) {
                        continue;
                    }
                    if (!u.path("password").asText().equals(password)) {
                        return error("wrongPassword", "wrong password");
                    }
                    String token = UUID.randomUUID().toString();
                    mSessions.put(token, u.path("id").asText());
                    return authenticateResponse(u.path("id").asText(), token);
                }
                return error("wrongUsername", "no such user");
            }
            case "logout": {
                String token = c.body == null ? null : c.body.path("token").asText(null);
                if (token != null) {
                    mSessions.remove(token);
                }
                return emptyAnswer();
            }
            case "resendactivationemail":
                return emptyAnswer();
            default:
                return null;
        }
    }

    private JsonNode authenticateResponse(String userId, String token) {
        JsonNode user = userRecord(userId);
        ObjectNode answer = NODES.objectNode();
        ObjectNode data = answer.putObject("data");
        data.put("token", token);
        data.put("tokenExpiresAt", timestamp(Instant.now().plusSeconds(30L * 24 * 3600)));
        data.put("userId", userId);
        data.put("accountId", user.path("accountId").asText(userId));
        data.put("logonOrgId", user.path("logonOrgId").asText("org-" + userId));
        data.put("user", user.path("username").asText());
        answer.putArray("errors");
        return answer;
    }

    /** A time as the SDK writes and reads it (TimestampUtils): ISO 8601 in UTC, to the millisecond at most. */
    private static String timestamp(Instant instant) {
        return instant.truncatedTo(java.time.temporal.ChronoUnit.MILLIS).toString();
    }

    private JsonNode userRecord(String userId) {
        for (JsonNode u : mData.path("users")) {
            if (u.path("id").asText().equals(userId)) {
                return u;
            }
        }
        return NODES.objectNode();
    }

    /** The app uploads an empty array as [null] (the API's upload format, SyncUtils): it is stored as the empty array. */
    private static JsonNode emptiedArrays(JsonNode node) {
        if (node.isArray() && node.size() == 1 && node.get(0).isNull()) {
            ((ArrayNode) node).removeAll();
        }
        for (JsonNode child : node) {
            emptiedArrays(child);
        }
        return node;
    }

    private static ObjectNode publicUser(JsonNode u) {
        ObjectNode user = u.deepCopy();
        user.remove("password");
        user.put("type", "user");
        user.put("title", u.path("displayName").asText());
        return user;
    }

    private String tokenOf(String userId) {
        for (Map.Entry<String, String> e : mSessions.entrySet()) {
            if (e.getValue().equals(userId)) {
                return e.getKey();
            }
        }
        return null;
    }

    private String userOf(String authorization) {
        if (authorization == null) {
            return null;
        }
        for (String part : authorization.split(",")) {
            String value = part.trim();
            int space = value.lastIndexOf(' ');
            String token = space >= 0 ? value.substring(space + 1) : value;
            String user = mSessions.get(token);
            if (user != null) {
                return user;
            }
        }
        return null;
    }

    /** P/sync/user/{profile|slice|content} and P/sync/ooi/content/{ids}. */
    private Object sync(Call c) {
        if (c.path.size() >= 3 && c.path.get(1).equals("ooi")) {
            ArrayNode stamps = NODES.arrayNode();
            for (JsonNode o : byIds(c.path.get(c.path.size() - 1))) {
                stamps.add(idObject(o));
            }
            return contentsAnswer(stamps);
        }
        if (c.user == null) {
            return NOT_LOGGED_IN;
        }
        String what = c.path.size() > 2 ? c.path.get(2) : "";
        switch (what) {
            case "profile":
                return contentsAnswer(single(withStats(publicUser(userRecord(c.user)))));
            case "slice":
                return idList(Collections.singletonList(publicUser(userRecord(c.user))), c);
            case "content": {
                String type = c.query.get("type");
                if ("starred".equals(type)) {
                    return idList(byIds(String.join(",", mStars.getOrDefault(c.user, Collections.emptySet()))), c);
                }
                List<JsonNode> own = new ArrayList<>();
                for (ObjectNode o : mObjects.values()) {
                    if (c.user.equals(o.path("owner").asText(null)) && (type == null || type.equals(o.path("type").asText()))) {
                        own.add(o);
                    } else if ("challenge".equals(type) && o.path("type").asText().equals(type) && participants(o.path("id").asText()).containsKey(c.user)) {
                        own.add(o); // the challenges the user signed up for
                    }
                }
                own.sort((a, b) -> a.path("id").asText().compareTo(b.path("id").asText()));
                return idList(own, c);
            }
            default:
                return null;
        }
    }

    /** POST|DELETE P/list/{id}/star: the user follows a list, or no longer; answers the lists the user follows. */
    private Object star(Call c, String id) {
        if (c.user == null) {
            return NOT_LOGGED_IN;
        }
        if (!mObjects.containsKey(id)) {
            return new Status(404, "no list " + id);
        }
        Set<String> stars = mStars.computeIfAbsent(c.user, k -> ConcurrentHashMap.newKeySet());
        if (c.method.equals("DELETE")) {
            stars.remove(id);
        } else {
            stars.add(id);
        }
        return idList(byIds(String.join(",", stars)), c);
    }

    private Object userProfile(Call c) {
        if (c.user == null) {
            return NOT_LOGGED_IN;
        }
        if (c.path.size() >= 2 && c.path.get(1).equals("profile")) {
            if (c.path.size() >= 3 && c.path.get(2).equals("offlinemap")) {
                return ownContent(c, "offlinemap", c.path.size() > 3 ? c.path.get(3) : null);
            }
            if (c.path.size() == 3 && c.path.get(2).equals("viewrangerIncentiveBanner")) {
                // The user's banner of the stored data ("incentiveBanners" by user id); none: an answer without one
                JsonNode banner = mData.path("incentiveBanners").path(c.user);
                return banner.isObject() ? syncAnswer(banner) : emptyAnswer();
            }
            if (c.method.equals("PUT") && c.body != null) {
                for (JsonNode u : mData.path("users")) {
                    if (u.path("id").asText().equals(c.user)) {
                        ((ObjectNode) u).setAll((ObjectNode) c.body);
                        ((ObjectNode) u).put("id", c.user);
                    }
                }
            }
            return syncAnswer(publicUser(userRecord(c.user)));
        }
        if (c.path.size() >= 2 && c.path.get(1).equals("recommendation")) {
            return NODES.arrayNode().add(idList(objectsOfType(c.query.getOrDefault("type", "challenge")), c));
        }
        return null;
    }

    /** POST P/{type}, PUT|DELETE P/{type}/{id}, GET P/{type}/{id}: the logged-in user's own objects. */
    private Object ownContent(Call c) {
        if (c.path.isEmpty()) {
            return null;
        }
        if (c.path.size() == 2 && c.path.get(1).equals("gpxToTrack") && c.user != null) {
            return gpxToTrack(c);
        }
        if (c.path.size() == 4 && c.path.get(2).equals("export") && c.path.get(3).equals("gpx")) {
            return exportGpx(c, mObjects.get(c.path.get(1)));
        }
        if (c.path.size() == 3 && c.path.get(1).equals("media") && c.path.get(2).equals("images") && c.user != null) {
            return mediaImages(c, mObjects.get(c.path.get(0)));
        }
        return ownContent(c, c.path.get(0), c.path.size() > 1 ? c.path.get(1) : null);
    }

    /**
     * POST P/{id}/media/images: the uploaded images (their data base64 in "data") as images of the user's object: each
     * is stored as an image (served by /img2) and added to the object's images; the answer holds the last one.
     */
    private Object mediaImages(Call c, ObjectNode parent) {
        if (parent == null || !c.user.equals(parent.path("owner").asText(null))) {
            return new Status(404, "no object " + c.path.get(0) + " of this user");
        }
        ObjectNode saved = null;
        for (JsonNode item : c.body.isArray() ? c.body : NODES.arrayNode().add(c.body)) {
            saved = ((ObjectNode) item).deepCopy();
            saved.remove(Arrays.asList("data", "mimeType"));
            saved.put("id", String.valueOf(mNextId.incrementAndGet())).put("type", "image").put("owner", c.user);
            mObjects.put(saved.get("id").asText(), saved);
            (parent.get("images") instanceof ArrayNode ? (ArrayNode) parent.get("images") : parent.putArray("images")).add(saved);
        }
        return saved == null ? new Status(400, "no image") : syncAnswer(saved);
    }

    private Object ownContent(Call c, String type, String id) {
        return ownContent(c, type, id, c.body);
    }

    private Object ownContent(Call c, String type, String id, JsonNode body) {
        if (c.user == null) {
            return NOT_LOGGED_IN;
        }
        switch (c.method) {
            case "POST":
            case "PUT": {
                List<JsonNode> items = new ArrayList<>();
                if (body != null && body.isArray()) {
                    body.forEach(items::add);
                } else if (body != null) {
                    items.add(body);
                }
                ObjectNode saved = null;
                for (JsonNode item : items) {
                    String objectId = id != null ? id : item.path("id").asText("");
                    ObjectNode existing = mObjects.get(objectId);
                    if (existing != null && !c.user.equals(existing.path("owner").asText(null))) {
                        return new Status(403, "not the owner of " + objectId);
                    }
                    if (existing == null || objectId.isEmpty() || !objectId.matches("\\d+")) {
                        objectId = String.valueOf(mNextId.incrementAndGet());
                    }
                    saved = ((ObjectNode) item).deepCopy();
                    saved.put("id", objectId);
                    saved.put("type", type);
                    saved.put("owner", c.user);
                    JsonNode builtIn = mData.path("builtInLists").path(item.path("title").asText());
                    if (type.equals("list") && builtIn.isTextual()) {
                        saved.put("title", builtIn.asText()); // a built-in list, sent under its key (default ...), gets its title
                        saved.put("name", item.path("meta").path("externalInfo").path("id").asText(null)); // and the app's id of it as its name
                    } else if (existing != null && existing.has("name")) {
                        saved.set("name", existing.get("name")); // which an update keeps
                    }
                    if (existing != null && !saved.hasNonNull("path") && existing.hasNonNull("path")) {
                        saved.set("path", existing.get("path")); // an update sends an unchanged path as none: the stored one stays
                    }
                    if (saved.path("path").isObject()) {
                        ((ObjectNode) saved.get("path")).remove("isModified"); // the upload's flag of a changed path, not stored with it
                    }
                    ObjectNode meta = saved.withObject("/meta"); // the sent meta (author, createdAt ...) kept
                    meta.withObject("/timestamp").put("lastModifiedAt", timestamp(Instant.now()));
                    if (type.equals("comment")) {
                        // a comment (review, question, answer) shows who wrote it and when
                        meta.putObject("author").put("id", c.user).put("name", userRecord(c.user).path("displayName").asText());
                        ((ObjectNode) meta.get("timestamp")).put("createdAt", existing != null
                                ? existing.path("meta").path("timestamp").path("createdAt").asText()
                                : Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString());
                    }
                    mObjects.put(objectId, saved);
                }
                return type.equals("offlinemap") ? emptyAnswer() : syncAnswer(saved);
            }
            case "DELETE": {
                for (String objectId : String.valueOf(id).split(",")) {
                    ObjectNode existing = mObjects.get(objectId);
                    if (existing == null || !c.user.equals(existing.path("owner").asText(null))) {
                        return new Status(404, "no object " + objectId + " of this user");
                    }
                    mObjects.remove(objectId);
                }
                return emptyAnswer();
            }
            default: {
                List<JsonNode> found = new ArrayList<>();
                for (JsonNode o : byIds(String.valueOf(id))) {
                    if (c.user.equals(o.path("owner").asText(null))) {
                        found.add(o);
                    }
                }
                return contentsAnswer(toArray(found));
            }
        }
    }

    /**
     * P/tour/gpxToTrack: the uploaded GPX (base64 in gpxData.data) as a new tour of the user: its
     * name as title, its track points as line (and first point) with their elevations, the length
     * along them, the ascent and descent (as a route's meta) and the time from the first point's
     * to the last's. A file without track points is refused.
     */
    private Object gpxToTrack(Call c) {
        String gpx = new String(java.util.Base64.getMimeDecoder().decode(c.body.path("gpxData").path("data").asText("")),
                StandardCharsets.UTF_8);
        java.util.regex.Matcher name = java.util.regex.Pattern.compile("<name>([^<]*)</name>").matcher(gpx);
        java.util.regex.Matcher points = java.util.regex.Pattern.compile(
                "<trkpt\\s+lat=\"([-0-9.]+)\"\\s+lon=\"([-0-9.]+)\"\\s*/?>\\s*(?:<ele>([-0-9.]+)</ele>)?\\s*(?:<time>([^<]+)</time>)?").matcher(gpx);
        ObjectNode tour = NODES.objectNode();
        tour.put("title", name.find() ? name.group(1).trim() : c.body.path("gpxData").path("filename").asText("GPX"));
        tour.set("category", c.body.path("category"));
        ArrayNode line = tour.putObject("geometry").put("type", "LineString").putArray("coordinates");
        double length = 0, minAltitude = Double.MAX_VALUE, maxAltitude = -Double.MAX_VALUE;
        double[] previous = null;
        String firstTime = null, lastTime = null;
        while (points.find()) {
            double[] at = {Double.parseDouble(points.group(2)), Double.parseDouble(points.group(1))};
            ArrayNode position = line.addArray().add(at[0]).add(at[1]);
            if (points.group(3) != null) {
                double altitude = Double.parseDouble(points.group(3));
                position.add(altitude);
                minAltitude = Math.min(minAltitude, altitude);
                maxAltitude = Math.max(maxAltitude, altitude);
            }
            firstTime = firstTime == null ? points.group(4) : firstTime;
            lastTime = points.group(4) != null ? points.group(4) : lastTime;
            length += previous == null ? 0 : distance(previous, at);
            previous = at;
        }
        if (line.size() == 0) {
            return error("invalid_file", "no track points in the GPX file");
        }
        tour.putObject("point").put("lat", line.get(0).get(1).asDouble()).put("lng", line.get(0).get(0).asDouble());
        tour.put("length", Math.round(length));
        // the SDK's shape of an edited tour: the path (one segment along the track points, its route's meta) and metrics
        ObjectNode path = tour.putObject("path");
        ObjectNode route = path.putArray("segments").addObject().putArray("routes").addObject().put("type", "FeatureCollection");
        ObjectNode feature = route.putArray("features").addObject().put("type", "Feature");
        feature.putObject("properties").put("length", Math.round(length));
        feature.set("geometry", tour.get("geometry").deepCopy());
        ObjectNode meta = withMeta(route, null);
        if (firstTime != null && lastTime != null) {
            meta.put("duration", (Instant.parse(lastTime).toEpochMilli() - Instant.parse(firstTime).toEpochMilli()) / 60000.0);
        }
        ObjectNode summary = path.putObject("meta").put("inputType", "gpx").putObject("summary").setAll(meta);
        ObjectNode metrics = tour.putObject("metrics").put("length", Math.round(length));
        metrics.putObject("duration").put("minimal", meta.path("duration").asDouble());
        ObjectNode elevation = metrics.putObject("elevation").put("ascent", Math.round(meta.path("ascent").asDouble()))
                .put("descent", Math.round(meta.path("descent").asDouble()));
        if (maxAltitude >= minAltitude) {
            summary.put("minAltitude", minAltitude).put("maxAltitude", maxAltitude);
            elevation.put("minAltitude", Math.round(minAltitude)).put("maxAltitude", Math.round(maxAltitude));
        }
        return ownContent(c, "tour", null, tour);
    }

    /**
     * GET P/{tour|track}/{id}/export/gpx: the stored object's line (its geometry, else its path) as a GPX track named
     * after its title, base64 in "data" (as gpxToTrack takes an upload); for a signed-in user who may see the object.
     */
    private Object exportGpx(Call c, ObjectNode o) {
        if (c.user == null) {
            return NOT_LOGGED_IN;
        }
        if (o == null || !visibleTo(o, c.user)) {
            return new Status(404, "no object " + c.path.get(1));
        }
        List<double[]> points = new ArrayList<>();
        collectCoordinates(o.path("geometry"), points);
        if (points.isEmpty()) {
            collectCoordinates(o.path("path"), points);
        }
        String title = o.path("title").asText("").replace("&", "&amp;").replace("<", "&lt;");
        StringBuilder gpx = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<gpx version=\"1.1\" creator=\"stand-in\" "
                + "xmlns=\"http://www.topografix.com/GPX/1/1\">\n<trk><name>").append(title).append("</name><trkseg>\n");
        for (double[] p : points) {
            gpx.append("<trkpt lat=\"").append(p[1]).append("\" lon=\"").append(p[0]).append("\"/>\n");
        }
        gpx.append("</trkseg></trk>\n</gpx>\n");
        return syncAnswer(NODES.objectNode().put("filename", o.path("title").asText("") + ".gpx")
                .put("data", java.util.Base64.getEncoder().encodeToString(gpx.toString().getBytes(StandardCharsets.UTF_8))));
    }

    /** P/buddybeacon/...: positions, followers and share links. */
    private Object buddyBeacon(Call c) {
        if (c.user == null) {
            return NOT_LOGGED_IN;
        }
        String what = c.path.size() > 1 ? c.path.get(1) : "";
        String last = c.path.get(c.path.size() - 1);
        switch (what) {
            case "addlocation":
                if (c.body != null) {
                    for (JsonNode message : c.body.isArray() ? c.body : NODES.arrayNode().add(c.body)) {
                        ObjectNode m = message.deepCopy();
                        m.set("buddy", buddy(c.user));
                        mPositions.computeIfAbsent(c.user, k -> Collections.synchronizedList(new ArrayList<>())).add(m);
                    }
                }
                return emptyAnswer();
            case "lastlocation":
            case "locationhistory": {
                ArrayNode messages = NODES.arrayNode();
                for (String userId : last.split(",")) {
                    if (!followers(userId).contains(c.user) && !userId.equals(c.user)) {
                        continue;
                    }
                    List<ObjectNode> history = mPositions.getOrDefault(userId, Collections.emptyList());
                    if (what.equals("lastlocation") && !history.isEmpty()) {
                        messages.add(history.get(history.size() - 1));
                    } else if (what.equals("locationhistory")) {
                        history.forEach(messages::add);
                    }
                }
                return contentsAnswer(messages);
            }
            case "users":
                return "followingMe".equals(c.path.size() > 2 ? c.path.get(2) : null) ? followingMe(c) : iFollow(c);
            case "sharelink":
                return myShareLink(c);
            default:
                return null;
        }
    }

    private Set<String> followers(String userId) {
        return mFollowers.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet());
    }

    private Object followingMe(Call c) {
        Set<String> mine = followers(c.user);
        List<String> ids = c.path.size() > 3 ? Arrays.asList(c.path.get(3).split(",")) : new ArrayList<>();
        if (c.method.equals("POST")) {
            if (c.body != null) {
                for (JsonNode id : c.body.isArray() ? c.body : NODES.arrayNode().add(c.body)) {
                    ids = new ArrayList<>(ids);
                    ids.add(id.isObject() ? id.path("id").asText() : id.asText());
                }
            }
            mine.addAll(ids);
        } else if (c.method.equals("DELETE")) {
            mine.removeAll(ids);
            return emptyAnswer();
        }
        return contentsAnswer(buddies(mine));
    }

    private Object iFollow(Call c) {
        if (c.method.equals("POST")) {
            String owner = mShareLinks.get(String.valueOf(c.query.get("share")));
            if (owner == null) {
                return new Status(404, "unknown share link");
            }
            followers(owner).add(c.user);
        } else if (c.method.equals("DELETE")) {
            for (String id : c.path.get(c.path.size() - 1).split(",")) {
                followers(id).remove(c.user);
            }
            return emptyAnswer();
        }
        Set<String> followed = new HashSet<>();
        mFollowers.forEach((owner, set) -> {
            if (set.contains(c.user)) {
                followed.add(owner);
            }
        });
        return contentsAnswer(buddies(followed));
    }

    private ArrayNode buddies(Set<String> userIds) {
        ArrayNode buddies = NODES.arrayNode();
        userIds.stream().sorted().forEach(id -> {
            ObjectNode buddy = buddy(id);
            List<ObjectNode> history = mPositions.getOrDefault(id, Collections.emptyList());
            if (!history.isEmpty()) {
                buddy.set("lastMessage", history.get(history.size() - 1));
            }
            buddies.add(buddy);
        });
        return buddies;
    }

    /** A buddy: the public user, with the source (the project's community) the app names under a followed beacon. */
    private ObjectNode buddy(String userId) {
        ObjectNode buddy = publicUser(userRecord(userId));
        buddy.putObject("meta").putObject("source").put("name", mData.path("projectTitle").asText());
        return buddy;
    }

    private Object myShareLink(Call c) {
        String hash = null;
        for (Map.Entry<String, String> e : mShareLinks.entrySet()) {
            if (e.getValue().equals(c.user)) {
                hash = e.getKey();
            }
        }
        if (c.method.equals("DELETE")) {
            if (hash != null) {
                mShareLinks.remove(hash);
            }
            return emptyAnswer();
        }
        if (hash == null && c.method.equals("POST")) {
            hash = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            mShareLinks.put(hash, c.user);
        }
        return hash == null ? contentsAnswer(NODES.arrayNode()) : contentsAnswer(single(shareable(mData.path("shareBase").asText() + "bb/" + hash)));
    }

    private Object shareLink(String id) {
        ObjectNode o = id == null ? null : mObjects.get(id);
        return o == null ? null : contentsAnswer(single(shareable(mData.path("shareBase").asText() + o.path("type").asText() + "/" + id)));
    }

    private static ObjectNode shareable(String url) {
        ObjectNode link = NODES.objectNode();
        link.put("url", url);
        return link;
    }

    /** P/challenge/{id}/{leaderboard|signup|leave}: the participants, ranked by their progress towards the goal. */
    private Object challenge(Call c) {
        ObjectNode challenge = c.path.size() == 3 ? mObjects.get(c.path.get(1)) : null;
        if (challenge == null || !challenge.path("type").asText().equals("challenge")) {
            return null;
        }
        String id = c.path.get(1);
        Map<String, ObjectNode> participants = participants(id);
        String action = c.path.get(2);
        if (action.equals("leaderboard")) {
            List<JsonNode> ranked = ranked(challenge, participants);
            ObjectNode answer = idList(ranked, c);
            int start = intParam(c, "startIndex", 0);
            boolean own = "true".equals(c.query.get("showUsersPosition"));
            ArrayNode data = answer.putArray("data");
            for (int i = 0; i < ranked.size(); i++) {
                boolean onPage = i >= start && i < start + answer.path("contents").size();
                if (onPage || (own && ranked.get(i).path("id").asText().equals(c.user))) {
                    data.add(ranked.get(i));
                }
            }
            return answer;
        }
        if (c.user == null) {
            return NOT_LOGGED_IN;
        }
        if (action.equals("leave") && c.method.equals("DELETE")) {
            return participants.remove(c.user) == null ? new Status(404, "not signed up") : emptyAnswer();
        }
        if (!action.equals("signup") || !c.method.equals("POST")) {
            return null;
        }
        participants.computeIfAbsent(c.user, u -> NODES.objectNode().put("id", u)
                .put("signupDateTime", timestamp(Instant.now())).put("trackCountCompleted", 0));
        return contentsAnswer(single(withParticipant(challenge, c.user)));
    }

    /** The participants of a challenge (its sample participants at first). */
    private Map<String, ObjectNode> participants(String id) {
        return mParticipants.computeIfAbsent(id, k -> {
            Map<String, ObjectNode> seeded = new ConcurrentHashMap<>();
            mData.path("challengeParticipants").path(id).forEach(p -> seeded.put(p.path("id").asText(), p.deepCopy()));
            return seeded;
        });
    }

    /** A challenge as it is served: the number of its participants and, to one of them, their own entry. */
    private JsonNode withParticipant(JsonNode challenge, String user) {
        Map<String, ObjectNode> participants = participants(challenge.path("id").asText());
        ObjectNode served = challenge.deepCopy();
        served.put("participantsCount", participants.size());
        for (JsonNode entry : ranked(challenge, participants)) {
            if (entry.path("id").asText().equals(user)) {
                served.set("challengeParticipant", entry);
            }
        }
        return served;
    }

    /** Leaderboard entries: most tracks first, then the earlier signup; progress against the goal's track count; the
     *  participant's name as the entry's author. */
    private List<JsonNode> ranked(JsonNode challenge, Map<String, ObjectNode> participants) {
        List<ObjectNode> sorted = new ArrayList<>(participants.values());
        sorted.sort((a, b) -> a.path("trackCountCompleted").asInt() != b.path("trackCountCompleted").asInt()
                ? b.path("trackCountCompleted").asInt() - a.path("trackCountCompleted").asInt()
                : a.path("signupDateTime").asText().compareTo(b.path("signupDateTime").asText()));
        int goal = Math.max(1, challenge.path("goal").path("trackCount").asInt(1));
        List<JsonNode> ranked = new ArrayList<>();
        for (ObjectNode p : sorted) {
            int done = p.path("trackCountCompleted").asInt();
            ObjectNode entry = NODES.objectNode().put("id", p.path("id").asText()).put("challengeId", challenge.path("id").asText())
                    .put("leaderboardPosition", ranked.size() + 1).put("signupDateTime", p.path("signupDateTime").asText());
            entry.putObject("meta").putObject("author").put("id", p.path("id").asText())
                    .put("name", userRecord(p.path("id").asText()).path("displayName").asText());
            if (challenge.has("goal")) {
                entry.set("goal", challenge.get("goal"));
            }
            entry.putObject("progress").put("trackCountCompleted", done).put("trackCountRemaining", Math.max(0, goal - done))
                    .put("percentageCompleted", Math.min(100.0, done * 100.0 / goal));
            ranked.add(entry);
        }
        return ranked;
    }

    /** P/purchase/{id}/{subscribe|buy}: no payment reaches the stand-in, so nothing is paid: no subscription, no bought feature. */
    private Object purchase(Call c) {
        if (c.user == null) {
            return NOT_LOGGED_IN;
        }
        if (c.path.size() != 3 || !c.method.equals("POST") || !(c.path.get(2).equals("subscribe") || c.path.get(2).equals("buy"))) {
            return null;
        }
        ObjectNode unpaid = error("PURCHASE_NOT_VALID", "no payment for " + c.path.get(1));
        unpaid.putArray("contents");
        return unpaid;
    }

    // ---------------------------------------------------------------------------------------------
    // Answers

    private static ObjectNode contentsAnswer(JsonNode items) {
        ObjectNode answer = NODES.objectNode();
        answer.set("contents", items == null ? NODES.arrayNode() : items);
        answer.putArray("errors");
        return answer;
    }

    private static ObjectNode emptyAnswer() {
        ObjectNode answer = NODES.objectNode();
        answer.putArray("errors");
        return answer;
    }

    private static ObjectNode syncAnswer(JsonNode object) {
        return contentsAnswer(single(object));
    }

    private static ObjectNode error(String code, String message) {
        ObjectNode answer = NODES.objectNode();
        ObjectNode error = answer.putArray("errors").addObject();
        error.put("code", code);
        error.put("message", message);
        return answer;
    }

    /** An id list of the objects, paged by the startIndex and count parameters. */
    private static ObjectNode idList(List<JsonNode> objects, Call c) {
        int start = intParam(c, "startIndex", 0);
        int count = intParam(c, "count", objects.size());
        ArrayNode ids = NODES.arrayNode();
        for (int i = start; i < Math.min(objects.size(), start + count); i++) {
            ids.add(idObject(objects.get(i)));
        }
        ObjectNode answer = NODES.objectNode();
        answer.set("contents", ids);
        answer.put("totalCount", objects.size());
        answer.put("startIndex", start);
        answer.putArray("errors");
        return answer;
    }

    private static ObjectNode idObject(JsonNode o) {
        ObjectNode id = NODES.objectNode();
        id.put("id", o.path("id").asText());
        if (o.has("name")) {
            id.set("name", o.get("name")); // a built-in list's: the app ties it to its own (BasketsRepository.fetchAllIds)
        }
        String modified = o.path("meta").path("timestamp").path("lastModifiedAt").asText(null);
        if (modified != null) {
            id.put("lastModifiedAt", modified);
        }
        return id;
    }

    private static ArrayNode single(JsonNode item) {
        ArrayNode list = NODES.arrayNode();
        if (item != null && !item.isMissingNode()) {
            list.add(item);
        }
        return list;
    }

    private static ArrayNode toArray(List<JsonNode> items) {
        ArrayNode list = NODES.arrayNode();
        items.forEach(list::add);
        return list;
    }

    private static ArrayNode withField(JsonNode items, String field, String value) {
        ArrayNode list = NODES.arrayNode();
        for (JsonNode item : items) {
            if (value == null || value.equals(item.path(field).asText())) {
                list.add(item);
            }
        }
        return list;
    }

    private static ObjectNode location(String lat, String lng) {
        ObjectNode p = NODES.objectNode();
        p.put("lat", Double.parseDouble(String.valueOf(lat)));
        p.put("lng", Double.parseDouble(String.valueOf(lng)));
        return p;
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static Set<String> splitSet(String joined) {
        Set<String> set = new HashSet<>();
        if (joined != null) {
            for (String s : joined.split(",")) {
                if (!s.trim().isEmpty()) {
                    set.add(s.trim());
                }
            }
        }
        return set;
    }

    private static int intParam(Call c, String name, int fallback) {
        try {
            return Integer.parseInt(c.query.get(name));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static void send(HttpExchange exchange, int status, JsonNode body) throws IOException {
        // Answers for a logged-in user (sync id lists, own objects) change with every edit: no cached copies
        boolean user = exchange.getRequestHeaders().getFirst("Authorization") != null;
        exchange.getResponseHeaders().set("Cache-Control", user ? "no-cache" : "max-age=60");
        sendRaw(exchange, status, "application/json; charset=utf-8", JSON.writeValueAsBytes(body));
    }

    private static void sendRaw(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
