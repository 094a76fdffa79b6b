// Stand-in for the app's own REST backend (api.ApiService), not the real service: stores what the
// app sends in memory and answers from it, pricing trips and estimates by the fare's rates.
// Paths and JSON keys follow api.ApiService and the app's models. Distances for estimates are straight-line (no routing service here).
package midanix.ridemeter.stub;

import static midanix.ridemeter.stub.StubServer.ApiError;
import static midanix.ridemeter.stub.StubServer.bool;
import static midanix.ridemeter.stub.StubServer.esc;
import static midanix.ridemeter.stub.StubServer.get;
import static midanix.ridemeter.stub.StubServer.json;
import static midanix.ridemeter.stub.StubServer.num;
import static midanix.ridemeter.stub.StubServer.obj;
import static midanix.ridemeter.stub.StubServer.of;
import static midanix.ridemeter.stub.StubServer.page;
import static midanix.ridemeter.stub.StubServer.parse;
import static midanix.ridemeter.stub.StubServer.str;
import static midanix.ridemeter.stub.StubServer.toArray;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import io.javalin.http.Context;
import io.javalin.http.HandlerType;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Api {
    final StubServer server;
    final Map<String, JsonObject> profiles = new LinkedHashMap<>();
    final List<JsonObject> fares = new ArrayList<>();
    final Map<String, JsonObject> trips = new LinkedHashMap<>();          // client id -> trip row (trip + user_id)
    final Map<String, JsonObject> tripRequests = new LinkedHashMap<>();
    final Map<String, JsonObject> fleets = new LinkedHashMap<>();         // fleet_id -> fleet fields
    final List<JsonObject> memberships = new ArrayList<>();
    final List<JsonObject> invitations = new ArrayList<>();
    final Map<String, JsonObject> dispatches = new LinkedHashMap<>();
    final Map<String, JsonObject> riders = new LinkedHashMap<>();
    final Map<String, JsonObject> previews = new LinkedHashMap<>();       // estimate id -> trip preview
    final Map<String, JsonObject> scheduledRides = new LinkedHashMap<>();
    final Map<String, JsonObject> paymentIntents = new LinkedHashMap<>(); // trip id -> intent
    final List<JsonObject> receipts = new ArrayList<>();
    final Map<String, JsonObject> surveyResponses = new LinkedHashMap<>();
    final Map<String, JsonObject> vehicles = new LinkedHashMap<>();       // Fleet Engine vehicle id (profile id) -> vehicle
    long serverIds = 1;
    final int rideLimit = Integer.parseInt(System.getProperty("stub.rideLimit", System.getenv().getOrDefault("STUB_RIDE_LIMIT", "20")));

    interface Handler {
        JsonElement handle(Context ctx, String user, Matcher m, JsonObject body);
    }

    record Route(Set<HandlerType> methods, Pattern path, boolean auth, Handler handler) {}

    final List<Route> routes = new ArrayList<>();

    Api(StubServer server) {
        this.server = server;
        Set<HandlerType> GET = Set.of(HandlerType.GET), POST = Set.of(HandlerType.POST);
        // Paths as api.ApiService declares them, matched after /api/; ids come in the query string.
        add(POST, "calculate_route", false, (c, u, m, b) -> of("routes", routesFor(points(b))));
        add(POST, "calculate_upfront_fare", false, this::upfrontFare);
        add(POST, "verify_google_token", false, (c, u, m, b) -> { throw new ApiError(400, "Google sign-in is not available on the local server"); });
        add(GET, "profile/profile", true, (c, u, m, b) -> profileResponse(u));
        add(GET, "profile/get_profile", true, (c, u, m, b) -> of("profile", profile(q(c, "profile_id"))));
        add(POST, "profile/update_profile", true, this::updateProfile);
        add(POST, "profile/update_fleet_location", true, this::updateFleetLocation);
        add(GET, "stripe_account/link", true, (c, u, m, b) -> of("account_link_url", server.base + "/stripe/onboarding?profile_id=" + u));
        add(GET, "stripe_account/financial_info", true, (c, u, m, b) -> stripeFinancialInfo(u));
        // The account-session secret here and the connection token on the next line are random
        // strings with Stripe-style prefixes. Stripe issued neither of them. Stripe's embedded
        // Connect components and Terminal SDK present these secrets to Stripe, which refuses them,
        // so neither can load or connect with them.
        add(POST, "stripe_account/account_session", true, (c, u, m, b) -> of("client_secret", "accs_local_" + u.replace("-", "") + "_secret_" + token()));
        add(POST, "stripe_terminal/connection_token", true, (c, u, m, b) -> of("secret", "pst_local_" + token()));
        add(POST, "stripe_terminal/create_payment_intent", true, (c, u, m, b) -> paymentIntent(u, q(c, "trip_id"), b));
        add(POST, "stripe_terminal/complete_payment", true, (c, u, m, b) -> completePayment(u, q(c, "trip_id")));

        add(GET, "fares/get_fares", true, (c, u, m, b) -> faresResponse(u));
        add(POST, "fares/upsert_fare", true, (c, u, m, b) -> { upsertFare(u, obj(b, "fare"), false); return faresResponse(u); });
        add(POST, "fares/delete_fares", true, this::deleteFares);
        add(POST, "fares/insert_fares", true, (c, u, m, b) -> insertFares(u, b));
        add(POST, "fares/insert_driver_fare", true, (c, u, m, b) -> of("user_fare_table_row", upsertFare(u, obj(b, "fare"), false)));
        add(POST, "fares/insert_fleet_fare", true, (c, u, m, b) -> of("fleet_fare_table_row", upsertFare(u, obj(b, "fare"), true)));
        add(GET, "fares/prices", false, this::cityPrices);
        add(POST, "fares/generate_fares", true, this::generateFares);

        add(Set.of(HandlerType.DELETE), "trips/delete_all_trips", true, (c, u, m, b) -> deleteTrips(u, null));
        add(POST, "trips/delete_trips", true, (c, u, m, b) -> deleteTrips(u, b.getAsJsonArray("trip_ids")));
        add(POST, "trips/upload_trip", true, (c, u, m, b) -> of("trip", publicTrip(storeTrip(u, obj(b, "trip"))), "routes", null));
        add(POST, "trips/upload_trips", true, this::uploadTrips);
        add(POST, "trips/request/create", true, this::createTripRequest);
        add(POST, "trips/get_trips", true, this::getTrips);
        add(GET, "trips/get_trip", true, (c, u, m, b) -> of("trip", publicTrip(ownTrip(u, q(c, "trip_id")))));
        add(POST, "trips/estimate_v2", false, this::estimateV2);
        add(POST, "trips/add_fee", true, (c, u, m, b) -> addFee(u, q(c, "trip_id"), b));
        add(POST, "trips/update_fee", true, (c, u, m, b) -> updateFee(u, q(c, "trip_id"), q(c, "fee_id"), b));
        add(POST, "trips/remove_fee", true, (c, u, m, b) -> removeFee(u, q(c, "trip_id"), q(c, "fee_id")));
        add(POST, "trips/apply_discount", true, (c, u, m, b) -> applyDiscount(u, q(c, "trip_id"), b));
        add(POST, "trips/remove_discount", true, (c, u, m, b) -> removeDiscount(u, q(c, "trip_id"), q(c, "discount_id")));
        add(POST, "trips/mark_paid_with_cash", true, (c, u, m, b) -> cashPayment(u, q(c, "trip_id")));

        add(GET, "subscription/get_ride_usage", true, this::rideUsage);
        add(POST, "subscription/link_subscription", true, this::linkSubscription);
        add(POST, "receipt/send_receipt", false, this::sendReceipt);

        add(POST, "fleet/create_fleet", true, this::createFleet);
        add(GET, "fleet/get_fleet", true, (c, u, m, b) -> fleetResponse(u));
        add(POST, "fleet/update_fleet", true, this::updateFleet);
        add(POST, "fleet/delete_fleet", true, this::deleteFleet);
        add(POST, "fleet/join_fleet", true, this::joinFleet);
        add(POST, "fleet/leave_fleet", true, this::leaveFleet);
        add(POST, "fleet/refresh_fleet_join_code", true, (c, u, m, b) -> refreshJoinCode(u, str(b, "fleet_id")));
        add(POST, "fleet/create_invitation", true, this::createInvitation);

        add(POST, "dispatch/dispatch_driver", true, this::dispatchDriver);
        add(POST, "dispatch/get_dispatches", true, this::dispatchHistory);
        add(GET, "dispatch/get_dispatch", true, (c, u, m, b) -> dispatchBody(dispatch(q(c, "dispatch_id"))));
        add(POST, "dispatch/mutate_dispatch", true, (c, u, m, b) -> mutateDispatch(u, obj(b, "dispatch")));
        add(POST, "dispatch/accept_dispatch", true, (c, u, m, b) -> acceptDispatch(u, str(b, "dispatch_id")));
        add(POST, "dispatch/mark_dispatch_as_viewed", true, (c, u, m, b) -> markViewed(u, str(b, "dispatch_id")));

        add(GET, "scheduled_rides/get_scheduled_rides", true, this::listScheduledRides);
        add(GET, "scheduled_rides/get_scheduled_ride", true, (c, u, m, b) -> rideResponse(ride(q(c, "ride_id")), null));
        add(POST, "scheduled_rides/(accept|start|complete|cancel|unassign)_scheduled_ride", true, (c, u, m, b) -> rideAction(u, q(c, "ride_id"), m.group(1)));
        add(POST, "scheduled_rides/fleet_estimate", true, this::fleetEstimate);
        add(POST, "scheduled_rides/create_scheduled_ride", true, this::createScheduledRide);
        add(GET, "scheduled_rides/get_fleet_engine_trip", true, (c, u, m, b) -> fleetEngineResponse(ride(q(c, "ride_id"))));
        add(POST, "scheduled_rides/(enroute_to_pickup|arrived_at_pickup|picked_up|arrived_at_intermediate|departed_intermediate)", true,
            (c, u, m, b) -> fleetEngineStep(u, q(c, "ride_id"), m.group(1)));
        add(POST, "riders/get_or_create_by_phone", true, this::getOrCreateRider);
        add(POST, "riders/update_rider", true, this::updateRider);
        add(GET, "fleet_engine/driver_jwt", true, this::driverJwt);
    }

    void add(Set<HandlerType> methods, String regex, boolean auth, Handler h) {
        routes.add(new Route(methods, Pattern.compile(regex), auth, h));
    }

    void handle(Context ctx) {
        String path = ctx.pathParam("path").replaceAll("/+$", "");
        for (Route r : routes) {
            Matcher m = r.path.matcher(path);
            if (!m.matches() || !r.methods.contains(ctx.method())) continue;
            String user = server.userId(ctx);
            if (r.auth && user == null) throw new ApiError(401, "Not signed in");
            JsonObject body = parse(ctx.body());
            JsonElement answer;
            synchronized (this) {
                // A copy: the stored rows may change under another request while this answer is written out.
                answer = r.handler.handle(ctx, user, m, body);
                if (answer != null) answer = answer.deepCopy();
            }
            json(ctx, answer == null ? new JsonObject() : answer);
            return;
        }
        System.out.println("[stub-api] no endpoint for " + ctx.method() + " /api/" + path);
        throw new ApiError(404, "No such endpoint: " + ctx.method() + " /api/" + path);
    }

    // ---------------------------------------------------------------- profiles

    synchronized void createProfile(String id, String email, String phone) {
        profiles.put(id, of("id", id, "email", email, "phone", phone, "full_name", null, "taxi_company_name", null,
            "has_uploaded_initial_trips", false, "is_meter_pro_enabled", false, "is_ad_free_enabled", false,
            "fcm_token", null, "fcm_tokens", null, "venmo_username", null, "driver_realtime_status", null,
            "is_test_account", false, "profile_photo_url", null));
    }

    JsonObject profile(String id) {
        JsonObject p = profiles.get(id);
        if (p == null) throw new ApiError(404, "Profile not found");
        return p;
    }

    JsonObject profileResponse(String u) {
        return of("number_of_trips", userTrips(u).size(), "user", profile(u), "subscriptions", new JsonArray(),
            "intercom_user_hash", "");
    }

    JsonElement updateProfile(Context c, String u, Matcher m, JsonObject b) {
        JsonObject p = profile(u);
        // Pro and ad-free stay server-owned: a client cannot switch them on.
        for (String k : List.of("email", "full_name", "taxi_company_name", "venmo_username")) {
            if (get(b, k) != null) p.add(k, b.get(k));
        }
        if (get(b, "fcm_token") != null) {
            p.add("fcm_token", b.get("fcm_token"));
            p.add("fcm_tokens", of("fcm_token", b.get("fcm_token")));
        }
        return profileResponse(u);
    }

    JsonElement updateFleetLocation(Context c, String u, Matcher m, JsonObject b) {
        JsonObject p = profile(u);
        JsonObject old = obj(p, "driver_realtime_status");
        p.add("driver_realtime_status", of(
            "driver_realtime_status_id", old == null ? UUID.randomUUID().toString() : str(old, "driver_realtime_status_id"),
            "is_available", bool(b, old != null && bool(old, false, "is_available"), "is_available"),
            "latitude", num(b, old == null ? 0 : num(old, 0, "latitude"), "latitude"),
            "longitude", num(b, old == null ? 0 : num(old, 0, "longitude"), "longitude"),
            "location_update_timestamp_ms", System.currentTimeMillis(), "profile_id", u));
        return new JsonObject();
    }

    JsonObject stripeFinancialInfo(String u) {
        // No Stripe account can be connected on the local server, so payments stay unavailable,
        // except for a driver of a fleet that pays its drivers out: Stripe is offered to them and
        // they are sent to onboard (the link leads nowhere). The app drops the account of an
        // answer without payments.
        String fleetId = fleetIdOf(u);
        boolean payouts = fleetId != null && "driver".equals(roleOf(u)) && bool(fleets.get(fleetId), false, "driver_payouts_enabled");
        JsonObject account = payouts ? of("onboardingUrl", server.base + "/stripe/onboarding?profile_id=" + u, "loginUrl", null) : null;
        return of("stripePaymentsAvailable", payouts, "account", account,
            "balance", null, "payouts", null, "bankAccounts", null, "transactions", null);
    }

    // ---------------------------------------------------------------- fares

    List<JsonObject> userFares(String u) {
        return fares.stream().filter(f -> u.equals(str(f, "profileId", "profile_id")) && !bool(f, false, "isFromFleet", "is_from_fleet")).toList();
    }

    List<JsonObject> fleetFares(String fleetId) {
        if (fleetId == null) return List.of();
        return fares.stream().filter(f -> fleetId.equals(str(f, "fleet_id")) && bool(f, false, "isFromFleet", "is_from_fleet")).toList();
    }

    JsonObject faresResponse(String u) {
        return of("user_fares", toArray(userFares(u)), "fleet_owner_fares", toArray(fleetFares(fleetIdOf(u))));
    }

    JsonObject upsertFare(String u, JsonObject fare, boolean fleet) {
        if (fare == null) throw new ApiError(400, "fare is required");
        JsonObject f = fare.deepCopy();
        if (str(f, "id") == null) f.addProperty("id", UUID.randomUUID().toString());
        if (fleet || (bool(f, false, "isFromFleet") && str(f, "fleet_id") != null)) {
            String fleetId = str(f, "fleet_id");
            if (fleetId == null || !fleetId.equals(fleetIdOf(u)) || "driver".equals(roleOf(u))) throw new ApiError(403, "Only a fleet owner or admin may change fleet fares");
            f.addProperty("isFromFleet", true);
        } else {
            f.addProperty("isFromFleet", false);
            f.addProperty("profileId", u);
        }
        fares.removeIf(x -> str(x, "id").equals(str(f, "id")));
        fares.add(f);
        return f;
    }

    JsonElement insertFares(String u, JsonObject b) {
        List<JsonObject> saved = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("fares")) saved.add(upsertFare(u, e.getAsJsonObject(), false));
        return of("fares", toArray(saved));
    }

    JsonElement deleteFares(Context c, String u, Matcher m, JsonObject b) {
        List<String> own = ids(get(b, "user_fare_ids", "fare_ids"));
        List<String> fleet = ids(get(b, "fleet_owner_fare_ids", "fleet_fare_ids"));
        if (!fleet.isEmpty() && "driver".equals(roleOf(u))) throw new ApiError(403, "Only a fleet owner or admin may delete fleet fares");
        fares.removeIf(f -> (own.contains(str(f, "id")) && u.equals(str(f, "profileId")))
            || (fleet.contains(str(f, "id")) && str(f, "fleet_id") != null && str(f, "fleet_id").equals(fleetIdOf(u))));
        return faresResponse(u);
    }

    static List<String> ids(JsonElement e) {
        List<String> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(x -> out.add(x.getAsString()));
        return out;
    }

    JsonElement cityPrices(Context c, String u, Matcher m, JsonObject b) {
        // Uber and Lyft prices can't be had here; the fleet service lists the caller's fleet fares.
        String fleetId = u == null ? null : fleetIdOf(u);
        JsonElement fleet = JsonNull.INSTANCE;
        if (fleetId != null && !fleetFares(fleetId).isEmpty()) {
            String name = str(fleets.get(fleetId), "name");
            fleet = of("id", 0, "selectedFareIndex", 0, "name", name == null ? "Fleet" : name, "serviceName", name,
                "options", toArray(fleetFares(fleetId)), "isCustom", false);
        }
        return of("lyft", null, "uber", null, "fleet", fleet);
    }

    JsonElement generateFares(Context c, String u, Matcher m, JsonObject b) {
        // Without the survey service, the generated fare starts from the driver's own fares (their
        // average rates) in the requested currency and unit, or from zero rates for a new driver.
        JsonObject survey = surveyResponses.get(q(c, "survey_response_id"));
        if (survey == null || !u.equals(str(survey, "user_id"))) throw new ApiError(404, "Survey response not found");
        List<JsonObject> own = userFares(u);
        JsonObject f = of("base", avg(own, "base"), "minuteRate", avg(own, "minuteRate"), "safeRideFee", avg(own, "safeRideFee"),
            "minimumFare", avg(own, "minimumFare"), "metric", bool(b, true, "metricSystem", "metric_system", "metric"),
            "displayName", "Standard", "distanceRate", avg(own, "distanceRate"), "taxRate", avg(own, "taxRate"),
            "minimumFareEnabled", true, "currencyCode", str(b, "currencyCode", "currency_code") == null ? "USD" : str(b, "currencyCode", "currency_code"),
            "fees", new JsonArray(), "id", UUID.randomUUID().toString());
        JsonObject saved = upsertFare(u, f, false);
        JsonArray list = new JsonArray();
        list.add(saved);
        return of("fares", list, "goals", null, "survey_response_id", q(c, "survey_response_id"));
    }

    static double avg(List<JsonObject> list, String key) {
        return list.stream().mapToDouble(f -> num(f, 0, key)).average().orElse(0);
    }

    // ---------------------------------------------------------------- trips

    List<JsonObject> userTrips(String u) {
        return trips.values().stream().filter(t -> u.equals(str(t, "user_id"))).toList();
    }

    JsonObject storeTrip(String u, JsonObject trip) {
        if (trip == null || str(trip, "id") == null) throw new ApiError(400, "trip with id is required");
        JsonObject old = trips.get(str(trip, "id"));
        if (old != null && !u.equals(str(old, "user_id"))) throw new ApiError(403, "Trip belongs to another user");
        JsonObject t = trip.deepCopy();
        t.addProperty("user_id", u);
        t.addProperty("server_id", old != null ? old.get("server_id").getAsLong() : serverIds++);
        t.addProperty("dirty", false);
        if (old != null) for (String k : List.of("is_paid", "payment_method")) if (old.has(k) && !t.has(k)) t.add(k, old.get(k));
        if (!t.has("fees")) t.add("fees", new JsonArray());
        if (!t.has("discounts")) t.add("discounts", new JsonArray());
        if (!t.has("is_paid")) t.addProperty("is_paid", false);
        priceTrip(t);
        trips.put(str(t, "id"), t);
        profile(u).addProperty("has_uploaded_initial_trips", true);
        if (old != null) server.realtime.change("trips", "UPDATE", t, old);
        else server.realtime.change("trips", "INSERT", t, null);
        return t;
    }

    static JsonObject publicTrip(JsonObject t) {
        JsonObject c = t.deepCopy();
        c.remove("user_id");
        return c;
    }

    JsonObject ownTrip(String u, String id) {
        JsonObject t = trips.get(id);
        if (t == null) for (JsonObject x : trips.values()) if (id.equals(str(x, "server_id"))) t = x;
        if (t == null || !u.equals(str(t, "user_id"))) throw new ApiError(404, "Trip not found");
        return t;
    }

    /** Re-prices a changed trip, stores it and tells Realtime subscribers of the update. */
    JsonObject changed(JsonObject before, JsonObject t) {
        priceTrip(t);
        trips.put(str(t, "id"), t);
        server.realtime.change("trips", "UPDATE", t, before);
        return publicTrip(t);
    }

    JsonElement uploadTrips(Context c, String u, Matcher m, JsonObject b) {
        List<JsonObject> saved = new ArrayList<>();
        for (JsonElement e : b.getAsJsonArray("trips")) saved.add(publicTrip(storeTrip(u, e.getAsJsonObject())));
        return of("trips", toArray(saved), "cursor", null, "hasMore", false);
    }

    JsonElement getTrips(Context c, String u, Matcher m, JsonObject b) {
        JsonElement cursorEl = get(b, "cursor");
        Long cursor = cursorEl == null ? null : cursorEl.getAsLong();
        int limit = (int) num(b, 20, "limit");
        List<JsonObject> page = userTrips(u).stream()
            .filter(t -> cursor == null || t.get("server_id").getAsLong() < cursor)
            .sorted(Comparator.comparingLong((JsonObject t) -> t.get("server_id").getAsLong()).reversed())
            .toList();
        boolean more = page.size() > limit;
        page = page.subList(0, Math.min(limit, page.size()));
        JsonElement next = page.isEmpty() ? JsonNull.INSTANCE : page.get(page.size() - 1).get("server_id");
        return of("trips", toArray(page.stream().map(Api::publicTrip).toList()), "cursor", next, "hasMore", more);
    }

    JsonElement deleteTrips(String u, JsonArray ids) {
        List<String> list = ids(ids);
        trips.values().removeIf(t -> u.equals(str(t, "user_id")) && (ids == null || list.contains(str(t, "id"))));
        return new JsonObject();
    }

    JsonElement addFee(String u, String tripId, JsonObject b) {
        JsonObject t = ownTrip(u, tripId), before = t.deepCopy();
        t.getAsJsonArray("fees").add(of("memo", str(b, "memo"), "price", num(b, 0, "price"), "taxable", bool(b, false, "taxable"),
            "id", UUID.randomUUID().toString(), "isTip", bool(b, false, "isTip", "is_tip")));
        return changed(before, t);
    }

    JsonElement updateFee(String u, String tripId, String feeId, JsonObject b) {
        JsonObject t = ownTrip(u, tripId), before = t.deepCopy();
        JsonObject fee = find(t.getAsJsonArray("fees"), feeId);
        for (String k : List.of("memo", "price", "taxable")) if (get(b, k) != null) fee.add(k, b.get(k));
        return changed(before, t);
    }

    JsonElement removeFee(String u, String tripId, String feeId) {
        JsonObject t = ownTrip(u, tripId), before = t.deepCopy();
        t.getAsJsonArray("fees").remove(find(t.getAsJsonArray("fees"), feeId));
        return changed(before, t);
    }

    JsonElement applyDiscount(String u, String tripId, JsonObject b) {
        JsonObject t = ownTrip(u, tripId), before = t.deepCopy();
        String type = str(b, "type");
        if (!"fixed".equals(type) && !"percentage".equals(type)) throw new ApiError(400, "type must be fixed or percentage");
        JsonElement amount = get(b, "amount", "unitAmount");
        JsonElement pct = get(b, "percentage");
        if ("fixed".equals(type) ? amount == null : pct == null) throw new ApiError(400, "missing discount value");
        t.getAsJsonArray("discounts").add(of("id", UUID.randomUUID().toString(), "type", type,
            "unitAmount", "fixed".equals(type) ? amount : null, "percentage", "percentage".equals(type) ? pct : null,
            "reason", str(b, "reason"), "appliedBy", u, "appliedAt", Instant.now().toString()));
        return changed(before, t);
    }

    JsonElement removeDiscount(String u, String tripId, String discountId) {
        JsonObject t = ownTrip(u, tripId), before = t.deepCopy();
        t.getAsJsonArray("discounts").remove(find(t.getAsJsonArray("discounts"), discountId));
        return changed(before, t);
    }

    static JsonObject find(JsonArray list, String id) {
        for (JsonElement e : list) if (id.equals(str(e.getAsJsonObject(), "id"))) return e.getAsJsonObject();
        throw new ApiError(404, "No item " + id);
    }

    JsonElement cashPayment(String u, String tripId) {
        JsonObject t = ownTrip(u, tripId), before = t.deepCopy();
        t.addProperty("is_paid", true);
        t.addProperty("payment_method", "cash");
        JsonObject trip = changed(before, t);
        return of("trip", trip, "success", true, "amount", total(t), "currency", currency(t));
    }

    /**
     * The intent exists only in paymentIntents, and no PaymentIntent is created at Stripe. A
     * Terminal reader therefore cannot collect against it. Its status also stays
     * requires_payment_method, whereas a real Stripe PaymentIntent moves on to succeeded once it
     * is paid.
     */
    JsonElement paymentIntent(String u, String tripId, JsonObject b) {
        JsonObject t = ownTrip(u, tripId);
        long amount = (long) num(b, total(t), "amount");
        String id = "pi_local_" + token();
        String secret = id + "_secret_" + token();
        JsonObject intent = of("id", id, "clientSecret", secret, "client_secret", secret, "amount", amount,
            "currency", str(b, "currency") == null ? currency(t).toLowerCase() : str(b, "currency"), "status", "requires_payment_method", "trip_id", str(t, "id"));
        paymentIntents.put(str(t, "id"), intent);
        return intent;
    }

    JsonElement completePayment(String u, String tripId) {
        JsonObject t = ownTrip(u, tripId), before = t.deepCopy();
        if (!paymentIntents.containsKey(str(t, "id"))) throw new ApiError(409, "No payment intent for this trip");
        t.addProperty("is_paid", true);
        t.addProperty("payment_method", "terminal");
        return of("trip", changed(before, t), "success", true);
    }

    JsonElement createTripRequest(Context c, String u, Matcher m, JsonObject b) {
        String id = UUID.randomUUID().toString();
        tripRequests.put(id, of("id", id, "user_id", u, "fare_info", obj(b, "fare_info"), "start_location", obj(b, "start_location"),
            "created_at", Instant.now().toString()));
        return of("trip_request_id", id, "trip_request_url", server.base + "/rider/request/" + id);
    }

    JsonElement rideUsage(Context c, String u, Matcher m, JsonObject b) {
        String who = q(c, "user_id") == null ? u : q(c, "user_id");
        if (!who.equals(u)) throw new ApiError(403, "Ride usage of another user");
        ZonedDateTime start = ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC);
        long since = start.toEpochSecond();
        long used = userTrips(u).stream().filter(t -> seconds(num(t, 0, "startDate")) >= since).count();
        return of("rides_used", used, "ride_limit", rideLimit, "period_start", start.toInstant().toString(),
            "period_end", start.plusMonths(1).toInstant().toString(), "user_id", u);
    }

    JsonElement sendReceipt(Context c, String u, Matcher m, JsonObject trip) {
        JsonObject t = trip.deepCopy();
        JsonObject fare = obj(t, "fareInfo", "fare_info");
        if (fare != null && c.queryParam("useMinFare") != null) fare.addProperty("minimumFareEnabled", Boolean.parseBoolean(c.queryParam("useMinFare")));
        if (fare != null && c.queryParam("taxRate") != null) fare.addProperty("taxRate", Double.parseDouble(c.queryParam("taxRate")));
        if (fare != null && c.queryParam("currency") != null) fare.addProperty("currencyCode", c.queryParam("currency"));
        priceTrip(t);
        String email = c.queryParam("email");
        if (email == null || !email.contains("@")) throw new ApiError(400, "A valid email is required");
        JsonObject receipt = obj(t, "receipt_info");
        receipts.add(of("email", email, "trip_id", str(t, "id"), "receipt", receipt, "locale", c.queryParam("locale"), "sent_at", Instant.now().toString()));
        System.out.println("[stub-mail] receipt for trip " + str(t, "id") + " to " + email + ": total "
            + money(receipt.getAsJsonObject("total").get("unitAmount").getAsLong(), currency(t)));
        return new JsonObject();
    }

    // ---------------------------------------------------------------- pricing

    static long seconds(double t) {
        return (long) (t > 1e11 ? t / 1000 : t);
    }

    static String currency(JsonObject trip) {
        JsonObject fare = obj(trip, "fareInfo", "fare_info");
        String c = str(fare, "currencyCode", "currency_code");
        return c == null ? "USD" : c;
    }

    static int decimals(String currency) {
        return Set.of("JPY", "KRW", "VND", "CLP", "ISK", "UGX", "PYG", "XOF", "XAF").contains(currency.toUpperCase()) ? 0 : 2;
    }

    static long minor(double amount, String currency) {
        return Math.round(amount * Math.pow(10, decimals(currency)));
    }

    static String money(long minor, String currency) {
        return String.format("%." + decimals(currency) + "f %s", minor / Math.pow(10, decimals(currency)), currency);
    }

    static long total(JsonObject trip) {
        return obj(trip, "receipt_info").getAsJsonObject("total").get("unitAmount").getAsLong();
    }

    /**
     * Computes the trip's receipt from its fare: surge × (base + safe-ride fee) + distance (km or
     * miles, rounded down to the fare's increment, tiered when tiers are set) + time + wait time,
     * raised to the surged minimum fare when enabled; then taxable fees, discounts, tax on that,
     * and non-taxable fees and tips.
     */
    static void priceTrip(JsonObject trip) {
        JsonObject fare = obj(trip, "fareInfo", "fare_info");
        if (fare == null) return;
        String cur = currency(trip);
        double surge = Math.max(1, num(fare, 1, "surge"));
        boolean metric = bool(fare, false, "metric", "isMetric");
        double distance = num(trip, 0, "meters") * (metric ? 0.001 : 0.00062137);
        double rounding = num(fare, 0, "distanceRounding", "distance_rounding");
        if (rounding > 0) distance = Math.floor(distance / rounding) * rounding;
        double minutes = Math.max(0, seconds(num(trip, 0, "endDate")) - seconds(num(trip, 0, "startDate"))) / 60.0;
        double baseCost = surge * (num(fare, 0, "base") + num(fare, 0, "safeRideFee", "safe_ride_fee"));
        double distanceCost = surge * distanceCost(fare, distance);
        double timeCost = surge * num(fare, 0, "minuteRate", "minute_rate") * minutes;
        double waitCost = 0;
        JsonElement waits = trip.get("trip_wait_intervals");
        if (waits != null && waits.isJsonArray()) {
            for (JsonElement e : waits.getAsJsonArray()) {
                JsonObject w = e.getAsJsonObject();
                waitCost += (num(w, 0, "end_time_seconds") - num(w, 0, "start_time_seconds")) / 60.0 * num(w, 0, "wait_cost_per_minute") * surge;
            }
        }
        JsonArray lines = new JsonArray();
        double ride = baseCost + distanceCost + timeCost + waitCost;
        double minimum = surge * num(fare, 0, "minimumFare", "minimum_fare");
        lines.add(line("Base fare", minor(baseCost, cur)));
        lines.add(line(String.format("Distance (%.2f %s)", distance, metric ? "km" : "mi"), minor(distanceCost, cur)));
        lines.add(line(String.format("Time (%.0f min)", minutes), minor(timeCost, cur)));
        if (waitCost > 0) lines.add(line("Wait time", minor(waitCost, cur)));
        if (bool(fare, true, "minimumFareEnabled", "minimum_fare_enabled") && ride < minimum) {
            lines.add(line("Minimum fare adjustment", minor(minimum - ride, cur)));
            ride = minimum;
        }
        double taxed = ride;
        JsonArray fees = trip.has("fees") && trip.get("fees").isJsonArray() ? trip.getAsJsonArray("fees") : new JsonArray();
        for (JsonElement e : fees) {
            JsonObject f = e.getAsJsonObject();
            if (bool(f, false, "taxable")) {
                taxed += num(f, 0, "price");
                lines.add(line(str(f, "memo"), minor(num(f, 0, "price"), cur)));
            }
        }
        JsonArray discounts = trip.has("discounts") && trip.get("discounts").isJsonArray() ? trip.getAsJsonArray("discounts") : new JsonArray();
        for (JsonElement e : discounts) {
            JsonObject d = e.getAsJsonObject();
            double off = "percentage".equals(str(d, "type")) ? taxed * num(d, 0, "percentage") / 100 : num(d, 0, "unitAmount");
            off = Math.min(off, taxed);
            taxed -= off;
            lines.add(line("Discount" + (str(d, "reason") == null ? "" : " (" + str(d, "reason") + ")"), -minor(off, cur)));
        }
        double tax = num(fare, 0, "taxRate", "tax_rate") * taxed / 100;
        if (tax > 0) lines.add(line("Tax", minor(tax, cur)));
        double total = taxed + tax;
        for (JsonElement e : fees) {
            JsonObject f = e.getAsJsonObject();
            if (!bool(f, false, "taxable")) {
                total += num(f, 0, "price");
                lines.add(line(bool(f, false, "isTip") ? "Tip" : str(f, "memo"), minor(num(f, 0, "price"), cur)));
            }
        }
        String title = str(fare, "displayName", "display_name");
        trip.add("receipt_info", of("id", str(trip, "id") == null ? UUID.randomUUID().toString() : str(trip, "id"),
            "line_items", lines, "metadata_titles", new JsonArray(), "title", title == null ? "Receipt" : title,
            "total", line("Total", minor(total, cur))));
    }

    static double distanceCost(JsonObject fare, double distance) {
        double rate = num(fare, 0, "distanceRate", "distance_rate", "mile_rate", "mileRate");
        JsonElement tiersEl = get(fare, "distanceTiers", "distance_tiers");
        if (tiersEl == null || !tiersEl.isJsonArray() || tiersEl.getAsJsonArray().isEmpty()) return rate * distance;
        List<JsonObject> tiers = new ArrayList<>();
        tiersEl.getAsJsonArray().forEach(e -> tiers.add(e.getAsJsonObject()));
        tiers.sort(Comparator.comparingDouble(t -> num(t, 0, "threshold")));
        double cost = 0, from = 0, current = rate;
        for (JsonObject tier : tiers) {
            double to = num(tier, 0, "threshold");
            if (distance <= to) break;
            cost += (to - from) * current;
            from = to;
            current = num(tier, 0, "rate");
        }
        return cost + (distance - from) * current;
    }

    static JsonObject line(String name, long unitAmount) {
        return of("name", name == null ? "" : name, "unitAmount", unitAmount);
    }

    // ---------------------------------------------------------------- routes and estimates

    static double[] latLng(JsonObject o) {
        if (o == null) return null;
        JsonObject ll = obj(o, "lat_lng", "latLng", "location", "coordinate", "point", "dispatch_location");
        if (ll != null && ll != o) return latLng(ll);
        if (get(o, "latitude", "lat") == null) return null;
        return new double[]{num(o, 0, "latitude", "lat"), num(o, 0, "longitude", "lon", "lng")};
    }

    static double meters(List<double[]> pts) {
        double sum = 0;
        for (int i = 1; i < pts.size(); i++) {
            double[] a = pts.get(i - 1), b = pts.get(i);
            double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
            double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
            sum += 2 * 6371000 * Math.asin(Math.sqrt(h));
        }
        return sum;
    }

    /** Seconds at an average city speed of 30 km/h. */
    static long driveSeconds(double meters) {
        return Math.round(meters / (30000.0 / 3600));
    }

    static String polyline(List<double[]> pts) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : pts) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    static List<double[]> points(JsonObject b) {
        double[] o = latLng(obj(b, "origin_lat_lng")), d = latLng(obj(b, "destination_lat_lng"));
        if (o == null || d == null) throw new ApiError(422, "Coordinates are required (place ids can't be resolved locally)");
        return List.of(o, d);
    }

    static JsonArray routesFor(List<double[]> pts) {
        double m = meters(pts);
        JsonObject advisory = of("tollInfo", null, "speedReadingIntervals", new JsonArray());
        JsonArray legs = new JsonArray();
        legs.add(of("travelAdvisory", advisory));
        JsonArray routes = new JsonArray();
        routes.add(of("legs", legs, "distanceMeters", (int) Math.round(m), "duration", driveSeconds(m) + "s",
            "polyline", of("encodedPolyline", polyline(pts)), "travelAdvisory", advisory));
        return routes;
    }

    JsonElement upfrontFare(Context c, String u, Matcher m, JsonObject b) {
        List<double[]> pts = points(b);
        double meters = meters(pts);
        long now = Instant.now().getEpochSecond();
        JsonObject trip = of("meters", meters, "startDate", now, "endDate", now + driveSeconds(meters), "fareInfo", obj(b, "fare_info"),
            "fees", new JsonArray(), "discounts", new JsonArray(), "encoded_polyline_locations", polyline(pts),
            "is_from_trip_estimate", true, "id", UUID.randomUUID().toString());
        priceTrip(trip);
        return of("trip", trip, "routes", routesFor(pts));
    }

    static JsonObject tripLocation(JsonObject in) {
        double[] p = latLng(in);
        if (p == null) throw new ApiError(422, "A location needs coordinates");
        return of("name", str(in, "name"), "place_id", str(in, "place_id", "placeId", "placeID"),
            "address", str(in, "address", "formattedAddress", "formatted_address"), "lat_lng", of("latitude", p[0], "longitude", p[1]));
    }

    /** Builds and stores a priced trip preview from the stops, by straight-line distance. */
    JsonObject preview(JsonObject origin, JsonObject destination, List<JsonObject> stops, JsonObject fare, String scheduledTime, JsonObject option) {
        if (fare == null) throw new ApiError(422, "A fare is required for an estimate");
        List<double[]> pts = new ArrayList<>();
        JsonObject o = tripLocation(origin), d = tripLocation(destination);
        JsonArray waypoints = new JsonArray();
        pts.add(latLng(o));
        for (JsonObject s : stops) {
            JsonObject w = tripLocation(s);
            waypoints.add(w);
            pts.add(latLng(w));
        }
        pts.add(latLng(d));
        double meters = meters(pts);
        long secs = driveSeconds(meters);
        String id = UUID.randomUUID().toString();
        JsonObject trip = of("id", id, "meters", meters, "startDate", 0, "endDate", secs, "fareInfo", fare);
        priceTrip(trip);
        JsonObject p = of("id", id, "origin", o, "destination", d, "waypoints", waypoints.isEmpty() ? JsonNull.INSTANCE : waypoints,
            "encoded_polyline_locations", polyline(pts), "estimated_distance", meters, "estimated_duration", (double) secs,
            "fare_info", fare, "receipt_info", trip.get("receipt_info"), "scheduled_time", scheduledTime,
            "created_at", Instant.now().toString(), "ride_option", option == null ? JsonNull.INSTANCE : option);
        previews.put(id, p);
        return p;
    }

    static List<JsonObject> list(JsonElement e) {
        List<JsonObject> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) e.getAsJsonArray().forEach(x -> out.add(x.getAsJsonObject()));
        return out;
    }

    JsonElement estimateV2(Context c, String u, Matcher m, JsonObject b) {
        JsonObject p = preview(obj(b, "start", "start_location", "origin"), obj(b, "end", "end_location", "destination"),
            list(get(b, "intermediate_stops", "waypoints")), obj(b, "fare", "fare_info"), null, null);
        return of("trip_preview", p);
    }

    JsonElement fleetEstimate(Context c, String u, Matcher m, JsonObject b) {
        String fleetId = str(b, "fleet_id");
        if (fleetId == null || !fleetId.equals(fleetIdOf(u))) throw new ApiError(403, "Not a member of this fleet");
        List<JsonObject> options = fleetFares(fleetId).isEmpty() ? userFares(u) : fleetFares(fleetId);
        if (options.isEmpty()) throw new ApiError(422, "The fleet has no fares to estimate with");
        JsonArray previewsOut = new JsonArray();
        for (JsonObject fare : options) {
            JsonObject option = of("id", str(fare, "id"), "fleet_id", fleetId, "name", str(fare, "displayName") == null ? "Standard" : str(fare, "displayName"),
                "capacity", (int) num(b, 1, "passenger_count"));
            JsonObject p = preview(obj(b, "pickup_location", "origin"), obj(b, "destination_location", "destination"),
                list(get(b, "waypoints")), fare, str(b, "pickup_time", "requested_start"), option);
            previewsOut.add(of("ride_option", option, "tripPreviewWithReceiptInfo", p));
        }
        return of("rideOptionPreviews", previewsOut);
    }

    // ---------------------------------------------------------------- fleets

    JsonObject membershipOf(String u) {
        for (JsonObject m : memberships) if (u.equals(str(m, "profile_id"))) return m;
        return null;
    }

    String fleetIdOf(String u) {
        JsonObject m = membershipOf(u);
        return m == null ? null : str(m, "fleet_id");
    }

    String roleOf(String u) {
        JsonObject m = membershipOf(u);
        return m == null ? null : str(m, "role");
    }

    JsonObject fleetJson(String fleetId) {
        JsonObject f = fleets.get(fleetId).deepCopy();
        JsonArray members = new JsonArray();
        for (JsonObject m : memberships) {
            if (!fleetId.equals(str(m, "fleet_id"))) continue;
            JsonObject full = m.deepCopy();
            full.add("profiles", profile(str(m, "profile_id")));
            members.add(full);
        }
        f.add("fleet_membership", members);
        f.add("finances", of("driver_payouts_enabled", bool(f, false, "driver_payouts_enabled")));
        f.remove("driver_payouts_enabled");
        return f;
    }

    JsonObject fleetResponse(String u) {
        String fleetId = fleetIdOf(u);
        if (fleetId == null) return of("fleet", null, "fleet_users", new JsonArray(), "payments_available", false);
        JsonArray users = new JsonArray();
        memberships.stream().filter(m -> fleetId.equals(str(m, "fleet_id"))).forEach(m -> users.add(profile(str(m, "profile_id"))));
        return of("fleet", fleetJson(fleetId), "fleet_users", users, "payments_available", false);
    }

    String newJoinCode() {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        while (true) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(letters.charAt(StubServer.RANDOM.nextInt(letters.length())));
            String code = sb.toString();
            if (fleets.values().stream().noneMatch(f -> code.equals(str(f, "join_code")))) return code;
        }
    }

    JsonElement createFleet(Context c, String u, Matcher m, JsonObject b) {
        if (fleetIdOf(u) != null) throw new ApiError(409, "Already a member of a fleet");
        String id = UUID.randomUUID().toString();
        fleets.put(id, of("fleet_id", id, "join_code", newJoinCode(), "name", str(b, "name"), "allow_fleet_custom_fares", false, "fleet_slug", null));
        memberships.add(of("fleet_id", id, "id", UUID.randomUUID().toString(), "profile_id", u, "role", "owner"));
        return of("fleet", fleetJson(id), "user", profile(u));
    }

    JsonObject managedFleet(String u, String fleetId) {
        if (fleetId == null || !fleetId.equals(fleetIdOf(u)) || "driver".equals(roleOf(u))) throw new ApiError(403, "Only a fleet owner or admin may do this");
        return fleets.get(fleetId);
    }

    JsonElement updateFleet(Context c, String u, Matcher m, JsonObject b) {
        JsonObject in = obj(b, "fleet");
        JsonObject f = managedFleet(u, str(in, "fleet_id"));
        if (in.has("name")) f.add("name", in.get("name"));
        if (get(in, "allow_fleet_custom_fares") != null) f.add("allow_fleet_custom_fares", in.get("allow_fleet_custom_fares"));
        JsonObject finances = obj(in, "finances");
        if (get(finances, "driver_payouts_enabled") != null) f.add("driver_payouts_enabled", finances.get("driver_payouts_enabled"));
        String code = str(in, "join_code");
        if (code != null && !code.equals(str(f, "join_code"))) {
            if (fleets.values().stream().anyMatch(x -> code.equalsIgnoreCase(str(x, "join_code")))) throw new ApiError(409, "Join code already taken");
            f.addProperty("join_code", code);
        }
        String name = str(f, "name");
        f.addProperty("fleet_slug", name == null ? null : name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", ""));
        return of("fleet", fleetJson(str(f, "fleet_id")));
    }

    JsonElement refreshJoinCode(String u, String fleetId) {
        managedFleet(u, fleetId).addProperty("join_code", newJoinCode());
        return of("fleet", fleetJson(fleetId));
    }

    JsonElement deleteFleet(Context c, String u, Matcher m, JsonObject b) {
        String fleetId = str(b, "fleet_id");
        if (fleetId == null || !fleetId.equals(fleetIdOf(u)) || !"owner".equals(roleOf(u))) throw new ApiError(403, "Only the owner may delete the fleet");
        fleets.remove(fleetId);
        memberships.removeIf(x -> fleetId.equals(str(x, "fleet_id")));
        fares.removeIf(f -> fleetId.equals(str(f, "fleet_id")) && bool(f, false, "isFromFleet"));
        return new JsonObject();
    }

    JsonElement joinFleet(Context c, String u, Matcher m, JsonObject b) {
        String code = str(b, "join_code");
        JsonObject fleet = fleets.values().stream().filter(f -> code != null && code.trim().equalsIgnoreCase(str(f, "join_code"))).findFirst()
            .orElseThrow(() -> new ApiError(404, "No fleet with this join code"));
        String current = fleetIdOf(u);
        if (current != null && !current.equals(str(fleet, "fleet_id"))) throw new ApiError(409, "Already a member of another fleet");
        if (current == null) memberships.add(of("fleet_id", str(fleet, "fleet_id"), "id", UUID.randomUUID().toString(), "profile_id", u, "role", "driver"));
        return of("fleet", fleetJson(str(fleet, "fleet_id")), "user", profile(u));
    }

    JsonElement leaveFleet(Context c, String u, Matcher m, JsonObject b) {
        JsonObject mem = membershipOf(u);
        if (mem == null) throw new ApiError(404, "Not a member of a fleet");
        if ("owner".equals(str(mem, "role"))) throw new ApiError(409, "The owner can't leave; delete the fleet instead");
        memberships.remove(mem);
        return of("user", profile(u));
    }

    JsonElement createInvitation(Context c, String u, Matcher m, JsonObject b) {
        String fleetId = fleetIdOf(u);
        JsonObject f = managedFleet(u, fleetId);
        String email = str(b, "email");
        if (email == null || !email.contains("@")) throw new ApiError(400, "A valid email is required");
        String role = str(b, "role") == null ? "driver" : str(b, "role").toLowerCase();
        JsonObject inv = of("id", UUID.randomUUID().toString(), "fleet_id", fleetId, "email", email, "role", role,
            "message", str(b, "message"), "status", "pending", "invited_by", u, "join_code", str(f, "join_code"),
            "created_at", Instant.now().toString());
        invitations.add(inv);
        System.out.println("[stub-mail] fleet invitation to " + email + " (" + role + "), join code " + str(f, "join_code"));
        return inv;
    }

    // ---------------------------------------------------------------- dispatch

    JsonObject dispatch(String id) {
        JsonObject d = dispatches.get(id);
        if (d == null) throw new ApiError(404, "Dispatch not found");
        return d;
    }

    JsonObject dispatchBody(JsonObject d) {
        return of("dispatch", d, "dispatcher_user", profile(str(d, "dispatcher_user_id")), "target_user", profile(str(d, "target_user_id")));
    }

    JsonElement dispatchDriver(Context c, String u, Matcher m, JsonObject b) {
        JsonObject req = obj(b, "dispatch");
        String target = str(req, "target_user_id");
        String fleetId = fleetIdOf(u);
        if (fleetId == null || target == null || !fleetId.equals(fleetIdOf(target))) throw new ApiError(403, "The driver is not in your fleet");
        JsonObject location = obj(req, "dispatch_location");
        double[] to = latLng(location);
        double[] from = latLng(obj(req, "target_driver_location"));
        JsonObject status = obj(profile(target), "driver_realtime_status");
        if (from == null && status != null) from = new double[]{num(status, 0, "latitude"), num(status, 0, "longitude")};
        long now = System.currentTimeMillis(), timeout = 60_000;
        JsonObject d = of("id", UUID.randomUUID().toString(), "dispatch_location", location, "dispatch_time_out_threshold_ms", timeout,
            "dispatcher_user_id", u, "expiration_time_stamp_ms", now + timeout, "target_accepted_dispatch", false, "target_user_id", target,
            "dispatch_status", "dispatching", "has_target_viewed", false, "is_dirty", false, "notes_for_driver", str(req, "notes_for_driver"),
            "created_at", Instant.now().toString());
        if (from != null && to != null) {
            List<double[]> pts = List.of(from, to);
            d.addProperty("distance_meters", (int) Math.round(meters(pts)));
            d.addProperty("duration", driveSeconds(meters(pts)) + "s");
            d.addProperty("encoded_polyline", polyline(pts));
        }
        dispatches.put(str(d, "id"), d);
        server.realtime.change("dispatch", "INSERT", d, null);
        return dispatchBody(d);
    }

    JsonElement updateDispatch(JsonObject d, JsonObject before) {
        server.realtime.change("dispatch", "UPDATE", d, before);
        return dispatchBody(d);
    }

    JsonElement mutateDispatch(String u, JsonObject in) {
        JsonObject d = dispatch(str(in, "id")), before = d.deepCopy();
        if (!u.equals(str(d, "dispatcher_user_id")) && !u.equals(str(d, "target_user_id"))) throw new ApiError(403, "Not your dispatch");
        for (String k : List.of("dispatch_status", "dispatch_destination", "destination_dispatch_duration", "destination_distance_meters",
            "notes_for_driver", "has_target_viewed", "target_accepted_dispatch")) {
            if (in.has(k)) d.add(k, in.get(k));
        }
        return updateDispatch(d, before);
    }

    JsonElement acceptDispatch(String u, String id) {
        JsonObject d = dispatch(id), before = d.deepCopy();
        if (!u.equals(str(d, "target_user_id"))) throw new ApiError(403, "Not dispatched to you");
        if (System.currentTimeMillis() > d.get("expiration_time_stamp_ms").getAsLong()) throw new ApiError(410, "The dispatch has expired");
        d.addProperty("target_accepted_dispatch", true);
        d.addProperty("dispatch_status", "accepted_dispatch");
        return updateDispatch(d, before);
    }

    JsonElement markViewed(String u, String id) {
        JsonObject d = dispatch(id), before = d.deepCopy();
        if (u.equals(str(d, "target_user_id"))) d.addProperty("has_target_viewed", true);
        return updateDispatch(d, before);
    }

    JsonElement dispatchHistory(Context c, String u, Matcher m, JsonObject b) {
        List<JsonObject> mine = new ArrayList<>(dispatches.values().stream()
            .filter(d -> u.equals(str(d, "dispatcher_user_id")) || u.equals(str(d, "target_user_id"))).toList());
        java.util.Collections.reverse(mine);
        String cursor = str(b, "cursor");
        int start = 0;
        if (cursor != null) for (int i = 0; i < mine.size(); i++) if (cursor.equals(str(mine.get(i), "id"))) start = i + 1;
        int size = (int) num(b, 10, "pageSize", "limit");
        List<JsonObject> page = mine.subList(Math.min(start, mine.size()), Math.min(start + size, mine.size()));
        JsonArray out = new JsonArray();
        page.forEach(d -> out.add(dispatchBody(d)));
        return of("dispatches", out, "cursor", page.isEmpty() ? null : str(page.get(page.size() - 1), "id"), "hasMore", start + size < mine.size());
    }

    JsonElement linkSubscription(Context c, String u, Matcher m, JsonObject b) {
        // Purchases can't be verified with the store from here, so nothing is unlocked.
        System.out.println("[stub-api] subscription link recorded for " + u + " (" + str(b, "product_id") + "), not verified: stays unpaid");
        return new JsonObject();
    }

    // ---------------------------------------------------------------- scheduled rides

    JsonElement getOrCreateRider(Context c, String u, Matcher m, JsonObject b) {
        String phone = str(b, "phone_number", "phoneNumber", "phone");
        if (phone == null || phone.isBlank()) throw new ApiError(400, "phone_number is required");
        JsonObject rider = riders.values().stream().filter(r -> phone.equals(str(r, "phone_number"))).findFirst().orElse(null);
        if (rider == null) {
            rider = of("rider_id", UUID.randomUUID().toString(), "created_at", Instant.now().toString(), "email", null,
                "first_name", null, "last_name", null, "phone_number", phone, "fcm_token", null);
            riders.put(str(rider, "rider_id"), rider);
        }
        return of("data", rider);
    }

    JsonElement updateRider(Context c, String u, Matcher m, JsonObject b) {
        String id = str(b, "rider_id");
        JsonObject rider = riders.get(id);
        if (rider == null) throw new ApiError(404, "Rider not found");
        for (String k : List.of("first_name", "last_name", "email")) if (get(b, k) != null) rider.add(k, b.get(k));
        return of("data", rider);
    }

    JsonObject ride(String id) {
        JsonObject r = scheduledRides.get(id);
        if (r == null) throw new ApiError(404, "Scheduled ride not found");
        return r;
    }

    JsonObject rideResponse(JsonObject r, JsonObject trip) {
        JsonObject full = r.deepCopy();
        full.add("trip_preview", previews.get(str(r, "trip_preview_id")));
        full.add("rider", riders.get(str(r, "rider_id")));
        full.add("preferred_driver", str(r, "preferred_driver_id") == null ? JsonNull.INSTANCE : profiles.get(str(r, "preferred_driver_id")));
        full.add("assigned_driver", str(r, "assigned_driver_id") == null ? JsonNull.INSTANCE : profiles.get(str(r, "assigned_driver_id")));
        full.remove("fe_status");
        full.remove("fe_stop");
        // trip_id: the finished trip's id, under which the app stores the trip and opens its overview.
        return of("scheduled_ride", full, "trip", trip == null ? JsonNull.INSTANCE : publicTrip(trip), "trip_id", trip == null ? null : str(trip, "id"));
    }

    JsonElement createScheduledRide(Context c, String u, Matcher m, JsonObject b) {
        String fleetId = str(b, "fleet_id");
        if (fleetId == null || !fleetId.equals(fleetIdOf(u))) throw new ApiError(403, "Not a member of this fleet");
        String previewId = str(b, "peca_estimate_id", "estimate_id", "trip_preview_id");
        JsonObject preview = previews.get(previewId);
        if (preview == null) throw new ApiError(404, "Estimate not found");
        if (!riders.containsKey(str(b, "rider_id"))) throw new ApiError(404, "Rider not found");
        String start = str(b, "requested_start", "scheduled_time");
        if (start != null) preview.addProperty("scheduled_time", start);
        boolean skipPayment = bool(b, false, "skip_payment");
        String id = UUID.randomUUID().toString();
        // Without a payment provider a ride that needs prepayment stays pending_payment.
        JsonObject r = of("id", id, "fleet_id", fleetId, "rider_id", str(b, "rider_id"), "preferred_driver_id", str(b, "preferred_driver_id"),
            "assigned_driver_id", null, "trip_preview_id", previewId, "fleet_engine_trip_id", "trip-" + id,
            "notes", str(b, "special_instructions", "notes"), "status", skipPayment ? "pending" : "pending_payment",
            "pre_payment_status", skipPayment ? "after_trip_payment" : "pre_payment_card_on_file_will_charge",
            "passenger_count", (int) num(b, 1, "passenger_count"), "created_by", u, "fe_status", "NEW", "fe_stop", 0);
        scheduledRides.put(id, r);
        return rideResponse(r, null);
    }

    JsonElement listScheduledRides(Context c, String u, Matcher m, JsonObject b) {
        String fleetId = q(c, "fleet_id", "fleetId");
        String driverId = q(c, "driver_id", "driverId", "assigned_driver_id");
        String status = q(c, "status");
        String before = q(c, "before_date", "beforeDate", "before");
        String after = q(c, "after_date", "afterDate", "after");
        int limit = q(c, "limit") == null ? 50 : Integer.parseInt(q(c, "limit"));
        boolean desc = "desc".equalsIgnoreCase(q(c, "sort"));
        String myFleet = fleetIdOf(u);
        List<JsonObject> out = new ArrayList<>(scheduledRides.values().stream()
            .filter(r -> str(r, "fleet_id").equals(myFleet) || u.equals(str(r, "assigned_driver_id")))
            .filter(r -> fleetId == null || fleetId.equals(str(r, "fleet_id")))
            .filter(r -> driverId == null || driverId.equals(str(r, "assigned_driver_id")) || driverId.equals(str(r, "preferred_driver_id")))
            .filter(r -> status == null || List.of(status.split(",")).contains(str(r, "status")))
            .filter(r -> before == null || time(r).compareTo(before) < 0)
            .filter(r -> after == null || time(r).compareTo(after) > 0)
            .sorted(Comparator.comparing(this::time)).toList());
        if (desc) java.util.Collections.reverse(out);
        JsonArray rides = new JsonArray();
        out.stream().limit(limit).forEach(r -> rides.add(rideResponse(r, null).get("scheduled_ride")));
        return of("scheduledRides", rides);
    }

    String time(JsonObject ride) {
        String t = str(previews.get(str(ride, "trip_preview_id")), "scheduled_time");
        return t == null ? "" : t;
    }

    static String q(Context c, String... names) {
        for (String n : names) if (c.queryParam(n) != null) return c.queryParam(n);
        return null;
    }

    JsonElement rideAction(String u, String id, String action) {
        JsonObject r = ride(id);
        boolean manager = str(r, "fleet_id").equals(fleetIdOf(u)) && !"driver".equals(roleOf(u));
        boolean assigned = u.equals(str(r, "assigned_driver_id"));
        String status = str(r, "status");
        JsonObject trip = null;
        switch (action) {
            case "accept" -> {
                if (!str(r, "fleet_id").equals(fleetIdOf(u))) throw new ApiError(403, "Not a member of this fleet");
                if (str(r, "assigned_driver_id") != null && !assigned) throw new ApiError(409, "Already assigned");
                if (!List.of("pending", "confirmed").contains(status)) throw new ApiError(409, "Ride is " + status);
                r.addProperty("assigned_driver_id", u);
                r.addProperty("status", "confirmed");
            }
            case "start" -> {
                if (!assigned || !"confirmed".equals(status)) throw new ApiError(409, "Only the assigned driver may start a confirmed ride");
                r.addProperty("status", "in_progress");
            }
            case "complete" -> {
                if (!assigned || !"in_progress".equals(status)) throw new ApiError(409, "Only the assigned driver may complete a ride in progress");
                r.addProperty("status", "completed");
                r.addProperty("fe_status", "COMPLETE");
                trip = tripFromPreview(u, previews.get(str(r, "trip_preview_id")));
            }
            case "cancel" -> {
                if (!manager && !assigned) throw new ApiError(403, "Not allowed to cancel this ride");
                if (List.of("completed", "canceled").contains(status)) throw new ApiError(409, "Ride is " + status);
                r.addProperty("status", "canceled");
                r.addProperty("fe_status", "CANCELED");
            }
            default -> { // unassign
                if (!manager && !assigned) throw new ApiError(403, "Not allowed to unassign this ride");
                if (!"confirmed".equals(status)) throw new ApiError(409, "Ride is " + status);
                r.add("assigned_driver_id", JsonNull.INSTANCE);
                r.addProperty("status", "pending");
            }
        }
        return rideResponse(r, trip);
    }

    JsonObject tripFromPreview(String u, JsonObject p) {
        long start = Instant.now().getEpochSecond() - (long) num(p, 0, "estimated_duration");
        JsonObject trip = of("meters", num(p, 0, "estimated_distance"), "startDate", start, "endDate", Instant.now().getEpochSecond(),
            "fareInfo", obj(p, "fare_info"), "fees", new JsonArray(), "discounts", new JsonArray(),
            "encoded_polyline_locations", str(p, "encoded_polyline_locations"), "is_from_trip_estimate", true,
            "id", UUID.randomUUID().toString());
        return storeTrip(u, trip);
    }

    static final List<String> FE_STEPS = List.of("enroute_to_pickup", "arrived_at_pickup", "picked_up", "arrived_at_intermediate", "departed_intermediate");

    JsonElement fleetEngineStep(String u, String id, String step) {
        JsonObject r = ride(id);
        if (!u.equals(str(r, "assigned_driver_id"))) throw new ApiError(403, "Only the assigned driver may update the trip");
        int stops = previews.get(str(r, "trip_preview_id")).get("waypoints").isJsonArray()
            ? previews.get(str(r, "trip_preview_id")).getAsJsonArray("waypoints").size() : 0;
        switch (step) {
            case "enroute_to_pickup" -> r.addProperty("fe_status", "ENROUTE_TO_PICKUP");
            case "arrived_at_pickup" -> r.addProperty("fe_status", "ARRIVED_AT_PICKUP");
            case "picked_up" -> {
                r.addProperty("fe_status", stops > 0 ? "ENROUTE_TO_INTERMEDIATE_DESTINATION" : "ENROUTE_TO_DROPOFF");
                if ("confirmed".equals(str(r, "status"))) r.addProperty("status", "in_progress");
            }
            case "arrived_at_intermediate" -> r.addProperty("fe_status", "ARRIVED_AT_INTERMEDIATE_DESTINATION");
            default -> { // departed_intermediate
                int next = r.get("fe_stop").getAsInt() + 1;
                r.addProperty("fe_stop", next);
                r.addProperty("fe_status", next < stops ? "ENROUTE_TO_INTERMEDIATE_DESTINATION" : "ENROUTE_TO_DROPOFF");
            }
        }
        JsonObject out = fleetEngineResponse(r);
        out.add("scheduled_ride", rideResponse(r, null).get("scheduled_ride"));
        return out;
    }

    JsonObject fleetEngineResponse(JsonObject r) {
        JsonObject p = previews.get(str(r, "trip_preview_id"));
        JsonArray intermediate = new JsonArray();
        if (p.get("waypoints").isJsonArray()) p.getAsJsonArray("waypoints").forEach(w -> intermediate.add(of("point", w.getAsJsonObject().get("lat_lng"))));
        JsonObject trip = of("name", "providers/local/trips/" + str(r, "fleet_engine_trip_id"), "vehicleId", str(r, "assigned_driver_id"),
            "tripStatus", str(r, "fe_status"), "tripType", "EXCLUSIVE",
            "pickupPoint", of("point", p.getAsJsonObject("origin").get("lat_lng")), "pickupTime", str(p, "scheduled_time"),
            "intermediateDestinations", intermediate, "intermediateDestinationIndex", r.get("fe_stop"),
            "dropoffPoint", of("point", p.getAsJsonObject("destination").get("lat_lng")));
        return of("success", true, "trip", trip);
    }

    JsonElement driverJwt(Context c, String u, Matcher m, JsonObject b) {
        long now = Instant.now().getEpochSecond();
        // Fleet Engine accepts a JWT only if it is signed by a Google service account whose email
        // is the issuer. This token names local-stub as its issuer and is signed by server.jwt, so
        // Fleet Engine itself would reject it.
        JsonObject claims = of("iss", "local-stub", "sub", u, "aud", "https://fleetengine.googleapis.com/", "iat", now, "exp", now + 3600,
            "authorization", of("vehicleid", u));
        String jwt = server.jwt(claims);
        // The backend registers the driver's vehicle (its id is the profile id) with Fleet Engine.
        vehicles.computeIfAbsent(u, id -> of("name", null, "vehicle_state", "OFFLINE", "supported_trip_types", new JsonArray(),
            "maximum_capacity", 4, "last_location", null));
        return of("success", true, "jwtToken", jwt);
    }

    static String token() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 20);
    }

    // ---------------------------------------------------------------- PostgREST tables

    /** Rows PostgREST serves for a table, built from the stand-in's own state. */
    List<JsonObject> tableRows(String table) {
        return switch (table) {
            case "trips" -> new ArrayList<>(trips.values());
            case "dispatch" -> new ArrayList<>(dispatches.values());
            case "profiles" -> new ArrayList<>(profiles.values());
            case "scheduled_rides" -> new ArrayList<>(scheduledRides.values());
            case "riders" -> new ArrayList<>(riders.values());
            case "survey_responses" -> new ArrayList<>(surveyResponses.values());
            default -> null;
        };
    }

    /** A PostgREST insert. Only survey_responses takes rows from the app, each the inserting user's own. */
    JsonObject insertRow(String table, String u, JsonObject in) {
        if (!table.equals("survey_responses")) throw new ApiError(405, "Inserts into \"" + table + "\" are not served here");
        if (u == null || !u.equals(str(in, "user_id"))) throw new ApiError(403, "new row violates row-level security policy for table \"" + table + "\"");
        for (String k : List.of("survey_key", "survey_version", "answers")) {
            if (get(in, k) == null) throw new ApiError(400, "null value in column \"" + k + "\" violates not-null constraint");
        }
        JsonObject row = in.deepCopy();
        row.addProperty("id", UUID.randomUUID().toString());
        row.addProperty("created_at", Instant.now().toString());
        surveyResponses.put(str(row, "id"), row);
        return row;
    }

    /** Copies the fields that updateMask names (snake_case or camelCase) from the body onto the vehicle. */
    JsonObject updateVehicle(String provider, String vehicleId, String[] mask, JsonObject body) {
        JsonObject v = vehicles.get(vehicleId);
        if (v == null) throw new ApiError(404, "Vehicle " + vehicleId + " not found");
        // Here updateMask may name only vehicle_state (ONLINE or OFFLINE) and last_location; any
        // other field is rejected with 400. Fleet Engine's UpdateVehicle also updates other
        // fields, such as maximum_capacity and supported_trip_types.
        for (String field : mask) {
            String key = field.trim().replaceAll("([A-Z])", "_$1").toLowerCase();
            JsonElement value = get(body, key);
            if (value == null) throw new ApiError(400, "Field " + key + " named in updateMask is missing from the vehicle");
            if (key.equals("vehicle_state")) {
                if (!Set.of("ONLINE", "OFFLINE").contains(value.getAsString())) throw new ApiError(400, "Invalid vehicle_state " + value.getAsString());
            } else if (key.equals("last_location")) {
                JsonObject location = value.getAsJsonObject().deepCopy();
                if (obj(location, "location") == null) throw new ApiError(400, "last_location.location is required");
                location.addProperty("server_time", Instant.now().toString());
                value = location;
            } else {
                throw new ApiError(400, "Field " + key + " can't be updated here");
            }
            v.add(key, value);
        }
        v.addProperty("name", "providers/" + provider + "/vehicles/" + vehicleId);
        return v;
    }

    JsonObject patchRow(String table, JsonObject row, JsonObject changes) {
        JsonObject before = row.deepCopy();
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) if (!e.getKey().equals("id") && !e.getKey().equals("user_id")) row.add(e.getKey(), e.getValue());
        if (table.equals("trips")) priceTrip(row);
        if (table.equals("trips") || table.equals("dispatch")) server.realtime.change(table, "UPDATE", row, before);
        return row;
    }

    // ---------------------------------------------------------------- pages

    void tripPage(Context ctx, String id) {
        JsonObject t;
        synchronized (this) {
            t = trips.get(id);
        }
        if (t == null) {
            ctx.status(404).html(page("Trip not found", "<p>No trip " + esc(id) + ".</p>"));
            return;
        }
        StringBuilder sb = new StringBuilder("<table>");
        JsonObject receipt = obj(t, "receipt_info");
        String cur = currency(t);
        for (JsonElement e : receipt.getAsJsonArray("line_items")) {
            JsonObject l = e.getAsJsonObject();
            sb.append("<tr><td>").append(esc(str(l, "name"))).append("</td><td>").append(money(l.get("unitAmount").getAsLong(), cur)).append("</td></tr>");
        }
        sb.append("<tr><th>Total</th><th>").append(money(total(t), cur)).append("</th></tr></table>");
        sb.append("<p>").append(bool(t, false, "is_paid") ? "Paid" + (str(t, "payment_method") == null ? "" : " (" + esc(str(t, "payment_method")) + ")")
            : "Not paid yet. Online payment is not available on this local server; please pay the driver.").append("</p>");
        ctx.html(page(str(receipt, "title"), sb.toString()));
    }

    void tripRequestPage(Context ctx, String id) {
        JsonObject r;
        synchronized (this) {
            r = tripRequests.get(id);
        }
        if (r == null) {
            ctx.status(404).html(page("Trip request not found", ""));
            return;
        }
        JsonObject f = obj(r, "fare_info");
        String cur = str(f, "currencyCode") == null ? "USD" : str(f, "currencyCode");
        String unit = bool(f, false, "metric") ? "km" : "mi";
        ctx.html(page("Ride request", "<p>Fare: " + esc(str(f, "displayName")) + "</p><ul>"
            + "<li>Base " + num(f, 0, "base") + " " + cur + "</li>"
            + "<li>Per " + unit + " " + num(f, 0, "distanceRate") + " " + cur + "</li>"
            + "<li>Per minute " + num(f, 0, "minuteRate") + " " + cur + "</li>"
            + "<li>Minimum " + num(f, 0, "minimumFare") + " " + cur + "</li></ul>"));
    }

    void fleetOnboardingPage(Context ctx) {
        String email = ctx.queryParam("email"), phone = ctx.queryParam("phone");
        StringBuilder sb = new StringBuilder("<p>Signed-up contact: " + esc(email == null ? phone : email) + "</p>");
        synchronized (this) {
            profiles.values().stream()
                .filter(p -> (email != null && email.equalsIgnoreCase(str(p, "email"))) || (phone != null && phone.equals(str(p, "phone"))))
                .map(p -> fleetIdOf(str(p, "id"))).filter(java.util.Objects::nonNull).distinct()
                .forEach(f -> sb.append("<p>Fleet ").append(esc(str(fleets.get(f), "name"))).append(", join code ")
                    .append(esc(str(fleets.get(f), "join_code"))).append("</p>"));
        }
        ctx.html(page("Fleet onboarding", sb.toString()));
    }
}
