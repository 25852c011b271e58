// Stand-in for the loyalty service that CommManager calls (shared/API.md), which can't be had
// here: a small working server on 127.0.0.1 that keeps users, sessions, merchants, cards, points
// tickets, transactions and campaigns in memory, loaded from seed.json beside this file. Every
// answer is computed from the request and that state. The merchant's side of a points ticket is
// acceptTicket / cancelTicket (also served as merchant-side/accept and merchant-side/cancel); their
// answer is the push payload that a run hands to GCMIntentService.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class LoyaltyServer {
    public static final String SESSION_COOKIE = "SESSION";

    public static class User {
        public int id;
        public String email, password, name, nickname, birthday, socialToken, deviceId, optOut, fbAccessToken;
    }

    public static class Ticket {
        public String number, status = "PENDING", createDate;
        public int userId, used, earned, sales, prevTotal, total;
        public long businessId;
    }

    interface Endpoint {
        JSONObject answer(Map<String, String> params, User user, HttpExchange exchange) throws JSONException;
    }

    private final HttpServer http;
    private final Map<String, Endpoint> endpoints = new HashMap<String, Endpoint>();
    public final List<User> users = new ArrayList<User>();
    public final Map<String, User> sessions = new HashMap<String, User>();
    public final Map<Long, JSONObject> merchants = new LinkedHashMap<Long, JSONObject>();
    public final Map<Long, JSONObject> campaigns = new LinkedHashMap<Long, JSONObject>();
    /** Points per "userId:businessId". */
    public final Map<String, Integer> cards = new HashMap<String, Integer>();
    public final Map<String, Ticket> tickets = new LinkedHashMap<String, Ticket>();
    /** "userId:campaignId" of claimed campaigns, and of those shared on Facebook. */
    public final Set<String> claimed = new HashSet<String>(), shared = new HashSet<String>();
    /** One line per beacon call: "enter UDID major minor" or "usage UDID major minor timeIn timeOut". */
    public final List<String> beaconLog = new ArrayList<String>();

    public static void main(String[] args) throws Exception {
        LoyaltyServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Loyalty service stand-in at " + server.baseUrl() + " (demo@rewards.example / demo1234)");
    }

    /** Starts on 127.0.0.1 at the given port (0: any free one) with the seed data. */
    public static LoyaltyServer start(int port) throws IOException {
        return new LoyaltyServer(port);
    }

    private LoyaltyServer(int port) throws IOException {
        try {
            loadSeed(new JSONObject(new String(readAll(LoyaltyServer.class.getResourceAsStream("seed.json")), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("bad seed data", e);
        }
        registerEndpoints();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized User user(String email) {
        for (User user : users) {
            if (email.equalsIgnoreCase(user.email)) {
                return user;
            }
        }
        return null;
    }

    public synchronized int points(String email, long businessId) {
        return cardPoints(user(email).id, businessId);
    }

    /** The merchant accepts the ticket for a sale: the push payload of type RA. */
    public synchronized Map<String, String> acceptTicket(String ticketNumber, int sales) {
        Ticket ticket = pendingTicket(ticketNumber);
        JSONObject merchant = merchants.get(ticket.businessId);
        int salesValue = merchant.optInt("salesValue");
        ticket.sales = sales;
        ticket.earned = salesValue == 0 ? 0 : sales * merchant.optInt("pointsForSales") / salesValue;
        ticket.prevTotal = cardPoints(ticket.userId, ticket.businessId);
        ticket.total = ticket.prevTotal - ticket.used + ticket.earned;
        ticket.status = "ACCEPTED";
        cards.put(ticket.userId + ":" + ticket.businessId, ticket.total);
        Map<String, String> push = new LinkedHashMap<String, String>();
        push.put("type", "RA");
        push.put("obj_id", ticket.number);
        push.put("used", String.valueOf(ticket.used));
        push.put("earned", String.valueOf(ticket.earned));
        push.put("ptotal", String.valueOf(ticket.total));
        return push;
    }

    /** The merchant turns the ticket down: the push payload of type RC. */
    public synchronized Map<String, String> cancelTicket(String ticketNumber) {
        Ticket ticket = pendingTicket(ticketNumber);
        ticket.status = "CANCELLED";
        ticket.prevTotal = ticket.total = cardPoints(ticket.userId, ticket.businessId);
        Map<String, String> push = new LinkedHashMap<String, String>();
        push.put("type", "RC");
        push.put("obj_id", ticket.number);
        return push;
    }

    private Ticket pendingTicket(String ticketNumber) {
        Ticket ticket = tickets.get(ticketNumber);
        if (ticket == null || !"PENDING".equals(ticket.status)) {
            throw new IllegalArgumentException("no pending ticket " + ticketNumber);
        }
        return ticket;
    }

    private int cardPoints(int userId, long businessId) {
        Integer points = cards.get(userId + ":" + businessId);
        return points == null ? 0 : points;
    }

    // ---- seed ----

    private void loadSeed(JSONObject seed) throws JSONException {
        JSONArray seedUsers = seed.getJSONArray("users");
        for (int i = 0; i < seedUsers.length(); i++) {
            JSONObject u = seedUsers.getJSONObject(i);
            User user = addUser(u.getString("email"), u.getString("password"), u.getString("name"), u.getString("nickname"));
            user.birthday = u.optString("birthday", null);
            if (u.has("googleToken")) {
                user.socialToken = "gp:" + u.getString("googleToken");
            }
        }
        JSONArray seedMerchants = seed.getJSONArray("merchants");
        for (int i = 0; i < seedMerchants.length(); i++) {
            merchants.put(seedMerchants.getJSONObject(i).getLong("id"), seedMerchants.getJSONObject(i));
        }
        JSONArray seedCards = seed.getJSONArray("cards");
        for (int i = 0; i < seedCards.length(); i++) {
            JSONObject c = seedCards.getJSONObject(i);
            cards.put(user(c.getString("email")).id + ":" + c.getLong("businessId"), c.getInt("points"));
        }
        JSONArray seedCampaigns = seed.getJSONArray("campaigns");
        for (int i = 0; i < seedCampaigns.length(); i++) {
            campaigns.put(seedCampaigns.getJSONObject(i).getLong("id"), seedCampaigns.getJSONObject(i));
        }
    }

    private User addUser(String email, String password, String name, String nickname) {
        User user = new User();
        user.id = users.size() + 1;
        user.email = email;
        user.password = password;
        user.name = name;
        user.nickname = nickname;
        users.add(user);
        return user;
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/", "");
        try {
            if (path.startsWith("images/")) {
                send(exchange, 200, "image/png", png(path.hashCode()));
                return;
            }
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                send(exchange, 404, "text/plain", ("no endpoint " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject answer;
            synchronized (this) {
                answer = endpoint.answer(params, sessionUser(exchange), exchange);
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private User sessionUser(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        for (String header : cookies == null ? new ArrayList<String>() : cookies) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    private JSONObject startSession(User user, HttpExchange exchange) throws JSONException {
        String session = UUID.randomUUID().toString();
        sessions.put(session, user);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        return success().put("NO_BIRTHDAY", user.birthday == null ? "Y" : "N")
                .put("NO_EMAIL", user.email == null ? "Y" : "N");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String form) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static JSONObject success() throws JSONException {
        return new JSONObject().put("STATUS", "SUC");
    }

    private static JSONObject error(String code, String title, String message) throws JSONException {
        return new JSONObject().put("STATUS", "ERR").put("CODE", code).put("TITLE", title).put("MESSAGE", message);
    }

    private static JSONObject notSignedIn() throws JSONException {
        return error("E401", "Not signed in", "Please sign in again.");
    }

    // ---- endpoints ----

    private void registerEndpoints() {
        endpoints.put("mobile/script/ytlogin", (p, u, ex) -> {
            User user = user(p.getOrDefault("uid", ""));
            if (user == null || !user.password.equals(p.get("pwd"))) {
                return error("E100", "Sign-in failed", "Wrong e-mail or password.");
            }
            return startSession(user, ex);
        });
        endpoints.put("mobile/script/fblogin", (p, u, ex) -> socialLogin("fb:" + p.get("access_token"), ex));
        endpoints.put("mobile/script/gplogin", (p, u, ex) -> socialLogin("gp:" + p.get("access_token"), ex));
        endpoints.put("mobile/script/register", (p, u, ex) -> {
            String email = p.getOrDefault("email", "");
            if (email.isEmpty() || p.getOrDefault("password", "").isEmpty()) {
                return error("E110", "Registration failed", "E-mail and password are required.");
            }
            if (user(email) != null) {
                return error("E111", "Registration failed", "This e-mail is already registered.");
            }
            addUser(email, p.get("password"), p.get("name"), p.get("nickname"));
            return success();
        });
        endpoints.put("mobile/script/forgetpwd", (p, u, ex) -> user(p.getOrDefault("email", "")) != null ? success()
                : error("E120", "Unknown e-mail", "No account uses this e-mail."));
        endpoints.put("mobile/script/ytlogout", (p, u, ex) -> {
            sessions.values().removeIf(sessionUser -> sessionUser == u);
            return success();
        });
        endpoints.put("mobile/script/addsnaccess", signedIn((p, u, ex) -> {
            u.fbAccessToken = p.get("FB_TOKEN");
            return success();
        }));
        endpoints.put("mobile/script/updatemail", signedIn((p, u, ex) -> {
            User owner = user(p.getOrDefault("email", ""));
            if (owner != null && owner != u) {
                return error("E130", "E-mail taken", "This e-mail is already registered.");
            }
            u.email = p.get("email");
            return success();
        }));
        endpoints.put("mobile/script/updatebirthday", signedIn((p, u, ex) -> {
            try {
                SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
                format.setLenient(false);
                format.parse(p.getOrDefault("birthday", ""));
            } catch (ParseException e) {
                return error("E140", "Wrong date", "The birthday is not a date.");
            }
            u.birthday = p.get("birthday");
            return success();
        }));
        endpoints.put("mobile/script/updateDeviceId", signedIn((p, u, ex) -> {
            u.deviceId = p.get("did");
            return success();
        }));
        endpoints.put("mobile/script/getsetting", signedIn((p, u, ex) -> {
            u.optOut = p.get("isOptOut");
            return success().put("USER_NICKNAME", u.nickname).put("USER_EMAIL", u.email == null ? "" : u.email)
                    .put("USER_THUMB", new JSONArray().put("images/user/" + u.id + ".png"));
        }));
        endpoints.put("merchant/search", (p, u, ex) -> search(p));
        endpoints.put("merchant/getCards", signedIn((p, u, ex) -> {
            JSONArray list = new JSONArray();
            for (long bid : merchants.keySet()) {
                if (cards.containsKey(u.id + ":" + bid)) {
                    list.put(card(u, bid));
                }
            }
            return success().put("CARD_LIST", list);
        }));
        endpoints.put("merchant/getCard", signedIn((p, u, ex) -> {
            long bid = Long.parseLong(p.getOrDefault("businessId", "0"));
            if (!merchants.containsKey(bid)) {
                return error("E300", "Unknown merchant", "This merchant does not exist.");
            }
            JSONObject answer = card(u, bid);
            return answer.put("STATUS", "SUC");
        }));
        endpoints.put("merchant/transactions", signedIn((p, u, ex) -> transactions(p, u)));
        endpoints.put("merchant/getSencePoint", signedIn((p, u, ex) -> requestPoints(p, u)));
        endpoints.put("merchant/getBeaconDetails", (p, u, ex) -> {
            JSONObject merchant = merchantOfBeacon(p);
            if (merchant == null) {
                return error("E310", "Unknown beacon", "No merchant uses this beacon.");
            }
            JSONObject answer = merchantJson(merchant);
            return answer.put("STATUS", "SUC");
        });
        endpoints.put("merchant/beaconNotif", (p, u, ex) -> {
            beaconLog.add("enter " + p.get("udid") + " " + p.get("major") + " " + p.get("minor"));
            return success();
        });
        endpoints.put("merchant/setBeaconUsage", (p, u, ex) -> {
            beaconLog.add("usage " + p.get("udid") + " " + p.get("major") + " " + p.get("minor") + " "
                    + p.get("timeIn") + " " + p.get("timeOut"));
            return success();
        });
        endpoints.put("merchant/getNewUserCampaigns", signedIn((p, u, ex) -> {
            JSONArray list = new JSONArray();
            for (JSONObject campaign : campaigns.values()) {
                if (!claimed.contains(u.id + ":" + campaign.getLong("id"))) {
                    list.put(campaignJson(campaign));
                }
            }
            return success().put("CAMPAIGNS", list);
        }));
        endpoints.put("merchant/claimNewUserCampaign", signedIn((p, u, ex) -> {
            JSONObject campaign = campaigns.get(Long.parseLong(p.getOrDefault("cid", "0")));
            if (campaign == null) {
                return error("E400", "Unknown campaign", "This campaign does not exist.");
            }
            if (!claimed.add(u.id + ":" + campaign.getLong("id"))) {
                return error("E401", "Already claimed", "You have already claimed this campaign.");
            }
            long bid = campaign.getLong("businessId");
            cards.put(u.id + ":" + bid, cardPoints(u.id, bid) + campaign.getInt("points"));
            return success();
        }));
        endpoints.put("merchant/posttosocialmedia", signedIn((p, u, ex) -> {
            if (!campaigns.containsKey(Long.parseLong(p.getOrDefault("cid", "0")))) {
                return error("E400", "Unknown campaign", "This campaign does not exist.");
            }
            if ("Y".equals(p.get("isfbshare")) && u.fbAccessToken == null) {
                return error("E410", "Not connected", "Connect your Facebook account first.");
            }
            shared.add(u.id + ":" + p.get("cid"));
            return success();
        }));
        endpoints.put("merchant-side/accept", (p, u, ex) ->
                new JSONObject(acceptTicket(p.get("ticket"), Integer.parseInt(p.getOrDefault("sales", "0")))));
        endpoints.put("merchant-side/cancel", (p, u, ex) -> new JSONObject(cancelTicket(p.get("ticket"))));
    }

    /** The endpoint, answered only within a session; without one the answer is ERR with CODE, TITLE, MESSAGE. */
    private static Endpoint signedIn(Endpoint endpoint) {
        return (p, u, ex) -> u == null ? notSignedIn() : endpoint.answer(p, u, ex);
    }

    private JSONObject socialLogin(String token, HttpExchange exchange) throws JSONException {
        if (token.endsWith(":") || token.endsWith(":null")) {
            return error("E101", "Sign-in failed", "The sign-in service gave no token.");
        }
        for (User user : users) {
            if (token.equals(user.socialToken)) {
                return startSession(user, exchange);
            }
        }
        User user = addUser(null, null, "New member", "Member");
        user.socialToken = token;
        return startSession(user, exchange);
    }

    private JSONObject search(Map<String, String> p) throws JSONException {
        String query = p.getOrDefault("query", "");
        if (!query.startsWith("hasPerk:Y") && !query.startsWith("(hasPerk:Y)")) {
            return error("E200", "Unknown search", "Only merchants with perks can be searched.");
        }
        int nameAt = query.indexOf("(name:");
        String name = nameAt < 0 ? "" : query.substring(nameAt + 6, query.lastIndexOf(')')).trim().toLowerCase(Locale.US);
        final double lat = Double.parseDouble(p.getOrDefault("lat", "0"));
        final double lon = Double.parseDouble(p.getOrDefault("lon", "0"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject merchant : merchants.values()) {
            boolean nameMatches = merchant.getString("name").toLowerCase(Locale.US).contains(name)
                    || merchant.getString("placeName").toLowerCase(Locale.US).contains(name);
            if (merchant.getBoolean("hasPerk") && nameMatches) {
                found.add(merchant);
            }
        }
        found.sort(Comparator.comparingDouble(m -> distanceKm(lat, lon, m.optDouble("lat"), m.optDouble("lon"))));
        int limit = Integer.parseInt(p.getOrDefault("limit", "500"));
        JSONArray places = new JSONArray();
        for (int i = 0; i < found.size() && i < limit; i++) {
            places.put(merchantJson(found.get(i)));
        }
        return success().put("PLACES", places);
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JSONObject transactions(Map<String, String> p, User u) throws JSONException {
        long bid = Long.parseLong(p.getOrDefault("bid", "0"));
        long since = System.currentTimeMillis() - Long.parseLong(p.getOrDefault("days", "30")) * 86400000L;
        JSONArray done = new JSONArray(), pending = new JSONArray(), cancelled = new JSONArray();
        for (Ticket t : tickets.values()) {
            if (t.userId != u.id || t.businessId != bid || parseUtc(t.createDate) < since) {
                continue;
            }
            JSONObject row = new JSONObject().put("uid", t.userId).put("sales", t.sales).put("po", t.earned)
                    .put("pi", t.used).put("prevTotal", t.prevTotal).put("total", t.total).put("createDate", t.createDate);
            ("ACCEPTED".equals(t.status) ? done : "PENDING".equals(t.status) ? pending : cancelled).put(row);
        }
        return success().put("POINTS", done).put("PENDING_POINTS", pending).put("CANCELLED_POINTS", cancelled);
    }

    private JSONObject requestPoints(Map<String, String> p, User u) throws JSONException {
        long bid = Long.parseLong(p.getOrDefault("bid", "0"));
        JSONObject merchant = merchants.get(bid);
        if (merchant == null) {
            return error("E203", "Unknown merchant", "This merchant does not exist.");
        }
        String code = p.getOrDefault("scode", "");
        boolean codeMatches = code.equals(merchant.getString("shopCode"));
        JSONArray beacons = merchant.getJSONArray("beacons");
        for (int i = 0; i < beacons.length(); i++) {
            codeMatches |= code.equals(String.valueOf(beacons.getJSONObject(i).getInt("minor")));
        }
        if (!codeMatches) {
            return error("E201", "Wrong code", "The shop code is wrong.");
        }
        int used = Integer.parseInt(p.getOrDefault("pointUsed", "0"));
        if (used < 0 || used > cardPoints(u.id, bid)) {
            return error("E202", "Not enough points", "You do not have that many points.");
        }
        Ticket ticket = new Ticket();
        ticket.number = String.format(Locale.US, "TK%08d", tickets.size() + 1);
        ticket.userId = u.id;
        ticket.businessId = bid;
        ticket.used = used;
        ticket.prevTotal = ticket.total = cardPoints(u.id, bid);
        ticket.createDate = utcFormat().format(System.currentTimeMillis());
        tickets.put(ticket.number, ticket);
        return success().put("TICKET_NO", ticket.number);
    }

    private JSONObject merchantOfBeacon(Map<String, String> p) throws JSONException {
        for (JSONObject merchant : merchants.values()) {
            JSONArray beacons = merchant.getJSONArray("beacons");
            for (int i = 0; i < beacons.length(); i++) {
                JSONObject b = beacons.getJSONObject(i);
                if (b.getString("udid").equalsIgnoreCase(p.getOrDefault("udid", ""))
                        && String.valueOf(b.getInt("major")).equals(p.get("major"))
                        && String.format(Locale.US, "%05d", b.getInt("minor")).equals(p.get("minor"))) {
                    return merchant;
                }
            }
        }
        return null;
    }

    // ---- JSON of the model objects, keys as the app reads them ----

    private String image(String kind, long id) {
        return baseUrl() + "images/" + kind + "/" + id + ".png";
    }

    private JSONObject merchantJson(JSONObject m) throws JSONException {
        long id = m.getLong("id");
        return new JSONObject().put("BUSINESS_ID", id).put("BUSINESS_NAME", m.getString("name"))
                .put("BUSINESS_THUMB", image("thumb", id)).put("BUSINESS_BANNER", image("banner", id))
                .put("BUSINESS_USER_ID", m.getLong("userId")).put("ADDRESS", m.getString("address"))
                .put("CITY", m.getString("city")).put("COUNTRY", m.getString("country"))
                .put("LATITUDE", m.getDouble("lat")).put("LONGITUDE", m.getDouble("lon"))
                .put("INTEREST_TAG", m.getJSONArray("tags")).put("SALES_VALUE", m.getInt("salesValue"))
                .put("POINTS_FOR_SALES", m.getInt("pointsForSales")).put("PLACE_ID", m.getLong("placeId"))
                .put("PLACE_NAME", m.getString("placeName")).put("RATING", m.getInt("rating"))
                .put("SCORE", m.getInt("score")).put("TEL", m.getString("tel"))
                .put("TWITTER", m.getString("twitter")).put("URL", m.getString("url"));
    }

    private JSONObject card(User u, long bid) throws JSONException {
        JSONObject m = merchants.get(bid);
        JSONArray perks = new JSONArray();
        JSONArray seedPerks = m.getJSONArray("perks");
        for (int i = 0; i < seedPerks.length(); i++) {
            JSONObject perk = seedPerks.getJSONObject(i);
            perks.put(new JSONObject().put("PERK_NAME", perk.getString("name")).put("PERK_DESC", perk.getString("desc"))
                    .put("PERK_PHOTOS", new JSONArray()).put("STAMPS_NEEDED", perk.getInt("stamps")));
        }
        JSONArray beacons = new JSONArray();
        JSONArray seedBeacons = m.getJSONArray("beacons");
        for (int i = 0; i < seedBeacons.length(); i++) {
            JSONObject b = seedBeacons.getJSONObject(i);
            beacons.put(new JSONObject().put("UDID", b.getString("udid")).put("MAJOR", String.valueOf(b.getInt("major")))
                    .put("MINOR", String.valueOf(b.getInt("minor"))).put("PLACE_NAME", m.getString("placeName"))
                    .put("PLACE_ID", m.getLong("placeId")).put("ADDRESS", m.getString("address"))
                    .put("LATITUDE", m.getDouble("lat")).put("LONGITUDE", m.getDouble("lon")));
        }
        return new JSONObject().put("BUSINESS_ID", bid).put("CARD_ID", u.id * 1000L + bid)
                .put("BUSINESS_NAME", m.getString("name")).put("BUSINESS_DESC", m.getString("desc"))
                .put("BUSINESS_THUMB", image("thumb", bid)).put("BUSINESS_BANNER", image("banner", bid))
                .put("TOTAL_POINTS", cardPoints(u.id, bid)).put("SALES_VALUE", m.getInt("salesValue"))
                .put("POINTS_FOR_SALES", m.getInt("pointsForSales")).put("CURRENCY", m.getString("currency"))
                .put("TNC", new JSONObject().put("value", m.getString("tnc")))
                .put("PERK_VALID_DAYS", m.getInt("perkValidDays")).put("MAX_STAMPS_PER_SHARE", m.getInt("maxStampsPerShare"))
                .put("PERKS", perks).put("BEACONS", beacons);
    }

    private JSONObject campaignJson(JSONObject c) throws JSONException {
        long id = c.getLong("id");
        JSONObject m = merchants.get(c.getLong("businessId"));
        JSONObject business = new JSONObject().put("BUSINESS_ID", m.getLong("id"))
                .put("BUSINESS_NAME", m.getString("name")).put("BUSINESS_DESC", m.getString("desc"))
                .put("BUSINESS_THUMB", image("thumb", m.getLong("id"))).put("BUSINESS_BANNER", image("banner", m.getLong("id")));
        return new JSONObject().put("id", id).put("BUSINESS", business)
                .put("description", new JSONObject().put("value", c.getString("description")))
                .put("photos", new JSONArray().put(image("photo", id))).put("points", c.getInt("points"))
                .put("referralPoints", c.getInt("referralPoints")).put("campaignTemplate", c.getString("template"))
                .put("interest_tag", c.getJSONArray("tags")).put("type", c.getInt("type"))
                .put("name", c.getString("name")).put("message", c.getString("message"))
                .put("expireDate", c.getString("expireDate"));
    }

    private static SimpleDateFormat utcFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-M-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static long parseUtc(String date) {
        try {
            return utcFormat().parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    // ---- images: a small solid PNG whose colour follows from the path ----

    private static byte[] png(int seed) throws IOException {
        int width = 120, height = 60;
        byte[] rows = new byte[height * (1 + width * 3)];
        for (int y = 0, i = 0; y < height; y++) {
            rows[i++] = 0;
            for (int x = 0; x < width; x++) {
                rows[i++] = (byte) (64 + (seed & 0x7F));
                rows[i++] = (byte) (64 + ((seed >> 8) & 0x7F));
                rows[i++] = (byte) (64 + ((seed >> 16) & 0x7F));
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(rows);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        byte[] header = {0, 0, 0, (byte) width, 0, 0, 0, (byte) height, 8, 2, 0, 0, 0};
        chunk(out, "IHDR", header);
        chunk(out, "IDAT", compressed.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length});
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        long value = crc.getValue();
        out.write(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
    }
}
