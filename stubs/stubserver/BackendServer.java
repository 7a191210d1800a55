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

    /** One call: takes the request, returns the JSON body of a 200 answer (a text node: an HTML page), or throws ApiError. */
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
        api("/restaurantVisitMobileAPI/saveNonWaitFeedback", BackendServer::saveNonWaitFeedback);
        api("/userMobileAPI/getRestaurantPreferencesForUser", BackendServer::restaurantPreferencesForUser);
        api("/userMobileAPI/saveRestaurantPreferencesForUser", BackendServer::saveRestaurantPreferencesForUser);
        api("/userMobileAPI/addGiftCard", BackendServer::addGiftCard);
        api("/userMobileAPI/removeGiftCard", BackendServer::removeGiftCard);
        api("/userGiftCardMobileAPI/show", BackendServer::showGiftCard);
        routePrefix("/restservice/rs/beer/", BackendServer::beers);                  // menu-service.example
        routePrefix("/restservice/rs/alleventsloc/l=", BackendServer::events);      // events-partner.example

        // account: profile, phone verification, visits, check-ins
        api("/userMobileAPI/update", BackendServer::updateUser);
        api("/TagAPI/listTagsForUserAndRestaurantGroup", BackendServer::tagsForUser);
        api("/registrationMobileAPI/resendWelcomeTextMessage", BackendServer::resendWelcomeText);
        api("/registrationMobileAPI/checkPhoneNumberVerification", BackendServer::checkPhoneVerification);
        api("/restaurantVisitMobileAPI/getVisitsAndFeedForUser", BackendServer::visitsAndFeedForUser);
        api("/rewardCheckInMobileAPI/getCheckInsForUser", BackendServer::checkInsForUser);
        routePrefix(PREFIX + "/rr/", req -> visitPage(req, "reservations"));
        routePrefix(PREFIX + "/rwl/", req -> visitPage(req, "waitList"));

        // online ordering: menu, items, cart, price check, place, payment methods
        api("/userMobileAPI/getCreditCardsForUser", BackendServer::creditCardsForUser);
        api("/menuCategoryMobileAPI/listByMenu", BackendServer::menuCategoriesByMenu);
        api("/menuCategoryMobileAPI/getMenuItem", BackendServer::menuItem);
        api("/cartViewAPI/list", BackendServer::cartViewItems);
        api("/ticketMobileAPI/priceCheck", BackendServer::priceCheck);
        api("/ticketMobileAPI/create", BackendServer::createTicket);
        api("/ticketMobileAPI/placeTakeOutLater", BackendServer::placeTakeOutLater);
        api("/ticketMobileAPI/submitTokenizedPaymentForTicket", BackendServer::submitTokenizedPayment);
        api("/userMobileAPI/removeCreditCard", BackendServer::removeCreditCard);
        routePrefix("/v1/payment_methods/", BackendServer::spreedlyRecache);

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
        api("/ticketMobileAPI/removeUserFromTicket", BackendServer::removeUserFromTicket);
        api("/ticketMobileAPI/getTicketByTicketIdFromPOS", BackendServer::ticketFromPOS);
        api("/ticketMobileAPI/onlySubmitTokenizedPaymentForTicket", BackendServer::payTicket);
        api("/ticketMobileAPI/getTicketsForUserForRestaurant", BackendServer::ticketsForUserForRestaurant);
        api("/serverMobileAPI/getServersForRestaurant", BackendServer::serversForRestaurant);
        api("/userPassportCardMobileAPI/claimMenuItem", req -> claim(req, "menuItemId", true));
        api("/userPassportCardMobileAPI/claimMenuItemGroup", req -> claim(req, "menuItemGroupId", true));
        api("/userPassportCardMobileAPI/unclaimMenuItem", req -> claim(req, "menuItemId", false));
        api("/userPassportCardMobileAPI/unclaimMenuItemGroup", req -> claim(req, "menuItemGroupId", false));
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

    /** POST /userMobileAPI/login?email, the password in the form body: {users:[user]}; 404 for an unknown email, 403 for a wrong password. */
    static JsonNode login(Request req) {
        String email = req.required("email").trim();
        String password = req.required("password");
        ObjectNode u = userByEmail(email);
        if (u == null) throw new ApiError(404, "No account has the email " + email + ".");
        if (!u.path("password").asText().equals(password)) throw new ApiError(403, "Wrong password.");
        return usersAnswer(u);
    }

    /**
     * POST /registrationMobileAPI/signUp?email&firstname&lastname&mobilePhoneNumber&groupId, the password in the form body: creates the user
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
        int quotedWait = estimatedWait(r);
        ObjectNode entry = data.withArray("waitList").addObject();
        entry.put("id", nextId("waitList", 3001));
        entry.put("restaurantId", r.path("id").asInt());
        entry.put("userId", userId);
        entry.put("uniqueId", UUID.randomUUID().toString());
        entry.put("name", req.param("name") != null ? req.param("name") : u.path("firstname").asText());
        entry.put("lastname", req.param("lastname") != null ? req.param("lastname") : u.path("lastname").asText());
        entry.put("email", req.param("email") != null ? req.param("email") : u.path("username").asText());
        entry.put("numberInParty", party);
        entry.put("quotedWait", quotedWait);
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

    /**
     * GET /rr/<uniqueId> and /rwl/<uniqueId> (My Visits opens them in WebActivity): the reservation or wait list entry as a
     * plain HTML page: restaurant, date and time or the wait quoted when the party joined, party size, name and notes.
     * 404 for an unknown id.
     */
    static JsonNode visitPage(Request req, String list) {
        String uniqueId = req.path.substring(req.path.lastIndexOf('/') + 1);
        for (ObjectNode row : all(list)) {
            if (!row.path("uniqueId").asText().equals(uniqueId)) continue;
            String when = row.has("reservationDate")
                    ? Instant.parse(row.path("reservationDate").asText()).atZone(ZONE).format(java.time.format.DateTimeFormatter.ofPattern("EEEE, MMMM d, yyyy 'at' h:mm a"))
                    : "Quoted wait: " + row.path("quotedWait").asInt() + " minutes";
            StringBuilder html = new StringBuilder("<html><body><h1>").append(html(find("restaurants", row.path("restaurantId").asInt(), "restaurant").path("name").asText()))
                    .append("</h1><p>").append(when).append("</p><p>Party of ").append(row.path("numberInParty").asInt())
                    .append("</p><p>Name: ").append(html((row.path("name").asText("") + " " + row.path("lastname").asText("")).trim())).append("</p>");
            if (row.hasNonNull("visitNotes")) html.append("<p>Notes: ").append(html(row.path("visitNotes").asText())).append("</p>");
            return JSON.getNodeFactory().textNode(html.append("</body></html>").toString());
        }
        throw new ApiError(404, "No such page: " + req.path);
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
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

        for (JsonNode item : ticket.path("rewardItems")) {
            if (item.path("id").asInt() == rewardId) return redemptionError(reward.path("name").asText() + " is on this check already.");
        }
        return redeem(u, r, reward, block, milestone, ticket);
    }

    /**
     * Redeems the reward for the user, on the check when there is one: with a milestone the user's card must have its items
     * and not have redeemed it (it is marked redeemed; a complete card waits for its reset, or starts again where the block
     * has no reset); otherwise the reward's points come off the balance. Records the redemption and answers it, or answers
     * why not as redemptionError.
     */
    static JsonNode redeem(ObjectNode u, ObjectNode r, ObjectNode reward, ObjectNode block, JsonNode milestone, ObjectNode ticket) {
        String name = reward.path("name").asText();
        int points = 0;
        if (milestone != null) {
            ObjectNode card = passportCard(u, block);
            int have = cardItems(card);
            int need = milestone.path("numberOfItems").asInt();
            String noun = block.path(need == 1 ? "itemNounSingular" : "itemNounPlural").asText("items");
            String cardName = block.path("name").asText() + (block.path("name").asText().toLowerCase().endsWith("card") ? "" : " card");
            if (card != null && contains(card.path("redeemedMilestoneIds"), milestone.path("id").asInt())) {
                return redemptionError("You have redeemed " + name + " for this card already.");
            }
            if (card != null && card.path("waitingForReset").asBoolean()) {
                return redemptionError("Your " + cardName + " is complete: please reset it to start again.");
            }
            if (have < need) {
                return redemptionError("You have " + have + " of the " + need + " " + noun + " on your " + cardName + " that " + name + " needs.");
            }
            card.withArray("redeemedMilestoneIds").add(milestone.path("id").asInt());
            int highest = 0;
            for (JsonNode m : block.path("rewardMilestones")) highest = Math.max(highest, m.path("numberOfItems").asInt());
            if (need >= highest) {                                                 // the card is complete
                card.put("numberOfTimesCompleted", card.path("numberOfTimesCompleted").asInt() + 1);
                if (block.path("canResetPassportForUser").asBoolean()) card.put("waitingForReset", true);   // the user starts it again by hand
                else emptyCard(card);                                                                      // a new card straight away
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
        redemption.put("rewardId", reward.path("id").asInt());
        if (milestone != null) redemption.put("rewardMilestoneId", milestone.path("id").asInt());
        if (ticket != null) {
            redemption.put("ticketId", ticket.path("id").asInt());
            ObjectNode rewardItem = rewardView(reward);
            if (milestone != null) rewardItem.put("rewardMilestoneId", milestone.path("id").asInt());
            ticket.withArray("rewardItems").add(rewardItem);
        }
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
        markClaims(view);
        return view;
    }

    // ------------------------------------------------------------------ restaurant details

    /**
     * GET /restaurantVisitMobileAPI/saveNonWaitFeedback?id&[name]&[email]&overallRating&tasteRating&presentationRating&
     * ambianceRating&serviceRating&[comments]: stores the feedback for restaurant id; when the email is a user's, it is
     * kept as a visit of that user too. Answers {feedback, visits:[visit]} (visits empty without a user). 400 for an email
     * that is not one, or a rating outside 0..100.
     */
    static JsonNode saveNonWaitFeedback(Request req) {
        ObjectNode r = find("restaurants", req.requiredInt("id"), "restaurant");
        String email = req.param("email");
        if (email != null && !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new ApiError(400, "Not an email address: " + email);
        ObjectNode feedback = data.withArray("feedback").addObject();
        feedback.put("id", nextId("feedback", 7101));
        feedback.put("restaurantId", r.path("id").asInt());
        feedback.put("name", req.param("name"));
        feedback.put("contact", email);
        for (String rating : new String[]{"overallRating", "tasteRating", "presentationRating", "ambianceRating", "serviceRating"}) {
            int value = req.requiredInt(rating);
            if (value < 0 || value > 100) throw new ApiError(400, rating + " must be 0 to 100.");
            feedback.put(rating, value);
        }
        feedback.put("comments", req.param("comments"));
        feedback.put("dateCreated", iso(Instant.now(clock)));
        ObjectNode answer = JSON.createObjectNode();
        answer.set("feedback", publicCopy(feedback, "restaurantId", "name"));
        ArrayNode visits = answer.putArray("visits");
        ObjectNode u = email == null ? null : userByEmail(email);
        if (u != null) {
            ObjectNode visit = newVisit(r, u);
            visit.set("feedback", answer.get("feedback"));
            visits.add(visitView(visit));
        }
        return answer;
    }

    /** GET /userMobileAPI/getRestaurantPreferencesForUser?phoneNumber&restaurantId: {guests:{preferences}} (null when none are saved). */
    static JsonNode restaurantPreferencesForUser(Request req) {
        ObjectNode guest = JSON.createObjectNode();
        ObjectNode saved = guestPreferences(req);
        guest.set("preferences", saved == null ? null : saved.get("preferences"));
        return wrap("guests", guest);
    }

    /** GET /userMobileAPI/saveRestaurantPreferencesForUser?phoneNumber&restaurantId&preferences: keeps them and answers {guests:{preferences}}. */
    static JsonNode saveRestaurantPreferencesForUser(Request req) {
        ObjectNode saved = guestPreferences(req);
        if (saved == null) {
            saved = data.withArray("guestPreferences").addObject();
            saved.put("restaurantId", req.requiredInt("restaurantId"));
            saved.put("phoneNumber", phoneDigits(req.param("phoneNumber")));
        }
        saved.put("preferences", req.param("preferences") == null ? "" : req.param("preferences"));
        return wrap("guests", publicCopy(saved, "restaurantId", "phoneNumber"));
    }

    /** The guest's saved preferences at the restaurant (by phone number), or null; 400 without a phone number, 404 for an unknown restaurant. */
    static ObjectNode guestPreferences(Request req) {
        int restaurantId = find("restaurants", req.requiredInt("restaurantId"), "restaurant").path("id").asInt();
        String phone = phoneDigits(req.required("phoneNumber"));
        for (ObjectNode saved : where("guestPreferences", "restaurantId", restaurantId)) {
            if (saved.path("phoneNumber").asText().equals(phone)) return saved;
        }
        return null;
    }

    /**
     * POST /userMobileAPI/addGiftCard?userId&cardNumber&restaurantId: the existing, not yet held card with that number
     * becomes the user's; answers {user}. 404 for an unknown card number, 422 when a user holds it already.
     */
    static JsonNode addGiftCard(Request req) {
        ObjectNode u = user(req.param("userId"));
        String number = req.required("cardNumber").trim();
        for (ObjectNode holder : all("users")) {
            for (JsonNode held : holder.withArray("userGiftCards")) {
                if (held.path("cardNumber").asText().equals(number)) throw new ApiError(422, "The gift card " + number + " is linked already.");
            }
        }
        ArrayNode pool = data.withArray("giftCards");
        for (int i = 0; i < pool.size(); i++) {
            if (!pool.get(i).path("cardNumber").asText().equals(number)) continue;
            ObjectNode card = (ObjectNode) pool.remove(i);
            card.put("id", nextGiftCardId());
            card.put("isDefault", u.withArray("userGiftCards").size() == 0);
            u.withArray("userGiftCards").add(card);
            return wrap("user", userView(u));
        }
        throw new ApiError(404, "No gift card has the number " + number + ".");
    }

    /** POST /userMobileAPI/removeGiftCard?userId&giftCardId: unlinks the user's card (it can be added again); answers {user}. 404 when the user holds no such card. */
    static JsonNode removeGiftCard(Request req) {
        ObjectNode u = user(req.param("userId"));
        int id = req.requiredInt("giftCardId");
        ArrayNode cards = u.withArray("userGiftCards");
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).path("id").asInt() != id) continue;
            ObjectNode card = (ObjectNode) cards.remove(i);
            card.remove(Arrays.asList("id", "isDefault"));
            data.withArray("giftCards").add(card);
            return wrap("user", userView(u));
        }
        throw new ApiError(404, "No linked gift card " + id + ".");
    }

    /** GET /userGiftCardMobileAPI/show?giftCardId: {giftCard}, a linked card with its balance now; 404 for an unknown one. */
    static JsonNode showGiftCard(Request req) {
        int id = req.requiredInt("giftCardId");
        for (ObjectNode u : all("users")) {
            for (JsonNode card : u.withArray("userGiftCards")) {
                if (card.path("id").asInt() == id) return wrap("giftCard", card.deepCopy());
            }
        }
        throw new ApiError(404, "No linked gift card " + id + ".");
    }

    static int nextGiftCardId() {
        int max = 8000;
        for (ObjectNode u : all("users")) {
            for (JsonNode card : u.withArray("userGiftCards")) max = Math.max(max, card.path("id").asInt());
        }
        return max + 1;
    }

    /**
     * menu-service.example GET /restservice/rs/beer/s=name (every beer) and /restservice/rs/beer/locid={partner id}/t=0/s=name
     * (the beers on tap at that location): {beers}, sorted by name. 404 for a location the feed does not know.
     */
    static JsonNode beers(Request req) {
        Matcher m = Pattern.compile("/restservice/rs/beer/(?:locid=([^/]*)/t=0/)?s=name").matcher(req.path);
        if (!m.matches()) throw new ApiError(404, "No such feed: " + req.path);
        String location = m.group(1);
        if (location != null && !partnerLocation(location)) throw new ApiError(404, "Unknown location " + location + ".");
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode beer : all("beers")) {
            boolean here = location == null;
            for (JsonNode id : beer.path("locationIds")) here |= id.asText().equals(location);
            if (here) found.add(publicCopy(beer, "id", "locationIds"));
        }
        found.sort(Comparator.comparing(b -> b.path("name").asText()));
        return wrap("beers", JSON.createArrayNode().addAll(found));
    }

    /** events-partner.example GET /restservice/rs/alleventsloc/l={partner id}: {events} at that location; 404 for an unknown one. */
    static JsonNode events(Request req) {
        String location = req.path.substring("/restservice/rs/alleventsloc/l=".length());
        if (!partnerLocation(location)) throw new ApiError(404, "Unknown location " + location + ".");
        ArrayNode events = JSON.createArrayNode();
        for (ObjectNode event : all("events")) {
            if (event.path("locationId").asText().equals(location)) events.add(publicCopy(event, "id", "locationId"));
        }
        return wrap("events", events);
    }

    /** A partner location id is one of a restaurant's thirdPartyPartnerId. */
    static boolean partnerLocation(String location) {
        for (ObjectNode r : all("restaurants")) {
            if (r.path("thirdPartyPartnerId").asText().equals(location)) return true;
        }
        return false;
    }


    // ------------------------------------------------------------------ account

    /**
     * POST /userMobileAPI/update?userId&firstname&lastname&email&allergies&birthdayMonth&birthdayDay&[mobilePhoneNumber]:
     * keeps the profile and answers {user} (with the password, which the app takes from this answer). A birthday, once
     * set, stays. A new mobilePhoneNumber is not verified and has had no code sent yet. 422 when the email is another
     * account's.
     */
    static JsonNode updateUser(Request req) {
        ObjectNode u = user(req.param("userId"));
        String email = req.param("email") == null ? u.path("username").asText() : req.param("email").trim();
        ObjectNode other = userByEmail(email);
        if (other != null && other != u) throw new ApiError(422, "An account with the email " + email + " exists already.");
        u.put("username", email);
        if (req.param("firstname") != null) u.put("firstname", req.param("firstname").trim());
        if (req.param("lastname") != null) u.put("lastname", req.param("lastname").trim());
        u.put("allergies", req.param("allergies") == null ? "" : req.param("allergies"));
        if (u.path("birthdayMonth").isNull() && req.param("birthdayMonth") != null) {
            u.put("birthdayMonth", req.requiredInt("birthdayMonth"));
            u.put("birthdayDay", req.requiredInt("birthdayDay"));
        }
        String phone = req.param("mobilePhoneNumber") == null ? null : phoneDigits(req.param("mobilePhoneNumber"));
        if (phone != null && !phone.equals(u.path("cellphone1").asText())) {
            if (phone.length() != 10) throw new ApiError(400, "The mobile phone number needs 10 digits.");
            u.put("cellphone1", phone);
            u.put("phoneNumberVerified", false);
            u.put("numberOfRegCodeGenerated", 0);
        }
        return wrap("user", userView(u).put("password", u.path("password").asText()));
    }

    /** GET /TagAPI/listTagsForUserAndRestaurantGroup?userId&restaurantGroupId: {tags}, the group's tags that the user carries. */
    static JsonNode tagsForUser(Request req) {
        String userId = user(req.param("userId")).path("id").asText();
        ArrayNode tags = JSON.createArrayNode();
        for (ObjectNode tag : where("tags", "restaurantGroupId", req.requiredInt("restaurantGroupId"))) {
            for (JsonNode id : tag.path("userIds")) {
                if (id.asText().equals(userId)) tags.add(publicCopy(tag, "restaurantGroupId", "userIds"));
            }
        }
        return wrap("tags", tags);
    }

    /** GET /registrationMobileAPI/resendWelcomeTextMessage?userId: sends one more code (3 at most) and answers {user}. */
    static JsonNode resendWelcomeText(Request req) {
        ObjectNode u = user(req.param("userId"));
        if (u.path("numberOfRegCodeGenerated").asInt() > 2) throw new ApiError(422, "You have reached the limit of verification texts.");
        u.put("numberOfRegCodeGenerated", u.path("numberOfRegCodeGenerated").asInt() + 1);
        return wrap("user", userView(u));
    }

    /**
     * GET /registrationMobileAPI/checkPhoneNumberVerification?userId: {user}. No text is really sent here: the guest's
     * confirming counts as entering the code, so the phone becomes verified once a code has been sent to its number.
     */
    static JsonNode checkPhoneVerification(Request req) {
        ObjectNode u = user(req.param("userId"));
        if (u.path("numberOfRegCodeGenerated").asInt() > 0) u.put("phoneNumberVerified", true);
        return wrap("user", userView(u));
    }

    /**
     * GET /restaurantVisitMobileAPI/getVisitsAndFeedForUser?userId&phoneNumber&groupId&[filter]: {activity:{visits,
     * userActivities}}, the user's visits and activity at the group's restaurants, newest first; filter=pointsearned
     * keeps the activity that earned points (server-only "points").
     */
    static JsonNode visitsAndFeedForUser(Request req) {
        String userId = user(req.param("userId")).path("id").asText();
        int groupId = req.requiredInt("groupId");
        ObjectNode activity = JSON.createObjectNode();
        ArrayNode visits = activity.putArray("visits");
        for (ObjectNode visit : newestFirst(all("visits"))) {
            ObjectNode r = find("restaurants", visit.path("restaurantId").asInt(), "restaurant");
            if (visit.path("userId").asText().equals(userId) && r.path("restaurantGroupId").asInt() == groupId) visits.add(visitView(visit));
        }
        ArrayNode feed = activity.putArray("userActivities");
        for (ObjectNode item : newestFirst(where("userActivities", "restaurantGroupId", groupId))) {
            if (!item.path("userId").asText().equals(userId) || ("pointsearned".equals(req.param("filter")) && item.path("points").asInt() <= 0)) continue;
            ObjectNode view = publicCopy(item, "userId", "restaurantGroupId", "points");
            if (item.hasNonNull("restaurantId")) {
                ObjectNode r = find("restaurants", item.path("restaurantId").asInt(), "restaurant");
                view.put("restaurantName", r.path("name").asText());
                view.put("restaurantPrimaryPhotoURL", r.path("primaryPhotoURL").asText());
            }
            feed.add(view);
        }
        return wrap("activity", activity);
    }

    /** The items by dateCreated, newest first. */
    static List<ObjectNode> newestFirst(List<ObjectNode> items) {
        items.sort(Comparator.comparing((ObjectNode o) -> o.path("dateCreated").asText()).reversed());
        return items;
    }

    /**
     * GET /rewardCheckInMobileAPI/getCheckInsForUser?userId&offset&groupId: {checkIns:[{restaurant, points}]}, a page of 20
     * of the group's restaurants the user has visited (latest visit first), each with the user's point balance there.
     */
    static JsonNode checkInsForUser(Request req) {
        ObjectNode u = user(req.param("userId"));
        int groupId = req.requiredInt("groupId");
        List<ObjectNode> checkIns = new ArrayList<>();
        List<Integer> seen = new ArrayList<>();
        for (ObjectNode visit : newestFirst(all("visits"))) {
            ObjectNode r = find("restaurants", visit.path("restaurantId").asInt(), "restaurant");
            if (!visit.path("userId").asText().equals(u.path("id").asText()) || r.path("restaurantGroupId").asInt() != groupId
                    || seen.contains(r.path("id").asInt())) continue;
            seen.add(r.path("id").asInt());
            ObjectNode checkIn = JSON.createObjectNode();
            checkIn.set("restaurant", restaurantView(r, true, null, null));
            checkIn.put("points", pointsAt(u, r));
            checkIns.add(checkIn);
        }
        int from = Math.min(Math.max(0, req.intParam("offset", 0)), checkIns.size());
        return wrap("checkIns", JSON.createArrayNode().addAll(checkIns.subList(from, Math.min(from + PAGE_SIZE, checkIns.size()))));
    }


    // ------------------------------------------------------------------ online ordering

    /** GET /userMobileAPI/getCreditCardsForUser?userId: {userCreditCards}, the cards the user has saved. */
    static JsonNode creditCardsForUser(Request req) {
        return wrap("userCreditCards", user(req.param("userId")).withArray("userCreditCards").deepCopy());
    }

    /** GET /menuCategoryMobileAPI/listByMenu?menuId&[hideModifiers]: {menuCategories} of a POS menu, by sortOrder (items without their modifiers when hideModifiers). */
    static JsonNode menuCategoriesByMenu(Request req) {
        ObjectNode menu = find("posMenus", req.requiredInt("menuId"), "menu");
        List<ObjectNode> categories = new ArrayList<>();
        for (JsonNode category : menu.path("menuCategories")) {
            ObjectNode view = publicCopy((ObjectNode) category, "id", "sortOrder");
            for (JsonNode item : view.withArray("menuItems")) listedItem((ObjectNode) item, req.flag("hideModifiers"));
            for (JsonNode group : view.withArray("menuItemGroups")) {
                for (JsonNode item : group.path("menuItems")) listedItem((ObjectNode) item, req.flag("hideModifiers"));
            }
            view.put("sortOrder", category.path("sortOrder").asInt());
            categories.add(view);
        }
        categories.sort(Comparator.comparingInt(c -> c.path("sortOrder").asInt()));
        for (ObjectNode c : categories) c.remove("sortOrder");
        return wrap("menuCategories", JSON.createArrayNode().addAll(categories));
    }

    static void listedItem(ObjectNode item, boolean hideModifiers) {
        if (hideModifiers || !item.has("modifierGroups")) item.putArray("modifierGroups");
    }

    /** GET /menuCategoryMobileAPI/getMenuItem?menuItemId: {menuItem}, whole, with its modifier groups; 404 for an unknown item. */
    static JsonNode menuItem(Request req) {
        ObjectNode item = menuItemView(req.requiredInt("menuItemId"));
        if (item == null) throw new ApiError(404, "Unknown menu item " + req.param("menuItemId") + ".");
        return wrap("menuItem", item);
    }

    /** GET /cartViewAPI/list?id: {cartViewItems}, the menu item groups a POS menu offers as extras in the cart. */
    static JsonNode cartViewItems(Request req) {
        ObjectNode menu = find("posMenus", req.requiredInt("id"), "menu");
        ArrayNode groups = JSON.createArrayNode();
        for (JsonNode id : menu.path("cartViewGroupIds")) {
            ObjectNode group = menuItemGroupView(id.asInt());
            if (group != null) groups.add(group);
        }
        return wrap("cartViewItems", groups);
    }

    /**
     * POST /ticketMobileAPI/priceCheck {ticket}: prices the order from the stored menu (items x quantity, each with its
     * modifiers' prices; less the rewards' and the menu discount's posDiscount; tax at the restaurant's taxRate on the rest)
     * and keeps it (server-only "pricedTickets") until it is placed. Answers {ticket}; 422 for what cannot be ordered.
     */
    static JsonNode priceCheck(Request req) {
        ObjectNode priced = priceOrder(req);
        priced.put("id", Math.max(nextId("tickets", 9001), nextId("pricedTickets", 9001)));
        priced.set("ticketStatus", JSON.createObjectNode().put("name", "PRICECHECK"));
        data.withArray("pricedTickets").add(priced);
        return wrap("ticket", ticketView(priced, find("restaurants", priced.path("restaurantId").asInt(), "restaurant")));
    }

    /** POST /ticketMobileAPI/create {ticket, cashTicket:"true"}: prices and places the order, paid in cash at pickup. */
    static JsonNode createTicket(Request req) {
        ObjectNode priced = priceOrder(req);
        if (!"true".equals(req.body.path("cashTicket").asText())) throw new ApiError(422, "Only cash orders are placed this way.");
        priced.put("id", Math.max(nextId("tickets", 9001), nextId("pricedTickets", 9001)));
        return placeOrder(priced, "CASH", null, req.intParam("tip", 0), null);
    }

    /** POST /ticketMobileAPI/placeTakeOutLater?ticketId&ticketTotal&tip&takeOutDate&(cashTicket=true | token): the priced order, for pickup then. */
    static JsonNode placeTakeOutLater(Request req) {
        ObjectNode priced = pricedTicket(req);
        ObjectNode menu = find("posMenus", priced.path("menuId").asInt(), "menu");
        if (!menu.path("allowsFutureTakeoutOrders").asBoolean()) throw new ApiError(422, "The " + menu.path("name").asText() + " menu takes no orders for later.");
        Instant when;
        try {
            when = java.time.OffsetDateTime.parse(req.required("takeOutDate"), java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z")).toInstant();
        } catch (DateTimeException e) {
            throw new ApiError(400, "takeOutDate is not yyyy-MM-dd HH:mm:ss Z: " + req.param("takeOutDate"));
        }
        if (!when.isAfter(Instant.now(clock))) throw new ApiError(422, "The pickup time has passed. Please choose another time.");
        boolean cash = req.flag("cashTicket");
        return placeOrder(priced, cash ? "CASH" : "CARD", cash ? null : req.required("token"), req.intParam("tip", 0), when);
    }

    /**
     * POST /ticketMobileAPI/submitTokenizedPaymentForTicket?ticketId&token&tip&ticketTotal: the priced order, paid by a saved
     * card now; or, at the table, the open check the guest joined, once the card's CVV was just recached.
     */
    static JsonNode submitTokenizedPayment(Request req) {
        for (ObjectNode t : where("tickets", "id", req.requiredInt("ticketId"))) {
            if (!t.path("open").asBoolean()) continue;
            if (!removeFirst(data.withArray("recachedTokens"), req.required("token"))) throw new ApiError(402, "Please enter the card's CVV again.");
            return payTicket(req);
        }
        return placeOrder(pricedTicket(req), "CARD", req.required("token"), req.intParam("tip", 0), null);
    }

    /** The priced order of ticketId whose total is ticketTotal; 404 when there is none, 409 when it was placed or its total differs. */
    static ObjectNode pricedTicket(Request req) {
        int id = req.requiredInt("ticketId");
        for (ObjectNode t : all("pricedTickets")) {
            if (t.path("id").asInt() != id) continue;
            if (t.path("total").asInt() != req.requiredInt("ticketTotal")) throw new ApiError(409, "The order's total has changed. Please review your order again.");
            return t;
        }
        for (ObjectNode t : all("tickets")) {
            if (t.path("id").asInt() == id) throw new ApiError(409, "Order " + id + " was placed already.");
        }
        throw new ApiError(404, "No order " + id + " to place.");
    }

    /** Places a priced order (paid by cash, or by a saved card whose CVV was just recached), as an open ticket, its rewards' points off the balance; answers {ticket}. */
    static JsonNode placeOrder(ObjectNode ticket, String payment, String token, int tip, Instant takeOutDate) {
        ObjectNode menu = find("posMenus", ticket.path("menuId").asInt(), "menu");
        if ("CASH".equals(payment) && !menu.path("allowCash").asBoolean()) throw new ApiError(422, "The " + menu.path("name").asText() + " menu takes no cash. Please pay by card.");
        if (tip < 0) throw new ApiError(400, "The tip cannot be negative.");
        if (token != null) {
            boolean onFile = false;
            for (JsonNode card : user(ticket.path("userId").asText()).path("userCreditCards")) onFile |= token.equals(card.path("token").asText());
            if (!onFile) throw new ApiError(402, "That card is not on file.");
            if (!removeFirst(data.withArray("recachedTokens"), token)) throw new ApiError(402, "Please enter the card's CVV again.");
        }
        ObjectNode u = user(ticket.path("userId").asText());
        for (JsonNode reward : ticket.path("rewardItems")) u.put("points", u.path("points").asInt() - reward.path("points").asInt());
        int number = 0;
        for (ObjectNode t : all("tickets")) number = Math.max(number, t.path("ticketNumber").asInt());
        ticket.put("ticketNumber", number + 1);
        ticket.put("open", true);
        ticket.put("openedAt", iso(Instant.now(clock)));
        ticket.set("ticketStatus", JSON.createObjectNode().put("name", "OPEN"));
        ticket.put("paymentType", payment);
        ticket.put("tip", tip);
        ticket.put("totalDue", "CASH".equals(payment) ? ticket.path("total").asInt() + tip : 0);
        if (takeOutDate != null) ticket.put("takeOutDate", iso(takeOutDate));
        removeFirst(data.withArray("pricedTickets"), ticket);
        data.withArray("tickets").add(ticket);
        return wrap("ticket", ticketView(ticket, find("restaurants", ticket.path("restaurantId").asInt(), "restaurant")));
    }

    static boolean removeFirst(ArrayNode list, Object value) {
        for (int i = 0; i < list.size(); i++) {
            if (value instanceof String ? list.get(i).asText().equals(value) : list.get(i) == value) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    /** The order in the body's ticket, priced from the stored menu, for its user (userId and password). */
    static ObjectNode priceOrder(Request req) {
        JsonNode t = req.body == null ? JSON.createObjectNode() : req.body.path("ticket");
        ObjectNode u = user(t.path("userId").asText(null), t.path("password").asText(null));
        ObjectNode r = find("restaurants", t.path("restaurantId").asInt(), "restaurant");
        ObjectNode menu = find("posMenus", t.path("menuId").asInt(), "menu");
        if (menu.path("restaurantId").asInt() != r.path("id").asInt()) throw new ApiError(422, "The " + menu.path("name").asText() + " menu is not " + r.path("name").asText() + "'s.");
        if (t.path("ticketItems").size() == 0) throw new ApiError(422, "There are no items in your order.");

        ObjectNode priced = JSON.createObjectNode();
        priced.put("userId", u.path("id").asText());
        priced.put("restaurantId", r.path("id").asInt());
        priced.put("menuId", menu.path("id").asInt());
        for (String key : new String[]{"diningOptionId", "posTableName", "posTableResourceId", "name"}) {
            if (t.hasNonNull(key)) priced.set(key, t.get(key));
        }
        ArrayNode lines = priced.putArray("ticketItems");
        long subTotal = 0;
        for (JsonNode ti : t.path("ticketItems")) {
            ObjectNode item = menuItemOn(menu, ti.path("menuItem").path("id").asInt());
            String name = ti.path("menuItem").path("displayName").asText(ti.path("menuItem").path("name").asText());
            if (item == null) throw new ApiError(422, name + " is not on the " + menu.path("name").asText() + " menu.");
            if (!item.path("inStock").asBoolean()) throw new ApiError(422, name + " is sold out. Please remove it from your order.");
            if (ti.path("quantity").asInt() < 1) throw new ApiError(400, "The quantity of " + name + " must be at least 1.");
            int unit = item.path("price").asInt();
            for (JsonNode m : ti.path("modifiers")) {
                if (m.hasNonNull("modifierCommentId")) continue;        // the guest's comment, free
                JsonNode mod = modifierOf(item, m.path("menuModifier").path("resourceId").asText());
                if (mod == null) throw new ApiError(422, m.path("menuModifier").path("name").asText() + " is not a choice for " + name + ".");
                unit += mod.path("price").asInt();
            }
            ObjectNode line = ((ObjectNode) ti).deepCopy();
            line.set("menuItem", item);
            line.put("pricePerUnit", unit);
            lines.add(line);
            subTotal += (long) unit * ti.path("quantity").asInt();
        }

        long discount = 0;
        ArrayNode rewards = priced.putArray("rewardItems");
        for (JsonNode ri : t.path("rewardItems")) {
            ObjectNode reward = find("rewards", ri.path("id").asInt(), "reward");
            if (reward.path("restaurantId").asInt() != r.path("id").asInt()) throw new ApiError(422, reward.path("name").asText() + " is not a reward of " + r.path("name").asText() + ".");
            if (reward.path("points").asInt() > pointsAt(u, r)) throw new ApiError(422, "You do not have the points for " + reward.path("name").asText() + ".");
            discount += discountOf(reward.path("posDiscount"), subTotal);
            rewards.add(rewardView(reward));
        }
        if (t.hasNonNull("posDiscountId")) {
            JsonNode menuDiscount = menu.path("activeRewardDiscount").path("posDiscount");
            if (!t.path("posDiscountId").asText().equals(menuDiscount.path("resourceId").asText())) throw new ApiError(422, "That discount has ended.");
            discount += discountOf(menuDiscount, subTotal);
        }
        long net = subTotal - Math.min(discount, subTotal);
        long tax = Math.round(net * r.path("taxRate").asDouble());
        priced.put("discount", subTotal - net);
        priced.put("subTotal", net);
        priced.put("loyaltyTotal", net);
        priced.put("tax", tax);
        priced.put("otherCharges", 0);
        priced.put("serviceCharges", 0);
        priced.put("total", net + tax);
        priced.put("totalDue", net + tax);
        priced.put("open", false);
        return priced;
    }

    /** A posDiscount's amount in cents: "dollar" values are cents, "percent" values a percentage of the subtotal. */
    static long discountOf(JsonNode posDiscount, long subTotal) {
        if ("percent".equals(posDiscount.path("type").asText())) return Math.round(subTotal * posDiscount.path("value").asDouble() / 100);
        return Math.round(posDiscount.path("value").asDouble());
    }

    /** The stored item of this POS menu (in a category or a category's item group), or null. */
    static ObjectNode menuItemOn(ObjectNode menu, int id) {
        for (JsonNode category : menu.path("menuCategories")) {
            List<JsonNode> items = new ArrayList<>();
            category.path("menuItems").forEach(items::add);
            for (JsonNode group : category.path("menuItemGroups")) group.path("menuItems").forEach(items::add);
            for (JsonNode item : items) {
                if (item.path("id").asInt() == id) return ((ObjectNode) item).deepCopy();
            }
        }
        return null;
    }

    /** The item's active modifier with this resourceId, in its modifier groups or their nested groups; null when none. */
    static JsonNode modifierOf(JsonNode item, String resourceId) {
        for (JsonNode group : item.path("modifierGroups")) {
            for (JsonNode mod : group.path("modifiers")) {
                if (mod.path("resourceId").asText().equals(resourceId)) return mod.path("active").asBoolean(true) ? mod : null;
                JsonNode nested = modifierOf(JSON.createObjectNode().set("modifierGroups", mod.path("nestedModifierGroups")), resourceId);
                if (nested != null) return nested;
            }
        }
        return null;
    }

    /** POST /userMobileAPI/removeCreditCard?userId&creditCardId: removes the saved card; answers {user}; 404 when the user has no such card. */
    static JsonNode removeCreditCard(Request req) {
        ObjectNode u = user(req.param("userId"));
        int cardId = req.requiredInt("creditCardId");
        ArrayNode cards = u.withArray("userCreditCards");
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).path("id").asInt() == cardId) {
                cards.remove(i);
                return wrap("user", userView(u));
            }
        }
        throw new ApiError(404, "No card " + cardId + " is on file.");
    }

    /**
     * Payment stand-in for Spreedly's POST https://core.spreedly.com/v1/payment_methods/{token}/recache.json
     * {payment_method:{credit_card:{verification_value}}}: a card token the backend holds takes a 3-4 digit CVV for its next
     * payment and answers {transaction:{succeeded:true}}; an unknown token is 404, any other CVV 422.
     */
    static JsonNode spreedlyRecache(Request req) {
        Matcher m = Pattern.compile("/v1/payment_methods/([^/]+)/recache\\.json").matcher(req.path);
        if (!m.matches()) throw new ApiError(404, "No such call: " + req.path);
        String token = m.group(1);
        JsonNode card = null;
        for (ObjectNode u : all("users")) {
            for (JsonNode c : u.path("userCreditCards")) if (token.equals(c.path("token").asText())) card = c;
        }
        if (card == null) throw new ApiError(404, "Unable to find the specified payment method.");
        String cvv = req.body == null ? "" : req.body.path("payment_method").path("credit_card").path("verification_value").asText();
        if (!cvv.matches("\\d{3,4}")) throw new ApiError(422, "Verification value is invalid.");
        removeFirst(data.withArray("recachedTokens"), token);
        data.withArray("recachedTokens").add(token);
        ObjectNode transaction = JSON.createObjectNode().put("succeeded", true).put("transaction_type", "RecachePaymentMethod");
        transaction.putObject("payment_method").put("token", token).put("last_four_digits", card.path("lastFourDigits").asText());
        return wrap("transaction", transaction);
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
        return redeem(u, r, reward, block, milestone, null);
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

    /** GET /ticketMobileAPI/removeUserFromTicket?userId&ticketId: takes the user off the check; {ticket}. */
    static JsonNode removeUserFromTicket(Request req) {
        ObjectNode u = user(req.param("userId"));
        ObjectNode ticket = find("tickets", req.requiredInt("ticketId"), "check");
        String userId = u.path("id").asText();
        List<String> onIt = ticketUserIds(ticket);
        if (!onIt.remove(userId)) throw new ApiError(400, "You are not on check " + ticket.path("ticketNumber").asText() + ".");
        ArrayNode ids = ticket.putArray("userIds");
        for (String id : onIt) ids.add(id);
        u.put("isUserOnCheck", false);
        return wrap("ticket", ticketView(ticket, find("restaurants", ticket.path("restaurantId").asInt(), "restaurant")));
    }

    /** GET /ticketMobileAPI/getTicketByTicketIdFromPOS?ticketId: the check as the POS has it now; {ticketReturn:{ticket}}. */
    static JsonNode ticketFromPOS(Request req) {
        ObjectNode ticket = find("tickets", req.requiredInt("ticketId"), "check");
        ObjectNode r = find("restaurants", ticket.path("restaurantId").asInt(), "restaurant");
        return wrap("ticketReturn", wrap("ticket", ticketView(ticket, r)));
    }

    /**
     * POST /ticketMobileAPI/onlySubmitTokenizedPaymentForTicket?ticketId&token&tip&ticketTotal: pays the open check with a
     * saved card of a guest on it (tip in cents) and closes it (points are given overnight); {ticket}.
     */
    static JsonNode payTicket(Request req) {
        ObjectNode ticket = find("tickets", req.requiredInt("ticketId"), "check");
        String token = req.required("token");
        int tip = req.intParam("tip", 0);
        int total = req.requiredInt("ticketTotal");
        ObjectNode payer = null;
        JsonNode paidWith = null;
        for (ObjectNode u : all("users")) {
            for (JsonNode card : u.path("userCreditCards")) {
                if (card.path("token").asText().equals(token)) {
                    payer = u;
                    paidWith = card;
                }
            }
        }
        if (payer == null) throw new ApiError(400, "This card is not known: please choose another one.");
        if (!ticketUserIds(ticket).contains(payer.path("id").asText())) throw new ApiError(400, "Please connect to this check first.");
        if (!ticket.path("open").asBoolean()) throw new ApiError(400, "Check " + ticket.path("ticketNumber").asText() + " is paid and closed already.");
        if (tip < 0) throw new ApiError(400, "The tip cannot be negative.");
        if (total != ticket.path("total").asInt()) throw new ApiError(409, "The check total has changed: please review it and pay again.");
        ticket.put("open", false);
        ticket.putObject("ticketStatus").put("name", "CLOSEDUNCLAIMED");
        ticket.put("tip", tip);
        ticket.put("userCreditCardId", paidWith.path("id").asInt());
        ticket.put("totalDue", 0.0);
        ticket.put("paidAt", iso(Instant.now(clock)));
        for (String id : ticketUserIds(ticket)) {
            ObjectNode u = userOrNull(id);
            if (u != null) u.put("isUserOnCheck", false);
        }
        return wrap("ticket", ticketView(ticket, find("restaurants", ticket.path("restaurantId").asInt(), "restaurant")));
    }

    /** GET /ticketMobileAPI/getTicketsForUserForRestaurant?userId&restaurantId: the checks the user is on there, latest first; {tickets}. */
    static JsonNode ticketsForUserForRestaurant(Request req) {
        ObjectNode u = user(req.param("userId"));
        ObjectNode r = find("restaurants", req.requiredInt("restaurantId"), "restaurant");
        List<ObjectNode> found = new ArrayList<>();
        for (ObjectNode t : where("tickets", "restaurantId", r.path("id").asInt())) {
            if (ticketUserIds(t).contains(u.path("id").asText())) found.add(t);
        }
        found.sort(Comparator.comparing((ObjectNode t) -> t.path("openedAt").asText()).reversed());
        ArrayNode tickets = JSON.createArrayNode();
        for (ObjectNode t : found) tickets.add(ticketView(t, r));
        return wrap("tickets", tickets);
    }

    /** GET /serverMobileAPI/getServersForRestaurant?restaurantId&[showOnlyPOS]: the restaurant's servers (those on the POS only); {servers}. */
    static JsonNode serversForRestaurant(Request req) {
        int restaurantId = find("restaurants", req.requiredInt("restaurantId"), "restaurant").path("id").asInt();
        ArrayNode servers = JSON.createArrayNode();
        for (ObjectNode s : where("servers", "restaurantId", restaurantId)) {
            if (!req.flag("showOnlyPOS") || s.path("isPOS").asBoolean()) servers.add(publicCopy(s, "restaurantId", "isPOS"));
        }
        return wrap("servers", servers);
    }

    /**
     * GET /userPassportCardMobileAPI/claimMenuItem|claimMenuItemGroup|unclaimMenuItem|unclaimMenuItemGroup?userId&rewardBlockId
     * &menuItemId|menuItemGroupId&ticketItemId: a guest on the check claims (or gives back) a check item for a passport;
     * the item counts on (or comes off) the user's card: {passportCard}. What cannot be done is answered as {error:{message}}.
     * Claims are kept in data "passportClaims" (server-only, created on first use): {userId, rewardBlockId, menuItemId|menuItemGroupId, ticketItemId, ticketId, dateCreated}.
     */
    static JsonNode claim(Request req, String key, boolean claim) {
        ObjectNode u = user(req.param("userId"));
        String userId = u.path("id").asText();
        ObjectNode block = find("rewardBlocks", req.requiredInt("rewardBlockId"), "reward block");
        int id = req.requiredInt(key);
        String ticketItemId = req.required("ticketItemId");
        ObjectNode ticket = null;
        ObjectNode item = null;
        for (ObjectNode t : all("tickets")) {
            for (JsonNode i : t.path("ticketItems")) {
                if (i.path("id").asText().equals(ticketItemId)) {
                    ticket = t;
                    item = (ObjectNode) i;
                }
            }
        }
        if (item == null) throw new ApiError(404, "Unknown check item " + ticketItemId + ".");
        String status = ticket.path("ticketStatus").path("name").asText();
        boolean group = key.equals("menuItemGroupId");
        int itemId = group ? item.path("menuItemGroupId").asInt() : item.path("menuItem").path("id").asInt();
        ObjectNode found = null;
        for (ObjectNode c : all("passportClaims")) {
            if (c.path("ticketItemId").asText().equals(ticketItemId) && c.path("rewardBlockId").asInt() == block.path("id").asInt()) found = c;
        }
        String error = null;
        if (!"PASSPORTLOYALTY".equals(block.path("rewardBlockType").asText())) error = block.path("name").asText() + " is not a passport.";
        else if (!ticketUserIds(ticket).contains(userId)) error = "Please connect to this check first.";
        else if ("CLOSEDCLAIMED".equals(status) || "CLOSEDEXPIRED".equals(status)) {
            error = "Check " + ticket.path("ticketNumber").asText() + " is closed and its points were given already.";
        } else if (itemId != id || !contains(block.path(group ? "menuItemGroupIds" : "menuItemIds"), id)) {
            error = item.path("menu_item").asText() + " is not on the " + block.path("name").asText() + ".";
        } else if (claim && found != null) error = item.path("menu_item").asText() + " has been claimed already.";
        else if (!claim && (found == null || !found.path("userId").asText().equals(userId))) error = "You have not claimed " + item.path("menu_item").asText() + ".";
        if (error != null) return wrap("error", JSON.createObjectNode().put("message", error));

        ObjectNode card = passportCard(u, block);
        if (card == null) {
            card = data.withArray("passportCards").addObject().put("id", nextId("passportCards", 7500)).put("userId", userId)
                    .put("rewardBlockId", block.path("id").asInt()).put("numberOfTimesCompleted", 0).put("waitingForReset", false);
            card.putArray("redeemedMilestoneIds");
        }
        ArrayNode claims = card.withArray(group ? "claimedMenuItemGroups" : "claimedItems");
        ObjectNode onCard = null;
        for (JsonNode c : claims) if (c.path(key).asInt() == id) onCard = (ObjectNode) c;
        if (claim) {
            String now = iso(Instant.now(clock));
            if (onCard == null) onCard = claims.addObject().put(key, id).put("dateCreated", now).put("isReconciled", false).put("numberOfClaims", 0);
            onCard.put("numberOfClaims", onCard.path("numberOfClaims").asInt() + 1);
            data.withArray("passportClaims").addObject().put("userId", userId).put("rewardBlockId", block.path("id").asInt())
                    .put(key, id).put("ticketItemId", ticketItemId).put("ticketId", ticket.path("id").asInt()).put("dateCreated", now);
        } else {
            if (onCard != null) onCard.put("numberOfClaims", onCard.path("numberOfClaims").asInt() - 1);
            if (onCard != null && onCard.path("numberOfClaims").asInt() <= 0) claims.remove(indexOf(claims, onCard));
            data.withArray("passportClaims").remove(indexOf(data.withArray("passportClaims"), found));
        }
        return wrap("passportCard", passportCardView(block, card));
    }

    static int indexOf(ArrayNode array, JsonNode node) {
        for (int i = 0; i < array.size(); i++) if (array.get(i) == node) return i;
        return -1;
    }

    /** A check item's claim as the app reads it: itemClaimed, milestoneClaimedUser {userId, firstname}, rewardBlocks. */
    static void markClaims(ObjectNode ticketView) {
        for (JsonNode i : ticketView.path("ticketItems")) {
            ObjectNode item = (ObjectNode) i;
            ArrayNode blocks = item.putArray("rewardBlocks");
            item.put("itemClaimed", false);
            for (ObjectNode c : all("passportClaims")) {
                if (!c.path("ticketItemId").asText().equals(item.path("id").asText())) continue;
                ObjectNode u = userOrNull(c.path("userId").asText());
                item.put("itemClaimed", true);
                item.putObject("milestoneClaimedUser").put("userId", c.path("userId").asText()).put("firstname", u == null ? "" : u.path("firstname").asText());
                blocks.add(rewardBlockShallow(find("rewardBlocks", c.path("rewardBlockId").asInt(), "reward block")));
            }
        }
    }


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
            if (String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
                for (String pair : new String(bytes, StandardCharsets.UTF_8).split("&")) {   // a form body's fields (a password) are parameters too
                    int eq = pair.indexOf('=');
                    if (eq > 0) params.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            } else if (new String(bytes, StandardCharsets.UTF_8).trim().length() > 0) {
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

    /** Collapses "//", drops a trailing "/". */
    static String normalize(String path) {
        String p = path.replaceAll("/{2,}", "/");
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
        byte[] bytes = answer.isTextual() ? answer.asText().getBytes(StandardCharsets.UTF_8) : JSON.writeValueAsBytes(answer);   // a page, or JSON
        ex.getResponseHeaders().set("Content-Type", (answer.isTextual() ? "text/html" : "application/json") + ";charset=UTF-8");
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
