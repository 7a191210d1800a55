/*
 * Stand-in for the TableUp backend, which cannot be had.
 *
 * The app calls a REST backend at api_url_base + api_url_prefix (http://localhost:8080/tableup) and a few outside
 * hosts (menu-service.example and events-partner.example over http, core.spreedly.com over https). This small server
 * takes their place for running and testing the app. It keeps its data in memory, loaded from seed.json beside this
 * file, and answers every call from the request and that data; changes last for the run. Only the calls the app
 * makes are here, answered in the JSON shapes the app's models read. It is not the real backend.
 *
 * Start it with BackendServer.start() (once per JVM), or run main() to try the app by hand.
 * To add a call: one line in the routes block below, e.g. api("/xyzAPI/doThing", BackendServer::doThing), and a
 * method that takes the Request and returns the JSON body; throw ApiError for an error answer.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Clock;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BackendServer {

    public static final int PORT = 8080;
    public static final String PREFIX = "/tableup";
    static final int PAGE_SIZE = 20;
    /** The restaurants' time zone: menu hours are local times there (the app shows them as "EDT"). */
    static final ZoneId ZONE = ZoneId.of("America/New_York");

    /** The clock that menu hours are checked against; a test may set a fixed one. */
    public static volatile Clock clock = Clock.system(ZONE);

    static final ObjectMapper JSON = new ObjectMapper();
    private static final Map<String, Handler> ROUTES = new HashMap<>();
    private static final Map<String, Handler> PREFIX_ROUTES = new LinkedHashMap<>();
    private static final Object LOCK = new Object();
    /** JVM-wide mark, so that a second copy of this class (another class loader, e.g. a Robolectric sandbox) does not start again. */
    private static final String STARTED_PROPERTY = "stubserver.started";
    private static ObjectNode data;
    private static boolean started;

    /** One call: takes the request, returns the JSON body of a 200 answer, or throws ApiError. */
    interface Handler {
        JsonNode handle(Request req);
    }

    // ------------------------------------------------------------------ routes

    static {
        api("/mobile/native/restaurants", BackendServer::restaurants);
        api("/restaurantNativeMobileAPI/getRestaurantById", BackendServer::restaurantById);
        api("/restaurantNativeMobileAPI/getEstimatedWaitForRestaurant", BackendServer::restaurantById);
        api("/posMenuMobileAPI/getPOSMenusForRestaurant", BackendServer::posMenusForRestaurant);
        api("/restaurantMobileAPI/getMenusForRestaurant", BackendServer::menusForRestaurant);
    }

    /** A backend call, at PREFIX + path. */
    static void api(String path, Handler handler) {
        route(PREFIX + path, handler);
    }

    /** A call at an exact path (outside hosts use it without PREFIX). A trailing "/" does not matter. */
    static void route(String path, Handler handler) {
        ROUTES.put(normalize(path), handler);
    }

    /** A call for every path that starts with this one (for URLs that carry values in the path). */
    static void routePrefix(String prefix, Handler handler) {
        PREFIX_ROUTES.put(prefix, handler);
    }

    // ------------------------------------------------------------------ restaurants

    /** GET /mobile/native/restaurants: the restaurants of a group, a page of 20 from offset; by distance when lat/long are given. */
    static JsonNode restaurants(Request req) {
        Integer groupId = req.intParam("groupId");
        boolean waitListOnly = req.flag("waitListOnly");
        boolean hideUnavailable = req.flag("hideUnavailable");
        boolean reduced = req.flag("reduced");
        Double lat = req.doubleParam("lat");
        Double lng = req.doubleParam("long");
        int offset = Math.max(0, req.intParam("offset", 0));
        int max = req.intParam("max", PAGE_SIZE);
        if (max < 1) throw new ApiError(400, "max must be at least 1");

        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode r : all("restaurants")) {
            if (groupId != null && r.path("restaurantGroupId").asInt() != groupId) continue;
            if (waitListOnly && !r.path("usesWaitList").asBoolean()) continue;      // only restaurants on the wait list system
            if (hideUnavailable && !canOrderNow(r)) continue;                        // only where an order can be placed now
            found.add(restaurantView(r, reduced, lat, lng));
        }
        Comparator<ObjectNode> byName = Comparator.comparing(r -> r.path("name").asText());
        if (lat != null && lng != null) {
            found.sort(Comparator.comparingDouble((ObjectNode r) -> r.path("distance").asDouble(Double.MAX_VALUE)).thenComparing(byName));
        } else {
            found.sort(byName);
        }

        ObjectNode page = JSON.createObjectNode();
        int from = Math.min(offset, found.size());
        int to = Math.min(offset + max, found.size());
        page.putArray("restaurants").addAll(found.subList(from, to));
        if (req.flag("withCount")) page.put("totalCount", found.size());
        return wrap("restaurantReturn", page);
    }

    /** getRestaurantById and getEstimatedWaitForRestaurant: {restaurant}, with its current estimated wait. */
    static JsonNode restaurantById(Request req) {
        ObjectNode r = find("restaurants", req.requiredInt("restaurantId"), "restaurant");
        return wrap("restaurant", restaurantView(r, false, null, null));
    }

    /** What the app gets of a restaurant: its stored fields, less the server's own, plus what is computed now. */
    static ObjectNode restaurantView(ObjectNode r, boolean reduced, Double lat, Double lng) {
        ObjectNode view = publicCopy(r, "restaurantGroupId", "usesWaitList", "minutesPerParty");
        view.put("estimatedWait", estimatedWait(r));
        if (!reduced) {
            ArrayNode rewards = view.putArray("rewards");
            for (ObjectNode reward : where("rewards", "restaurantId", r.path("id").asInt())) {
                rewards.add(publicCopy(reward, "restaurantId"));
            }
        }
        if (lat != null && lng != null && r.hasNonNull("latitude") && r.hasNonNull("longitude")) {
            double miles = miles(lat, lng, r.path("latitude").asDouble(), r.path("longitude").asDouble());
            view.put("distance", Math.round(miles * 100) / 100.0);
        }
        return view;
    }

    /** Minutes: the parties still waiting (not seated, not removed) times the restaurant's minutes per party. */
    static int estimatedWait(ObjectNode r) {
        int waiting = 0;
        for (ObjectNode visit : where("waitList", "restaurantId", r.path("id").asInt())) {
            if (!visit.hasNonNull("timeSeated") && !visit.hasNonNull("timeRemovedFromWaitList")) waiting++;
        }
        return waiting * r.path("minutesPerParty").asInt();
    }

    /** Online ordering is on and one of its POS menus is open now. */
    static boolean canOrderNow(ObjectNode r) {
        if (!r.path("isOnlineOrderingEnabled").asBoolean()) return false;
        for (ObjectNode menu : where("posMenus", "restaurantId", r.path("id").asInt())) {
            if (openNow(menu)) return true;
        }
        return false;
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(a));
    }

    // ------------------------------------------------------------------ menus

    /** GET /posMenuMobileAPI/getPOSMenusForRestaurant: {posMenus}, the active ones, each with menuCurrentlyAvailable as of now. */
    static JsonNode posMenusForRestaurant(Request req) {
        ObjectNode r = find("restaurants", req.requiredInt("restaurantId"), "restaurant");
        ArrayNode menus = JSON.createArrayNode();
        for (ObjectNode menu : where("posMenus", "restaurantId", r.path("id").asInt())) {
            if (menu.path("active").asBoolean()) menus.add(posMenuView(menu, r));
        }
        return wrap("posMenus", menus);
    }

    static ObjectNode posMenuView(ObjectNode menu, ObjectNode restaurant) {
        ObjectNode view = publicCopy(menu, "restaurantId", "diningOptionIds", "menuCategories", "cartViewGroupIds");
        ArrayNode options = view.putArray("diningOptions");
        for (JsonNode id : menu.path("diningOptionIds")) {
            for (JsonNode option : restaurant.path("diningOptions")) {
                if (option.path("id").asInt() == id.asInt()) options.add(option.deepCopy());
            }
        }
        view.put("menuCurrentlyAvailable", openNow(menu));
        return view;
    }

    /**
     * Whether a POS menu is active and one of its menuHours holds now (restaurant time). Each entry is one day
     * (dayOfWeek 1 = Sunday .. 7 = Saturday); an end of 00:00, or any end before the start, runs to or past midnight.
     */
    static boolean openNow(ObjectNode menu) {
        if (!menu.path("active").asBoolean()) return false;
        ZonedDateTime now = ZonedDateTime.now(clock).withZoneSameInstant(ZONE);
        int today = now.getDayOfWeek().getValue() % 7 + 1;
        int minute = now.getHour() * 60 + now.getMinute();
        for (JsonNode h : menu.path("menuHours")) {
            int day = h.path("dayOfWeek").asInt();
            int start = h.path("startHour").asInt() * 60 + h.path("startMinute").asInt();
            int end = h.path("endHour").asInt() * 60 + h.path("endMinute").asInt();
            if (end <= start) end += 24 * 60;
            if (day == today && minute >= start && minute < end) return true;
            if (day % 7 + 1 == today && minute + 24 * 60 < end) return true;   // yesterday's hours, after midnight
        }
        return false;
    }

    /** GET /restaurantMobileAPI/getMenusForRestaurant: {menus}, the restaurant's menus to read (name, url or externalMenuURL). */
    static JsonNode menusForRestaurant(Request req) {
        ObjectNode r = find("restaurants", req.requiredInt("restaurantId"), "restaurant");
        ArrayNode menus = JSON.createArrayNode();
        for (ObjectNode menu : where("menus", "restaurantId", r.path("id").asInt())) {
            menus.add(publicCopy(menu, "restaurantId"));
        }
        return wrap("menus", menus);
    }

    // ------------------------------------------------------------------ users (for the calls that need one)

    /** The user with this id; 401 when there is none. */
    static ObjectNode user(String userId) {
        if (userId != null && userId.matches("\\d+")) {
            for (ObjectNode u : all("users")) {
                if (u.path("id").asText().equals(userId)) return u;
            }
        }
        throw new ApiError(401, "Please log in again: unknown user " + userId + ".");
    }

    /** The user with this id and password; 401 for an unknown user, 403 for a wrong password. */
    static ObjectNode user(String userId, String password) {
        ObjectNode u = user(userId);
        if (!u.path("password").asText().equals(password)) throw new ApiError(403, "Wrong password.");
        return u;
    }

    // ------------------------------------------------------------------ data

    /** Loads seed.json afresh: every change since start is dropped. */
    public static void reset() {
        synchronized (LOCK) {
            data = loadSeed();
        }
    }

    static ObjectNode loadSeed() {
        try (InputStream in = BackendServer.class.getResourceAsStream("seed.json")) {
            if (in == null) throw new IllegalStateException("stubserver/seed.json is not on the classpath");
            ObjectNode seed = (ObjectNode) JSON.readTree(in);
            fillDefaults(seed, "restaurants", "restaurant");
            fillDefaults(seed, "posMenus", "posMenu");
            return seed;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read stubserver/seed.json", e);
        }
    }

    private static void fillDefaults(ObjectNode seed, String list, String kind) {
        JsonNode defaults = seed.path("defaults").path(kind);
        for (JsonNode item : seed.withArray(list)) {
            defaults.fields().forEachRemaining(d -> {
                if (!item.has(d.getKey())) ((ObjectNode) item).set(d.getKey(), d.getValue().deepCopy());
            });
        }
    }

    static List<ObjectNode> all(String list) {
        List<ObjectNode> items = new ArrayList<>();
        for (JsonNode item : data.withArray(list)) items.add((ObjectNode) item);
        return items;
    }

    static List<ObjectNode> where(String list, String key, int value) {
        List<ObjectNode> items = new ArrayList<>();
        for (ObjectNode item : all(list)) {
            if (item.path(key).asInt() == value) items.add(item);
        }
        return items;
    }

    /** The item of this list with this "id"; 404 when there is none. */
    static ObjectNode find(String list, int id, String what) {
        for (ObjectNode item : all(list)) {
            if (item.path("id").asInt() == id) return item;
        }
        throw new ApiError(404, "Unknown " + what + " " + id + ".");
    }

    /** A copy to send, without the keys only the server uses. */
    static ObjectNode publicCopy(ObjectNode item, String... serverOnly) {
        ObjectNode copy = item.deepCopy();
        copy.remove(Arrays.asList(serverOnly));
        return copy;
    }

    static ObjectNode wrap(String key, JsonNode value) {
        ObjectNode wrapper = JSON.createObjectNode();
        wrapper.set(key, value);
        return wrapper;
    }

    // ------------------------------------------------------------------ HTTP

    /** An error answer: HTTP status and {"error":{"message":...}}, the shape the app parses. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** One call as received: method, path (decoded, normalized), query parameters (first value of each), JSON body or null. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> params;
        final JsonNode body;

        Request(String method, String path, Map<String, String> params, JsonNode body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
        }

        static Request of(HttpExchange ex) throws IOException {
            URI uri = ex.getRequestURI();
            Map<String, String> params = new HashMap<>();
            if (uri.getRawQuery() != null) {
                for (String pair : uri.getRawQuery().split("&")) {
                    if (pair.isEmpty()) continue;
                    int eq = pair.indexOf('=');
                    String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                    params.putIfAbsent(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
                }
            }
            byte[] bytes = ex.getRequestBody().readAllBytes();
            JsonNode body = null;
            if (new String(bytes, StandardCharsets.UTF_8).trim().length() > 0) {
                try {
                    body = JSON.readTree(bytes);
                } catch (IOException e) {
                    throw new ApiError(400, "The body is not JSON: " + e.getMessage());
                }
            }
            return new Request(ex.getRequestMethod(), normalize(uri.getPath()), params, body);
        }

        /** Percent-decoding only: RestTemplate leaves a "+" as it is (e.g. in "+0000"), so it stays a "+". */
        private static String decode(String s) {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        }

        String param(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        String required(String name) {
            String value = param(name);
            if (value == null) throw new ApiError(400, "Missing parameter " + name + ".");
            return value;
        }

        boolean flag(String name) {
            return "true".equalsIgnoreCase(param(name));
        }

        Integer intParam(String name) {
            String value = param(name);
            if (value == null) return null;
            try {
                return Integer.valueOf(value.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Parameter " + name + " is not a whole number: " + value);
            }
        }

        int intParam(String name, int otherwise) {
            Integer value = intParam(name);
            return value == null ? otherwise : value;
        }

        int requiredInt(String name) {
            required(name);
            return intParam(name);
        }

        Double doubleParam(String name) {
            String value = param(name);
            if (value == null) return null;
            try {
                return Double.valueOf(value.trim());
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Parameter " + name + " is not a number: " + value);
            }
        }
    }

    /** Collapses "//", restores the "/" after PREFIX that paths written without a leading slash lose, drops a trailing "/". */
    static String normalize(String path) {
        String p = path.replaceAll("/{2,}", "/");
        if (p.startsWith(PREFIX) && p.length() > PREFIX.length() && p.charAt(PREFIX.length()) != '/') {
            p = PREFIX + "/" + p.substring(PREFIX.length());
        }
        if (p.length() > 1 && p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    static Handler handlerFor(String path) {
        Handler handler = ROUTES.get(path);
        if (handler != null) return handler;
        String best = null;
        for (String prefix : PREFIX_ROUTES.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
        }
        return best == null ? null : PREFIX_ROUTES.get(best);
    }

    private static void serve(HttpExchange ex) throws IOException {
        int status = 200;
        JsonNode answer;
        try {
            Request req = Request.of(ex);
            Handler handler = handlerFor(req.path);
            if (handler == null) throw new ApiError(404, "No such call: " + req.path);
            synchronized (LOCK) {
                answer = handler.handle(req);
            }
        } catch (ApiError e) {
            status = e.status;
            answer = wrap("error", JSON.createObjectNode().put("message", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            answer = wrap("error", JSON.createObjectNode().put("message", e.toString()));
        }
        byte[] bytes = JSON.writeValueAsBytes(answer);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        String query = ex.getRequestURI().getRawQuery();
        log(ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query) + " " + status);
    }

    // ------------------------------------------------------------------ start

    /**
     * Starts the server once per JVM: http://localhost:8080 (must work), plus port 80 (http, for
     * menu-service.example and events-partner.example) and 443 (https, for core.spreedly.com, with the keystore
     * named by the system properties stub.keystore and stub.keystore.password) when those can be had.
     */
    public static synchronized void start() {
        if (started || Boolean.getBoolean(STARTED_PROPERTY)) return;
        reset();
        try {
            listen(HttpServer.create(new InetSocketAddress(PORT), 0), "http", PORT);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on port " + PORT + " (is another backend stand-in running?)", e);
        }
        try {
            listen(HttpServer.create(new InetSocketAddress(80), 0), "http", 80);
        } catch (IOException e) {
            log("port 80 skipped (" + e.getMessage() + "): no menu-service.example / events-partner.example");
        }
        startHttps();
        started = true;
        System.setProperty(STARTED_PROPERTY, "true");
        log("TableUp backend stand-in ready at http://localhost:" + PORT + PREFIX);
    }

    private static void startHttps() {
        String file = System.getProperty("stub.keystore");
        if (file == null || !new File(file).isFile()) {
            log("https skipped (no keystore in stub.keystore): no core.spreedly.com");
            return;
        }
        char[] password = System.getProperty("stub.keystore.password", "").toCharArray();
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());   // PKCS12; a JKS file loads as well
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            listen(https, "https", 443);
        } catch (IOException | GeneralSecurityException e) {
            log("https on port 443 skipped: " + e);
        }
    }

    private static void listen(HttpServer server, String scheme, int port) {
        server.createContext("/", BackendServer::serve);
        server.start();
        log("listening: " + scheme + " port " + port);
    }

    static void log(String line) {
        System.out.println("[stub] " + line);
    }

    /** Runs the stand-in until the process is ended, for trying the app by hand. */
    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    private BackendServer() {
    }
}
