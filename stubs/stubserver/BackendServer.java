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
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
        api("/userMobileAPI/login", BackendServer::login);
        api("/registrationMobileAPI/signUp", BackendServer::signUp);
        api("/restaurantReservationAPI/getAvailableTimeSlots", BackendServer::availableTimeSlots);
        api("/restaurantReservationAPI/saveReservation", BackendServer::saveReservation);
        api("/restaurantWaitListAPI/saveWaitList", BackendServer::saveWaitList);
        api("/restaurantRewardAPI/getRewardsAndRewardBlocks", BackendServer::rewardsAndRewardBlocks);
        api("/ticketMobileAPI/getTicketByTicketId", BackendServer::ticketByTicketId);
        api("/restaurantRewardMobileAPI/redeemPOSDiscountRewardForUser", BackendServer::redeemPOSDiscountReward);

        // restaurant details: feedback, preferences, gift cards, events, beers

        // account: profile, phone verification, visits, check-ins

        // online ordering: menu, items, cart, price check, place, payment methods
        api("/userMobileAPI/getCreditCardsForUser", BackendServer::creditCardsForUser);

        // loyalty: offers, redemptions, passports, connections
        api("/ticketMobileAPI/getCurrentTicketForUser", BackendServer::currentTicketForUser);
        api("/restaurantRewardAPI/getRewardsAndRewardBlocksForRestaurantGroup", BackendServer::groupRewardsAndRewardBlocks);
        api("/offerMobileAPI/listByUser", BackendServer::offersByUser);
        api("/restaurantRewardMobileAPI/redeemRewardForUser", BackendServer::redeemRewardForUser);
        api("/restaurantRewardMobileAPI/redeemAutoClaimReward", BackendServer::redeemAutoClaimReward);
        api("/restaurantRewardMobileAPI/redeemPassportRewardForUser", BackendServer::redeemPassportRewardForUser);
        api("/userPassportCardMobileAPI/getCardForUserAndRewardBlock", BackendServer::cardForUserAndRewardBlock);
        api("/userPassportCardMobileAPI/resetPassportForUser", BackendServer::resetPassportForUser);
        api("/restaurantConnectRewardAPI/getConnectInfoForUserAndRestaurant", req -> connectInfo(req, "restaurantId"));
        api("/restaurantGroupConnectRewardAPI/getConnectInfoForUserAndRestaurantGroup", req -> connectInfo(req, "restaurantGroupId"));
        api("/restaurantConnectRewardAPI/rewardConnectionRewardForUserAndRestaurant", req -> rewardConnection(req, "restaurantId"));
        api("/restaurantGroupConnectRewardAPI/rewardConnectionRewardForUserAndRestaurantGroup", req -> rewardConnection(req, "restaurantGroupId"));

        // checks at the table: detail, claims, pay, history, servers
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
        int to = Math.min(offset + PAGE_SIZE, found.size());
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
        ObjectNode view = publicCopy(r, "restaurantGroupId", "usesWaitList", "minutesPerParty", "reservationHours", "reservationMinutes");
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

    // ------------------------------------------------------------------ log in, sign up

    /** POST /userMobileAPI/login?email&password: {users:[user]}; 404 for an unknown email, 403 for a wrong password. */
    static JsonNode login(Request req) {
        String email = req.required("email").trim();
        String password = req.required("password");
        ObjectNode u = userByEmail(email);
        if (u == null) throw new ApiError(404, "No account has the email " + email + ".");
        if (!u.path("password").asText().equals(password)) throw new ApiError(403, "Wrong password.");
        return usersAnswer(u);
    }

    /**
     * POST /registrationMobileAPI/signUp?email&password&firstname&lastname&mobilePhoneNumber&groupId: creates the user
     * (phone not yet verified, one welcome code sent) and answers {users:[user]}; 422 when the email has an account already.
     */
    static JsonNode signUp(Request req) {
        String email = req.required("email").trim();
        String password = req.required("password");
        String firstname = req.required("firstname").trim();
        String lastname = req.param("lastname") == null ? "" : req.param("lastname").trim();
        String phone = phoneDigits(req.required("mobilePhoneNumber"));
        Integer groupId = req.intParam("groupId");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Not an email address: " + email);
        if (phone.length() != 10) throw new ApiError(400, "The mobile phone number needs 10 digits.");
        if (groupId != null) find("restaurantGroups", groupId, "restaurant group");
        if (userByEmail(email) != null) throw new ApiError(422, "An account with the email " + email + " exists already.");

        ObjectNode u = data.withArray("users").addObject();
        u.put("id", nextId("users", 1001));
        u.put("username", email);
        u.put("password", password);
        u.put("firstname", firstname);
        u.put("lastname", lastname);
        u.put("cellphone1", phone);
        u.put("phoneNumberVerified", false);
        u.put("numberOfRegCodeGenerated", 1);
        u.put("allergies", "");
        u.putNull("birthdayMonth");
        u.putNull("birthdayDay");
        u.put("isUserOnCheck", false);
        u.put("points", 0);
        u.putArray("userCreditCards");
        u.putArray("userGiftCards");
        return usersAnswer(u);
    }

    static ObjectNode usersAnswer(ObjectNode u) {
        ObjectNode answer = JSON.createObjectNode();
        answer.putArray("users").add(userView(u));
        return answer;
    }

    /** What the app gets of a user (ReturnUser): all but the password and the server's point balance. */
    static ObjectNode userView(ObjectNode u) {
        return publicCopy(u, "password", "points");
    }

    /** The user whose username (email) is this one, ignoring case; null when there is none. */
    static ObjectNode userByEmail(String email) {
        for (ObjectNode u : all("users")) {
            if (u.path("username").asText().equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    /** The user with this id, or null. */
    static ObjectNode userOrNull(String userId) {
        for (ObjectNode u : all("users")) {
            if (u.path("id").asText().equals(userId)) return u;
        }
        return null;
    }

    /** The digits of a phone number, without a leading US country code 1. */
    static String phoneDigits(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return digits.length() == 11 && digits.startsWith("1") ? digits.substring(1) : digits;
    }

    /** A user's point balance: points are kept for restaurant group 1 only. */
    static int pointsAt(ObjectNode u, ObjectNode restaurant) {
        if (u == null || restaurant.path("restaurantGroupId").asInt() != 1) return 0;
        return u.path("points").asInt();
    }

    // ------------------------------------------------------------------ reservations

    /**
     * GET /restaurantReservationAPI/getAvailableTimeSlots?restaurantId&numberInParty&reservationDate:
     * {reservationAvailableTimes:{success, message, returnTimeSlots:{requestedTimeSlot, timeSlots:[{table, timeSlot, sheetNotes}]}}}.
     * The requested time is rounded to the quarter hour; the slots are that time and every 30 minutes within an hour
     * of it, in the future and within the restaurant's seating hours, each with the smallest table that seats the party
     * and has no reservation within reservationMinutes of it.
     */
    static JsonNode availableTimeSlots(Request req) {
        ObjectNode r = find("restaurants", req.requiredInt("restaurantId"), "restaurant");
        int party = partySize(req);
        Instant requested = roundToQuarterHour(reservationDate(req));

        ObjectNode times = JSON.createObjectNode();
        String refusal = reservationRefusal(r, party);
        if (refusal != null) {
            times.put("success", false);
            times.put("message", refusal);
            return wrap("reservationAvailableTimes", times);
        }
        ArrayNode slots = JSON.createArrayNode();
        for (int offset = -60; offset <= 60; offset += 30) {
            Instant slot = requested.plus(Duration.ofMinutes(offset));
            if (!slot.isAfter(Instant.now(clock)) || !withinSeatingHours(r, slot)) continue;
            ObjectNode table = freeTable(r, party, slot);
            if (table == null) continue;
            ObjectNode timeSlot = slots.addObject();
            timeSlot.set("table", tableView(table));
            timeSlot.put("timeSlot", iso(slot));
            if (table.hasNonNull("notes")) timeSlot.put("sheetNotes", table.path("notes").asText());
        }
        times.put("success", true);
        times.put("message", slots.size() == 0 ? "No table is free around that time." : slots.size() + " times are free.");
        ObjectNode returnSlots = times.putObject("returnTimeSlots");
        returnSlots.put("requestedTimeSlot", iso(requested));
        returnSlots.set("timeSlots", slots);
        return wrap("reservationAvailableTimes", times);
    }

    /**
     * POST /restaurantReservationAPI/saveReservation?[email&name&lastname&phoneNumber]&numberInParty&restaurantId&
     * detailedErrors&reservationDate&visitNotes&[reservedTableId]: books the table (the one asked for, or the smallest free
     * one) and answers {reseravation:{...}} (the app's spelling). 422 when that phone number has a reservation at the
     * restaurant that day already. A time or table that is not free is answered in reservationErrorMessage, which the
     * app shows.
     */
    static JsonNode saveReservation(Request req) {
        ObjectNode r = find("restaurants", req.requiredInt("restaurantId"), "restaurant");
        int party = partySize(req);
        Instant when = reservationDate(req);
        String phone = phoneDigits(req.param("phoneNumber"));
        Integer tableId = req.intParam("reservedTableId");

        String refusal = reservationRefusal(r, party);
        if (refusal != null) return reservationError(refusal);
        if (phone.isEmpty()) return reservationError("A reservation needs a phone number: please log in first.");
        LocalDateTime local = LocalDateTime.ofInstant(when, ZONE);
        for (ObjectNode other : where("reservations", "restaurantId", r.path("id").asInt())) {
            LocalDateTime otherLocal = LocalDateTime.ofInstant(Instant.parse(other.path("reservationDate").asText()), ZONE);
            if (other.path("phoneNumber").asText().equals(phone) && otherLocal.toLocalDate().equals(local.toLocalDate())) {
                throw new ApiError(422, "A reservation with the phone number " + phone + " exists already at "
                        + r.path("name").asText() + " on " + local.toLocalDate() + ".");
            }
        }
        if (!when.isAfter(Instant.now(clock))) return reservationError("That time has passed. Please choose another time.");
        if (!withinSeatingHours(r, when)) return reservationError(r.path("name").asText() + " does not seat guests at that time.");
        ObjectNode table;
        if (tableId != null && tableId > 0) {
            table = find("tables", tableId, "table");
            if (table.path("restaurantId").asInt() != r.path("id").asInt()) {
                throw new ApiError(400, "Table " + tableId + " is not at " + r.path("name").asText() + ".");
            }
            if (table.path("seats").asInt() < party) {
                return reservationError(table.path("name").asText() + " seats " + table.path("seats").asInt() + ", not " + party + ".");
            }
            if (!tableFree(r, table, when)) {
                return reservationError(table.path("name").asText() + " is no longer free at that time. Please choose another time.");
            }
        } else {
            table = freeTable(r, party, when);
            if (table == null) return reservationError("No table for " + party + " is free at that time. Please choose another time.");
        }

        String email = req.param("email");
        ObjectNode u = email == null ? null : userByEmail(email);
        ObjectNode reservation = data.withArray("reservations").addObject();
        reservation.put("id", nextId("reservations", 4001));
        reservation.put("uniqueId", UUID.randomUUID().toString());
        reservation.put("restaurantId", r.path("id").asInt());
        reservation.put("tableId", table.path("id").asInt());
        reservation.put("reservationDate", iso(when));
        reservation.put("numberInParty", party);
        reservation.put("name", req.param("name"));
        reservation.put("lastname", req.param("lastname"));
        reservation.put("email", email);
        reservation.put("phoneNumber", phone);
        reservation.put("visitNotes", req.param("visitNotes"));
        if (u != null) reservation.put("userId", u.path("id").asText());
        reservation.put("dateCreated", iso(Instant.now(clock)));
        if (u != null) {
            ObjectNode visit = newVisit(r, u);
            visit.put("reservationId", reservation.path("id").asInt());
            visit.put("uniqueId", reservation.path("uniqueId").asText());
            visit.put("reservationDate", iso(when));
            visit.put("numberInParty", party);
        }

        ObjectNode view = publicCopy(reservation, "tableId", "userId");
        view.set("table", tableView(table));
        if (table.hasNonNull("notes")) view.put("sheetNotes", table.path("notes").asText());
        return wrap("reseravation", view);
    }

    static JsonNode reservationError(String message) {
        return wrap("reservationErrorMessage", JSON.createObjectNode().put("message", message));
    }

    static int partySize(Request req) {
        int party = req.requiredInt("numberInParty");
        if (party < 1) throw new ApiError(400, "numberInParty must be at least 1.");
        return party;
    }

    /** Why the restaurant cannot take this party online, or null when it can. */
    static String reservationRefusal(ObjectNode r, int party) {
        String name = r.path("name").asText();
        if (!r.path("isUserOnlineReservationsEnabled").asBoolean() && !r.path("isAdvancedOnlineReservationEnabled").asBoolean()) {
            return name + " does not take reservations in the app.";
        }
        int largest = 0;
        for (ObjectNode table : where("tables", "restaurantId", r.path("id").asInt())) {
            largest = Math.max(largest, table.path("seats").asInt());
        }
        if (largest == 0) return name + " has no tables to reserve in the app. Please call " + r.path("phoneNumber").asText("the restaurant") + ".";
        if (party > largest) return "The largest table at " + name + " seats " + largest + ". Please call the restaurant for a party of " + party + ".";
        return null;
    }

    /** The smallest table of the restaurant that seats the party and is free at that time (ties: lowest id); null when none is. */
    static ObjectNode freeTable(ObjectNode r, int party, Instant when) {
        ObjectNode best = null;
        for (ObjectNode table : where("tables", "restaurantId", r.path("id").asInt())) {
            if (table.path("seats").asInt() < party || !tableFree(r, table, when)) continue;
            if (best == null || table.path("seats").asInt() < best.path("seats").asInt()
                    || (table.path("seats").asInt() == best.path("seats").asInt() && table.path("id").asInt() < best.path("id").asInt())) {
                best = table;
            }
        }
        return best;
    }

    /** No reservation holds the table within reservationMinutes (default 90) of that time. */
    static boolean tableFree(ObjectNode r, ObjectNode table, Instant when) {
        long hold = r.path("reservationMinutes").asInt(90);
        for (ObjectNode reservation : where("reservations", "tableId", table.path("id").asInt())) {
            Instant booked = Instant.parse(reservation.path("reservationDate").asText());
            if (Math.abs(Duration.between(booked, when).toMinutes()) < hold) return false;
        }
        return true;
    }

    /** Within reservationHours {start, end} (first and last seating, restaurant time); any time when the restaurant sets none. */
    static boolean withinSeatingHours(ObjectNode r, Instant when) {
        JsonNode hours = r.path("reservationHours");
        if (!hours.hasNonNull("start") || !hours.hasNonNull("end")) return true;
        LocalTime time = LocalDateTime.ofInstant(when, ZONE).toLocalTime();
        return !time.isBefore(LocalTime.parse(hours.path("start").asText())) && !time.isAfter(LocalTime.parse(hours.path("end").asText()));
    }

    static ObjectNode tableView(ObjectNode table) {
        return publicCopy(table, "restaurantId");
    }

    private static final Pattern APP_DATE = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2})[ T](\\d{2}:\\d{2}(?::\\d{2})?)(?:\\.\\d+)?\\s*(?:Z|([+\\- ]?)\\s*(\\d{2}):?(\\d{2}))?");

    /**
     * The reservationDate parameter, as the app formats it: "yyyy-MM-dd HH:mm:ss Z" (e.g. "2024-05-03 23:00:00 +0000").
     * A "+" that arrived decoded as a space is taken as "+"; ISO-8601 ("2024-05-03T23:00:00Z") and no zone (UTC) are read too.
     */
    static Instant reservationDate(Request req) {
        String raw = req.required("reservationDate");
        Matcher m = APP_DATE.matcher(raw.trim());
        if (!m.matches()) throw new ApiError(400, "reservationDate is not yyyy-MM-dd HH:mm:ss Z: " + raw);
        try {
            LocalDateTime local = LocalDateTime.parse(m.group(1) + "T" + (m.group(2).length() == 5 ? m.group(2) + ":00" : m.group(2)));
            ZoneOffset offset = ZoneOffset.UTC;
            if (m.group(4) != null) {
                int minutes = Integer.parseInt(m.group(4)) * 60 + Integer.parseInt(m.group(5));
                offset = ZoneOffset.ofTotalSeconds(("-".equals(m.group(3)) ? -1 : 1) * minutes * 60);
            }
            return local.toInstant(offset);
        } catch (DateTimeException e) {
            throw new ApiError(400, "reservationDate is not a valid date: " + raw);
        }
    }

    static Instant roundToQuarterHour(Instant t) {
        long quarter = 15 * 60;
        long seconds = t.getEpochSecond();
        return Instant.ofEpochSecond((seconds + quarter / 2) / quarter * quarter);
    }

    // ------------------------------------------------------------------ wait list

    /**
     * POST /restaurantWaitListAPI/saveWaitList?userId&email&name&lastname&phoneNumber&numberInParty&restaurantId: puts the
     * party on the restaurant's wait list (so its estimatedWait grows) and answers {visits:[visit]}. 422 when the user (or
     * that phone number) is waiting there already; 400 when the restaurant takes no wait list parties in the app now.
     */
    static JsonNode saveWaitList(Request req) {
        ObjectNode u = user(req.param("userId"));
        ObjectNode r = find("restaurants", req.requiredInt("restaurantId"), "restaurant");
        int party = partySize(req);
        String name = r.path("name").asText();
        if (!r.path("usesWaitList").asBoolean() || !r.path("isWaitListOnlineReservationsEnabled").asBoolean()) {
            throw new ApiError(400, name + " does not take wait list parties in the app.");
        }
        if (!r.path("isOpen").asBoolean()) throw new ApiError(400, name + " is closed now.");
        if (r.hasNonNull("maxCallAheadPartySize") && party > r.path("maxCallAheadPartySize").asInt()) {
            throw new ApiError(400, name + " takes parties of up to " + r.path("maxCallAheadPartySize").asInt() + " on the wait list.");
        }
        String phone = phoneDigits(req.param("phoneNumber") != null ? req.param("phoneNumber") : u.path("cellphone1").asText());
        String userId = u.path("id").asText();
        for (ObjectNode waiting : where("waitList", "restaurantId", r.path("id").asInt())) {
            if (waiting.hasNonNull("timeSeated") || waiting.hasNonNull("timeRemovedFromWaitList")) continue;
            if (waiting.path("userId").asText().equals(userId) || (!phone.isEmpty() && phoneDigits(waiting.path("phoneNumber").asText()).equals(phone))) {
                throw new ApiError(422, "You are on the wait list at " + name + " already.");
            }
        }

        String now = iso(Instant.now(clock));
        ObjectNode entry = data.withArray("waitList").addObject();
        entry.put("id", nextId("waitList", 3001));
        entry.put("restaurantId", r.path("id").asInt());
        entry.put("userId", userId);
        entry.put("uniqueId", UUID.randomUUID().toString());
        entry.put("name", req.param("name") != null ? req.param("name") : u.path("firstname").asText());
        entry.put("lastname", req.param("lastname") != null ? req.param("lastname") : u.path("lastname").asText());
        entry.put("email", req.param("email") != null ? req.param("email") : u.path("username").asText());
        entry.put("numberInParty", party);
        entry.put("phoneNumber", phone);
        entry.put("dateCreated", now);

        ObjectNode visit = newVisit(r, u);
        visit.put("rwlId", entry.path("id").asInt());
        visit.put("uniqueId", entry.path("uniqueId").asText());
        visit.put("numberInParty", party);
        ArrayNode visits = JSON.createArrayNode();
        visits.add(visitView(visit));
        return wrap("visits", visits);
    }

    /** A new visit of the user at the restaurant (kept in "visits", for the user's activity). */
    static ObjectNode newVisit(ObjectNode r, ObjectNode u) {
        ObjectNode visit = data.withArray("visits").addObject();
        visit.put("id", nextId("visits", 5001));
        visit.put("restaurantId", r.path("id").asInt());
        visit.put("userId", u.path("id").asText());
        visit.put("dateCreated", iso(Instant.now(clock)));
        visit.put("points", 0);
        return visit;
    }

    /** A visit as the app reads it (RestaurantVisit): with its restaurant, as of now. */
    static ObjectNode visitView(ObjectNode visit) {
        ObjectNode view = publicCopy(visit, "restaurantId", "userId");
        view.set("restaurant", restaurantView(find("restaurants", visit.path("restaurantId").asInt(), "restaurant"), true, null, null));
        return view;
    }

    // ------------------------------------------------------------------ rewards

    /**
     * GET /restaurantRewardAPI/getRewardsAndRewardBlocks?restaurantId&[showItems]&[userId]:
     * {rewardWrapper:{rewards, rewardBlocks, passportCards, redeemedMilestones, currentBalance}}. Without a user the cards
     * and redeemed milestones are empty and the balance 0. showItems is not used: menu items always come whole, as
     * CGMenuItem.getModifierGroups() needs its list.
     */
    static JsonNode rewardsAndRewardBlocks(Request req) {
        ObjectNode r = find("restaurants", req.requiredInt("restaurantId"), "restaurant");
        ObjectNode u = req.param("userId") == null ? null : user(req.param("userId"));
        int restaurantId = r.path("id").asInt();

        ObjectNode w = JSON.createObjectNode();
        ArrayNode rewards = w.putArray("rewards");
        for (ObjectNode reward : where("rewards", "restaurantId", restaurantId)) rewards.add(rewardView(reward));
        ArrayNode blocks = w.putArray("rewardBlocks");
        for (ObjectNode block : activeRewardBlocks(restaurantId)) blocks.add(rewardBlockView(block));
        w.set("passportCards", passportCardsView(u, restaurantId));
        ArrayNode redeemed = w.putArray("redeemedMilestones");
        if (u != null) {
            for (ObjectNode block : activeRewardBlocks(restaurantId)) {
                ObjectNode card = passportCard(u, block);
                if (card == null) continue;
                for (JsonNode milestone : block.path("rewardMilestones")) {
                    if (contains(card.path("redeemedMilestoneIds"), milestone.path("id").asInt())) {
                        redeemed.add(milestoneView(block, (ObjectNode) milestone));
                    }
                }
            }
        }
        w.put("currentBalance", pointsAt(u, r));
        return wrap("rewardWrapper", w);
    }

    static List<ObjectNode> activeRewardBlocks(int restaurantId) {
        List<ObjectNode> blocks = new ArrayList<>();
        for (ObjectNode block : where("rewardBlocks", "restaurantId", restaurantId)) {
            if (block.path("isActive").asBoolean(true)) blocks.add(block);
        }
        return blocks;
    }

    /** A reward (Reward), with the milestones that earn it (each with its reward block, without nesting further). */
    static ObjectNode rewardView(ObjectNode reward) {
        ObjectNode view = publicCopy(reward, "restaurantId");
        ArrayNode milestones = view.putArray("rewardMilestones");
        for (ObjectNode block : where("rewardBlocks", "restaurantId", reward.path("restaurantId").asInt())) {
            for (JsonNode m : block.path("rewardMilestones")) {
                if (m.path("rewardId").asInt() != reward.path("id").asInt()) continue;
                ObjectNode milestone = publicCopy((ObjectNode) m, "rewardId");
                milestone.set("rewardBlock", rewardBlockShallow(block));
                milestones.add(milestone);
            }
        }
        return view;
    }

    /** A reward block's own fields, without its milestones and items. */
    static ObjectNode rewardBlockShallow(ObjectNode block) {
        return publicCopy(block, "restaurantId", "rewardMilestones", "menuItemIds", "menuItemGroupIds");
    }

    /** A reward block (RewardBlock): its milestones (with rewards), menuItems and menuItemGroups. */
    static ObjectNode rewardBlockView(ObjectNode block) {
        ObjectNode view = rewardBlockShallow(block);
        ArrayNode milestones = view.putArray("rewardMilestones");
        for (JsonNode m : block.path("rewardMilestones")) milestones.add(milestoneView(block, (ObjectNode) m));
        ArrayNode items = view.putArray("menuItems");
        for (JsonNode id : block.path("menuItemIds")) {
            ObjectNode item = menuItemView(id.asInt());
            if (item != null) items.add(item);
        }
        ArrayNode groups = view.putArray("menuItemGroups");
        for (JsonNode id : block.path("menuItemGroupIds")) {
            ObjectNode group = menuItemGroupView(id.asInt());
            if (group != null) groups.add(group);
        }
        return view;
    }

    static ObjectNode milestoneView(ObjectNode block, ObjectNode milestone) {
        ObjectNode view = publicCopy(milestone, "rewardId");
        for (ObjectNode reward : all("rewards")) {
            if (reward.path("id").asInt() == milestone.path("rewardId").asInt()) view.set("reward", rewardView(reward));
        }
        view.set("rewardBlock", rewardBlockShallow(block));
        return view;
    }

    /** A menu item (CGMenuItem) of any POS menu by its id; null when there is none. */
    static ObjectNode menuItemView(int id) {
        for (ObjectNode menu : all("posMenus")) {
            for (JsonNode category : menu.path("menuCategories")) {
                for (JsonNode item : category.path("menuItems")) {
                    if (item.path("id").asInt() == id) return itemCopy(item);
                }
                for (JsonNode group : category.path("menuItemGroups")) {
                    for (JsonNode item : group.path("menuItems")) {
                        if (item.path("id").asInt() == id) return itemCopy(item);
                    }
                }
            }
        }
        return null;
    }

    /** A menu item group (MenuItemGroup) with its items, by its id; null when there is none. */
    static ObjectNode menuItemGroupView(int id) {
        for (ObjectNode menu : all("posMenus")) {
            for (JsonNode category : menu.path("menuCategories")) {
                for (JsonNode group : category.path("menuItemGroups")) {
                    if (group.path("id").asInt() != id) continue;
                    ObjectNode view = ((ObjectNode) group).deepCopy();
                    ArrayNode items = view.putArray("menuItems");
                    for (JsonNode item : group.path("menuItems")) items.add(itemCopy(item));
                    return view;
                }
            }
        }
        return null;
    }

    private static ObjectNode itemCopy(JsonNode item) {
        ObjectNode copy = ((ObjectNode) item).deepCopy();
        if (!copy.has("modifierGroups")) copy.putArray("modifierGroups");    // CGMenuItem.getModifierGroups() loops over it
        return copy;
    }

    /** The user's stored card for a passport reward block, or null. */
    static ObjectNode passportCard(ObjectNode u, ObjectNode block) {
        for (ObjectNode card : where("passportCards", "rewardBlockId", block.path("id").asInt())) {
            if (card.path("userId").asText().equals(u.path("id").asText())) return card;
        }
        return null;
    }

    /** The user's cards for the restaurant's passport blocks (an empty card where the user has none yet); [] without a user. */
    static ArrayNode passportCardsView(ObjectNode u, int restaurantId) {
        ArrayNode cards = JSON.createArrayNode();
        if (u == null) return cards;
        for (ObjectNode block : activeRewardBlocks(restaurantId)) {
            if (!"PASSPORTLOYALTY".equals(block.path("rewardBlockType").asText())) continue;
            cards.add(passportCardView(block, passportCard(u, block)));
        }
        return cards;
    }

    /** A card as the app reads it (PassportCard): claimed items and groups in full, numberOfItems, its reward block. */
    static ObjectNode passportCardView(ObjectNode block, ObjectNode card) {
        ObjectNode view = JSON.createObjectNode();
        ArrayNode items = view.putArray("claimedItems");
        ArrayNode groups = view.putArray("claimedMenuItemGroups");
        if (card != null) {
            for (JsonNode claim : card.path("claimedItems")) {
                ObjectNode c = publicCopy((ObjectNode) claim, "menuItemId");
                c.set("menuItem", menuItemView(claim.path("menuItemId").asInt()));
                items.add(c);
            }
            for (JsonNode claim : card.path("claimedMenuItemGroups")) {
                ObjectNode c = publicCopy((ObjectNode) claim, "menuItemGroupId");
                c.set("menuItemGroup", menuItemGroupView(claim.path("menuItemGroupId").asInt()));
                groups.add(c);
            }
        }
        view.put("numberOfItems", cardItems(card));
        view.put("numberOfTimesCompleted", card == null ? 0 : card.path("numberOfTimesCompleted").asInt());
        view.put("waitingForReset", card != null && card.path("waitingForReset").asBoolean());
        view.set("rewardBlock", rewardBlockView(block));
        return view;
    }

    /** The items on a card: the claims of its items and item groups. */
    static int cardItems(ObjectNode card) {
        if (card == null) return 0;
        int n = 0;
        for (JsonNode claim : card.path("claimedItems")) n += claim.path("numberOfClaims").asInt(1);
        for (JsonNode claim : card.path("claimedMenuItemGroups")) n += claim.path("numberOfClaims").asInt(1);
        return n;
    }

    static boolean contains(JsonNode array, int value) {
        for (JsonNode v : array) {
            if (v.asInt() == value) return true;
        }
        return false;
    }

    /**
     * GET /restaurantRewardMobileAPI/redeemPOSDiscountRewardForUser?[rewardMilestoneId]&rewardId&ticketId&[userId]:
     * puts the reward on the (open) check the user is on and records the redemption:
     * {rewardRedemptionWrapper:{rewardRedemption:{redemption:{restaurant, reward, dateCreated, points}}}}.
     * With a milestone (or for a reward that costs no points) the user's card must have that milestone's items and not
     * have redeemed it yet; otherwise the reward's points come off the user's balance. What the user cannot do is
     * answered as {rewardRedemptionWrapper:{errorMessage:{message}}}, which the app shows.
     */
    static JsonNode redeemPOSDiscountReward(Request req) {
        int rewardId = req.requiredInt("rewardId");
        int ticketId = req.requiredInt("ticketId");
        Integer milestoneId = req.intParam("rewardMilestoneId");
        if (req.param("userId") == null) throw new ApiError(401, "Please log in to redeem a reward.");
        ObjectNode u = user(req.param("userId"));
        ObjectNode reward = find("rewards", rewardId, "reward");
        ObjectNode ticket = find("tickets", ticketId, "check");
        ObjectNode r = find("restaurants", ticket.path("restaurantId").asInt(), "restaurant");
        String userId = u.path("id").asText();

        if (reward.path("restaurantId").asInt() != r.path("id").asInt()) {
            return redemptionError(reward.path("name").asText() + " is not a reward of " + r.path("name").asText() + ".");
        }
        if (!reward.hasNonNull("posDiscount")) return redemptionError(reward.path("name").asText() + " cannot be put on a check.");
        if (!ticket.path("open").asBoolean()) return redemptionError("This check is closed: a reward can no longer be put on it.");
        if (!ticketUserIds(ticket).contains(userId)) return redemptionError("Please connect to this check first.");

        ObjectNode block = null;
        JsonNode milestone = null;
        for (ObjectNode b : where("rewardBlocks", "restaurantId", r.path("id").asInt())) {
            for (JsonNode m : b.path("rewardMilestones")) {
                boolean match = milestoneId != null ? m.path("id").asInt() == milestoneId
                        : reward.path("points").asInt() <= 0 && milestone == null && m.path("rewardId").asInt() == rewardId;
                if (match) {
                    block = b;
                    milestone = m;
                }
            }
        }
        if (milestoneId != null && milestone == null) throw new ApiError(404, "Unknown reward milestone " + milestoneId + ".");
        if (milestone != null && milestone.path("rewardId").asInt() != rewardId) {
            throw new ApiError(400, "Reward milestone " + milestone.path("id").asInt() + " does not earn reward " + rewardId + ".");
        }

        int points = 0;
        ObjectNode card = null;
        if (milestone != null) {
            card = passportCard(u, block);
            int have = cardItems(card);
            int need = milestone.path("numberOfItems").asInt();
            String noun = block.path(need == 1 ? "itemNounSingular" : "itemNounPlural").asText("items");
            String cardName = block.path("name").asText() + (block.path("name").asText().toLowerCase().endsWith("card") ? "" : " card");
            if (card != null && card.path("waitingForReset").asBoolean()) {
                return redemptionError("Your " + cardName + " is complete: please reset it to start again.");
            }
            if (have < need) {
                return redemptionError("You have " + have + " of the " + need + " " + noun + " on your " + cardName
                        + " that " + reward.path("name").asText() + " needs.");
            }
            if (card != null && contains(card.path("redeemedMilestoneIds"), milestone.path("id").asInt())) {
                return redemptionError("You have redeemed " + reward.path("name").asText() + " for this card already.");
            }
        } else {
            points = reward.path("points").asInt();
            int balance = pointsAt(u, r);
            if (points <= 0) return redemptionError(reward.path("name").asText() + " is not redeemed with points.");
            if (balance < points) {
                return redemptionError(reward.path("name").asText() + " needs " + points + " points; you have " + balance + ".");
            }
        }

        for (JsonNode item : ticket.path("rewardItems")) {
            if (item.path("id").asInt() == rewardId) return redemptionError(reward.path("name").asText() + " is on this check already.");
        }

        // All checked: record it.
        String now = iso(Instant.now(clock));
        if (card != null) {
            card.withArray("redeemedMilestoneIds").add(milestone.path("id").asInt());
            int highest = 0;
            for (JsonNode m : block.path("rewardMilestones")) highest = Math.max(highest, m.path("numberOfItems").asInt());
            if (milestone.path("numberOfItems").asInt() >= highest) {            // the card is complete
                card.put("numberOfTimesCompleted", card.path("numberOfTimesCompleted").asInt() + 1);
                if (block.path("canResetPassportForUser").asBoolean()) {
                    card.put("waitingForReset", true);                             // the user starts it again by hand
                } else {
                    card.putArray("claimedItems");                                 // a new card straight away
                    card.putArray("claimedMenuItemGroups");
                    card.putArray("redeemedMilestoneIds");
                }
            }
        }
        if (points > 0) u.put("points", u.path("points").asInt() - points);
        ObjectNode rewardItem = rewardView(reward);
        if (milestone != null) rewardItem.put("rewardMilestoneId", milestone.path("id").asInt());
        ticket.withArray("rewardItems").add(rewardItem);

        ObjectNode redemption = data.withArray("redemptions").addObject();
        redemption.put("id", nextId("redemptions", 7501));
        redemption.put("userId", userId);
        redemption.put("restaurantId", r.path("id").asInt());
        redemption.put("rewardId", rewardId);
        if (milestone != null) redemption.put("rewardMilestoneId", milestone.path("id").asInt());
        redemption.put("ticketId", ticketId);
        redemption.put("points", points);
        redemption.put("dateCreated", now);

        ObjectNode view = JSON.createObjectNode();
        view.put("id", redemption.path("id").asInt());
        view.set("restaurant", restaurantView(r, true, null, null));
        view.set("reward", rewardView(reward));
        view.put("dateCreated", now);
        view.put("points", points);
        return wrap("rewardRedemptionWrapper", wrap("rewardRedemption", wrap("redemption", view)));
    }

    static JsonNode redemptionError(String message) {
        return wrap("rewardRedemptionWrapper", wrap("errorMessage", JSON.createObjectNode().put("message", message)));
    }

    // ------------------------------------------------------------------ checks (tickets)

    /**
     * GET /ticketMobileAPI/getTicketByTicketId?[userId]&ticketId&[skipRefreshTicket]: the check, with the user put on it,
     * as {ticketReturn:{ticket, passportCards, currentBalance}}. ticketId is the check's id or, as a guest types it in
     * JoinCheckActivity, its check number (ticketNumber; an open check first). 404 for an unknown check. A check that is
     * closed and already claimed (or expired) cannot be joined any more: answered as {error:{message}}, which the app shows.
     */
    static JsonNode ticketByTicketId(Request req) {
        ObjectNode u = req.param("userId") == null ? null : user(req.param("userId"));
        String asked = req.required("ticketId").trim();
        ObjectNode ticket = ticketByIdOrNumber(asked);
        if (ticket == null) throw new ApiError(404, "No check " + asked + ".");
        ObjectNode r = find("restaurants", ticket.path("restaurantId").asInt(), "restaurant");

        if (u != null) {
            List<String> onIt = ticketUserIds(ticket);
            String userId = u.path("id").asText();
            if (!onIt.contains(userId)) {
                String status = ticket.path("ticketStatus").path("name").asText();
                boolean open = ticket.path("open").asBoolean();
                if (!open && !"CLOSEDUNCLAIMED".equals(status)) {
                    return wrap("error", JSON.createObjectNode().put("message", "CLOSEDEXPIRED".equals(status)
                            ? "Check " + ticket.path("ticketNumber").asText() + " has expired."
                            : "Check " + ticket.path("ticketNumber").asText() + " is closed and its points were given already."));
                }
                ticket.withArray("userIds").add(userId);
            }
            if (ticket.path("open").asBoolean()) u.put("isUserOnCheck", true);
        }

        ObjectNode ticketReturn = JSON.createObjectNode();
        ticketReturn.set("ticket", ticketView(ticket, r));
        ticketReturn.set("passportCards", passportCardsView(u, r.path("id").asInt()));
        ticketReturn.put("currentBalance", pointsAt(u, r));
        return wrap("ticketReturn", ticketReturn);
    }

    /** The ticket with this id, else the one with this check number (open ones first, then the latest); null when none. */
    static ObjectNode ticketByIdOrNumber(String asked) {
        if (!asked.matches("\\d{1,9}")) return null;
        int n = Integer.parseInt(asked);
        for (ObjectNode t : all("tickets")) {
            if (t.path("id").asInt() == n) return t;
        }
        ObjectNode best = null;
        for (ObjectNode t : all("tickets")) {
            if (t.path("ticketNumber").asInt() != n) continue;
            if (best == null || (t.path("open").asBoolean() && !best.path("open").asBoolean())
                    || (t.path("open").asBoolean() == best.path("open").asBoolean()
                        && t.path("openedAt").asText().compareTo(best.path("openedAt").asText()) > 0)) {
                best = t;
            }
        }
        return best;
    }

    /** Who is on the check (server-only "userIds"; seeded from the ticket's userId the first time). */
    static List<String> ticketUserIds(ObjectNode ticket) {
        if (!ticket.has("userIds")) {
            ArrayNode ids = ticket.putArray("userIds");
            if (ticket.hasNonNull("userId")) ids.add(ticket.path("userId").asText());
        }
        List<String> ids = new ArrayList<>();
        for (JsonNode id : ticket.path("userIds")) ids.add(id.asText());
        return ids;
    }

    /** A check as the app reads it (Ticket): with its restaurant, the users on it (first names), and the restaurant's reward blocks. */
    static ObjectNode ticketView(ObjectNode ticket, ObjectNode r) {
        ObjectNode view = publicCopy(ticket, "userIds");
        view.set("restaurant", restaurantView(r, true, null, null));
        ArrayNode users = view.putArray("users");
        for (String id : ticketUserIds(ticket)) {
            ObjectNode u = userOrNull(id);
            if (u != null) users.addObject().put("userId", id).put("firstname", u.path("firstname").asText());
        }
        view.putArray("guests");
        ArrayNode blocks = view.putArray("rewardBlocks");
        for (ObjectNode block : activeRewardBlocks(r.path("id").asInt())) blocks.add(rewardBlockView(block));
        if (!view.has("ticketItems")) view.putArray("ticketItems");
        if (!view.has("rewardItems")) view.putArray("rewardItems");
        return view;
    }

    // ------------------------------------------------------------------ restaurant details


    // ------------------------------------------------------------------ account


    // ------------------------------------------------------------------ online ordering

    /** GET /userMobileAPI/getCreditCardsForUser?userId: {userCreditCards}, the cards the user has saved. */
    static JsonNode creditCardsForUser(Request req) {
        return wrap("userCreditCards", user(req.param("userId")).withArray("userCreditCards").deepCopy());
    }


    // ------------------------------------------------------------------ loyalty

    /**
     * GET /restaurantRewardAPI/getRewardsAndRewardBlocksForRestaurantGroup?restaurantGroupId&[showItems]&[userId]: as
     * getRewardsAndRewardBlocks, for all restaurants of the group, plus the group's connectReward and currentTiers (none kept).
     */
    static JsonNode groupRewardsAndRewardBlocks(Request req) {
        ObjectNode group = find("restaurantGroups", req.requiredInt("restaurantGroupId"), "restaurant group");
        ObjectNode w = JSON.createObjectNode();
        for (String key : new String[] {"rewards", "rewardBlocks", "passportCards", "redeemedMilestones"}) w.putArray(key);
        int balance = 0;
        for (ObjectNode r : where("restaurants", "restaurantGroupId", group.path("id").asInt())) {
            Map<String, String> params = new HashMap<>(req.params);
            params.put("restaurantId", r.path("id").asText());
            JsonNode one = rewardsAndRewardBlocks(new Request(req.method, req.path, params, null)).path("rewardWrapper");
            for (String key : new String[] {"rewards", "rewardBlocks", "passportCards", "redeemedMilestones"}) w.withArray(key).addAll((ArrayNode) one.path(key));
            balance = one.path("currentBalance").asInt();
        }
        w.put("currentBalance", balance);
        if (group.has("connectReward")) w.set("connectReward", group.path("connectReward").deepCopy());
        w.putArray("currentTiers");
        return wrap("rewardWrapper", w);
    }

    /**
     * GET /ticketMobileAPI/getCurrentTicketForUser?userId&groupId: {ticketReturn:{ticket, passportCards, currentBalance}} for
     * the latest open check of the group that the user is on (else the latest closed, unclaimed one); without one, no ticket.
     */
    static JsonNode currentTicketForUser(Request req) {
        ObjectNode u = user(req.param("userId"));
        Integer groupId = req.intParam("groupId");
        ObjectNode best = null;
        for (ObjectNode t : all("tickets")) {
            ObjectNode r = find("restaurants", t.path("restaurantId").asInt(), "restaurant");
            if (groupId != null && r.path("restaurantGroupId").asInt() != groupId) continue;
            if (!ticketUserIds(t).contains(u.path("id").asText())) continue;
            if (!t.path("open").asBoolean() && !"CLOSEDUNCLAIMED".equals(t.path("ticketStatus").path("name").asText())) continue;
            if (best == null || t.path("open").asBoolean() && !best.path("open").asBoolean()
                    || t.path("open").asBoolean() == best.path("open").asBoolean() && t.path("openedAt").asText().compareTo(best.path("openedAt").asText()) > 0) {
                best = t;
            }
        }
        u.put("isUserOnCheck", best != null && best.path("open").asBoolean());
        ObjectNode ticketReturn = JSON.createObjectNode();
        if (best != null) {
            ObjectNode r = find("restaurants", best.path("restaurantId").asInt(), "restaurant");
            ticketReturn.set("ticket", ticketView(best, r));
            ticketReturn.set("passportCards", passportCardsView(u, r.path("id").asInt()));
            ticketReturn.put("currentBalance", pointsAt(u, r));
        }
        return wrap("ticketReturn", ticketReturn);
    }

    /**
     * GET /offerMobileAPI/listByUser?restaurantGroupId&userId: {userOffers:[{expirationDate, quantity, offer:{id, active,
     * expirationDate, reward}}]}, the user's active offers of the group that have not expired (seed "userOffers").
     */
    static JsonNode offersByUser(Request req) {
        ObjectNode u = user(req.param("userId"));
        int groupId = req.requiredInt("restaurantGroupId");
        ArrayNode offers = JSON.createArrayNode();
        for (ObjectNode o : where("userOffers", "restaurantGroupId", groupId)) {
            if (!o.path("userId").asText().equals(u.path("id").asText()) || !o.path("active").asBoolean()) continue;
            if (!Instant.parse(o.path("expirationDate").asText()).isAfter(Instant.now(clock))) continue;
            ObjectNode offer = publicCopy(o, "userId", "restaurantGroupId", "rewardId", "quantity");
            offer.set("reward", rewardView(find("rewards", o.path("rewardId").asInt(), "reward")));
            offers.addObject().put("expirationDate", o.path("expirationDate").asText()).put("quantity", o.path("quantity").asInt(1)).set("offer", offer);
        }
        return wrap("userOffers", offers);
    }

    /** GET /restaurantRewardMobileAPI/redeemRewardForUser?rewardId&userId: redeems a reward for its points, shown to the server. */
    static JsonNode redeemRewardForUser(Request req) {
        return redeemWithoutCheck(req, false);
    }

    /** GET /restaurantRewardMobileAPI/redeemAutoClaimReward?rewardId&userId: a counter auto-claim reward, for points or a complete card. */
    static JsonNode redeemAutoClaimReward(Request req) {
        return redeemWithoutCheck(req, true);
    }

    /** GET /restaurantRewardMobileAPI/redeemPassportRewardForUser?rewardId&rewardMilestoneId&userId: a milestone's reward of a card. */
    static JsonNode redeemPassportRewardForUser(Request req) {
        req.requiredInt("rewardMilestoneId");
        return redeemWithoutCheck(req, false);
    }

    /**
     * Redeems a reward off the check, answered as redeemPOSDiscountRewardForUser answers: with a milestone (given, or for an
     * auto-claim reward that costs no points, the one that earns it) the card must have its items and not have redeemed it
     * (it is marked redeemed, a complete card waits for its reset or starts again); otherwise the reward's points come off.
     */
    static JsonNode redeemWithoutCheck(Request req, boolean counter) {
        int rewardId = req.requiredInt("rewardId");
        Integer milestoneId = req.intParam("rewardMilestoneId");
        if (req.param("userId") == null) throw new ApiError(401, "Please log in to redeem a reward.");
        ObjectNode u = user(req.param("userId"));
        ObjectNode reward = find("rewards", rewardId, "reward");
        ObjectNode r = find("restaurants", reward.path("restaurantId").asInt(), "restaurant");
        String name = reward.path("name").asText();
        if (counter && !reward.path("isCounterAutoRedeem").asBoolean()) return redemptionError(name + " is not claimed at the counter.");
        ObjectNode block = null;
        JsonNode milestone = null;
        for (ObjectNode b : all("rewardBlocks")) {
            for (JsonNode m : b.path("rewardMilestones")) {
                if (milestoneId != null ? m.path("id").asInt() == milestoneId : counter && reward.path("points").asInt() <= 0 && m.path("rewardId").asInt() == rewardId) {
                    block = b;
                    milestone = m;
                }
            }
        }
        if (milestoneId != null && (milestone == null || milestone.path("rewardId").asInt() != rewardId)) {
            throw new ApiError(404, "Reward " + rewardId + " has no reward milestone " + milestoneId + ".");
        }
        int points = 0;
        if (milestone != null) {
            ObjectNode card = passportCard(u, block);
            int need = milestone.path("numberOfItems").asInt();
            if (card != null && contains(card.path("redeemedMilestoneIds"), milestone.path("id").asInt())) {
                return redemptionError("You have redeemed " + name + " for this card already.");
            }
            if (cardItems(card) < need) {
                return redemptionError("You have " + cardItems(card) + " of the " + need + " " + block.path("itemNounPlural").asText("items")
                        + " on your " + block.path("name").asText() + " that " + name + " needs.");
            }
            card.withArray("redeemedMilestoneIds").add(milestone.path("id").asInt());
            int highest = 0;
            for (JsonNode m : block.path("rewardMilestones")) highest = Math.max(highest, m.path("numberOfItems").asInt());
            if (need >= highest) {
                card.put("numberOfTimesCompleted", card.path("numberOfTimesCompleted").asInt() + 1);
                if (block.path("canResetPassportForUser").asBoolean()) card.put("waitingForReset", true);
                else emptyCard(card);
            }
        } else {
            points = reward.path("points").asInt();
            if (points <= 0) return redemptionError(name + " is not redeemed with points.");
            if (pointsAt(u, r) < points) return redemptionError(name + " needs " + points + " points; you have " + pointsAt(u, r) + ".");
            u.put("points", u.path("points").asInt() - points);
        }
        String now = iso(Instant.now(clock));
        ObjectNode redemption = data.withArray("redemptions").addObject();
        redemption.put("id", nextId("redemptions", 7501));
        redemption.put("userId", u.path("id").asText());
        redemption.put("restaurantId", r.path("id").asInt());
        redemption.put("rewardId", rewardId);
        if (milestone != null) redemption.put("rewardMilestoneId", milestone.path("id").asInt());
        redemption.put("points", points);
        redemption.put("dateCreated", now);
        ObjectNode view = JSON.createObjectNode();
        view.put("id", redemption.path("id").asInt());
        view.set("restaurant", restaurantView(r, true, null, null));
        view.set("reward", rewardView(reward));
        view.put("dateCreated", now);
        view.put("points", points);
        return wrap("rewardRedemptionWrapper", wrap("rewardRedemption", wrap("redemption", view)));
    }

    /** A card started again: no claims, no redeemed milestones (the stored shape of seed "passportCards"). */
    static void emptyCard(ObjectNode card) {
        card.putArray("claimedItems");
        card.putArray("claimedMenuItemGroups");
        card.putArray("redeemedMilestoneIds");
        card.put("waitingForReset", false);
    }

    /** GET /userPassportCardMobileAPI/getCardForUserAndRewardBlock?userId&rewardBlockId&[fullRefresh]&[showItems]: {passportCard, numberOfTimesCompleted}. */
    static JsonNode cardForUserAndRewardBlock(Request req) {
        ObjectNode u = user(req.param("userId"));
        ObjectNode block = find("rewardBlocks", req.requiredInt("rewardBlockId"), "reward block");
        ObjectNode view = passportCardView(block, passportCard(u, block));
        ObjectNode answer = wrap("passportCard", view);
        answer.put("numberOfTimesCompleted", view.path("numberOfTimesCompleted").asInt());
        return answer;
    }

    /**
     * GET /userPassportCardMobileAPI/resetPassportForUser?rewardBlockId&userId: empties a complete card (one waiting for its
     * reset, or with the items of its highest milestone) and answers it as getCardForUserAndRewardBlock; 400 for one that is not.
     */
    static JsonNode resetPassportForUser(Request req) {
        ObjectNode u = user(req.param("userId"));
        ObjectNode block = find("rewardBlocks", req.requiredInt("rewardBlockId"), "reward block");
        ObjectNode card = passportCard(u, block);
        int highest = 0;
        for (JsonNode m : block.path("rewardMilestones")) highest = Math.max(highest, m.path("numberOfItems").asInt());
        if (card == null || !card.path("waitingForReset").asBoolean() && cardItems(card) < highest) {
            throw new ApiError(400, "Your " + block.path("name").asText() + " is not complete yet: it has " + cardItems(card) + " of " + highest + ".");
        }
        if (!card.path("waitingForReset").asBoolean()) card.put("numberOfTimesCompleted", card.path("numberOfTimesCompleted").asInt() + 1);
        emptyCard(card);
        return cardForUserAndRewardBlock(req);
    }

    static final String[] CONNECTIONS = {"email", "facebook", "twitter", "instagram"};

    /**
     * The user's connection rewards at a restaurant ("restaurantId") or a group ("restaurantGroupId"): {userConnectReward:
     * {emailPoints.., emailCompleted..}}; points come from the restaurant's connectionXxxPoints or the group's connectReward.
     * Done connections are kept in "userConnections" {userId, restaurantId | restaurantGroupId, connectionType, dateCreated}.
     */
    static JsonNode connectInfo(Request req, String key) {
        ObjectNode owner = find(key.equals("restaurantId") ? "restaurants" : "restaurantGroups", req.requiredInt(key), "restaurant");
        ObjectNode u = req.param("userId") == null ? null : user(req.param("userId"));
        ObjectNode info = JSON.createObjectNode();
        for (String type : CONNECTIONS) {
            String cap = Character.toUpperCase(type.charAt(0)) + type.substring(1);
            JsonNode points = key.equals("restaurantId") ? owner.path("connection" + cap + "Points") : owner.path("connectReward").path(type + "Points");
            if (!points.isMissingNode()) info.put(type + "Points", points.asInt());
            ObjectNode done = u == null ? null : connection(u, key, owner, type);
            if (done != null) info.put(type + "Completed", done.path("dateCreated").asText());
        }
        return wrap("userConnectReward", info);
    }

    static ObjectNode connection(ObjectNode u, String key, ObjectNode owner, String type) {
        for (ObjectNode c : where("userConnections", key, owner.path("id").asInt())) {
            if (c.path("userId").asText().equals(u.path("id").asText()) && c.path("connectionType").asText().equals(type)) return c;
        }
        return null;
    }

    /** Rewards a connection (connectionType email, facebook, twitter or instagram) once: its points go to the user; 422 the second time. */
    static JsonNode rewardConnection(Request req, String key) {
        if (req.param("userId") == null) throw new ApiError(401, "Please log in to earn points.");
        ObjectNode u = user(req.param("userId"));
        boolean restaurant = key.equals("restaurantId");
        ObjectNode owner = find(restaurant ? "restaurants" : "restaurantGroups", req.requiredInt(key), "restaurant");
        String type = req.required("connectionType");
        String cap = type.isEmpty() ? "" : Character.toUpperCase(type.charAt(0)) + type.substring(1);
        boolean active = restaurant ? owner.path("connection" + cap + "Active").asBoolean() : owner.path("connectReward").path(type + "Active").asBoolean();
        if (!Arrays.asList(CONNECTIONS).contains(type) || !active) throw new ApiError(400, owner.path("name").asText() + " gives no points for " + type + ".");
        if (connection(u, key, owner, type) != null) throw new ApiError(422, "You have earned the points for " + type + " already.");
        ObjectNode c = data.withArray("userConnections").addObject();
        c.put("userId", u.path("id").asText());
        c.put(key, owner.path("id").asInt());
        c.put("connectionType", type);
        c.put("dateCreated", iso(Instant.now(clock)));
        int points = restaurant ? owner.path("connection" + cap + "Points").asInt() : owner.path("connectReward").path(type + "Points").asInt();
        u.put("points", u.path("points").asInt() + points);
        return connectInfo(req, key);
    }


    // ------------------------------------------------------------------ checks at the table


    // ------------------------------------------------------------------ ids and times

    /** One more than the highest "id" in the list (first when it is empty). */
    static int nextId(String list, int first) {
        int max = first - 1;
        for (ObjectNode item : all(list)) max = Math.max(max, item.path("id").asInt());
        return max + 1;
    }

    /** An instant as the seed writes dates: ISO-8601 in UTC, to the second (Jackson reads it into java.util.Date). */
    static String iso(Instant t) {
        return t.truncatedTo(ChronoUnit.SECONDS).toString();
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
