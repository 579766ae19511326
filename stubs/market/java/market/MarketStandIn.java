// Stand-in for the marketplace backend and the other servers the app calls (no public server answers the .example
// hosts). It answers every host the app names on 127.0.0.1, http on port 80 and https on port 443, and computes each
// answer from its seed data in stubs/market/data and from what the app sends: it filters and sorts queries, serves
// list pages by id, serves its seed pictures (ad photos, category icons and backgrounds) and the images uploaded to
// it, stores created offers, records contact/report/edit messages, finds places, serves the Parse config, and serves
// this build's package as the app update. stubs/hosts, given to the JVM as -Djdk.net.hosts.file, points the names here.
package market;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MarketStandIn {

    /** A message the app sent about an offer: contact, report or edit. */
    public static final class Message {
        public final String department, kind, offerId;
        public final JsonObject body;

        Message(String department, String kind, String offerId, JsonObject body) {
            this.department = department;
            this.kind = kind;
            this.offerId = offerId;
            this.body = body;
        }
    }

    private static final Path DATA = Paths.get("stubs", "market", "data");
    private static final Path WORK = Paths.get("target", "market-stand-in");
    private static final String PASSWORD = "stand-in";
    private static final String[] HOSTS = {"www.market.example", "cdn.market.example", "www.marketplace.example",
            "cdn.marketplace.example", "www.classifieds.example", "www.examplemarket.example", "www.shop.example",
            "www.qshop.example", "cdn.placefinder.example", "cdn.shopfront.example", "cdn.images.example",
            "cdn.priceapp.example", "api.parse.com"};
    private static MarketStandIn running;

    private final Gson gson = new Gson();
    private final Map<String, Map<String, JsonObject>> offers = new LinkedHashMap<>();
    private final Map<String, byte[]> images = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Message> messages = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger nextId = new AtomicInteger(5000);
    private JsonArray currencies, places;
    private JsonObject vehicleFeatures, parseConfig;
    private HttpServer http;
    private HttpsServer https;

    /** Starts the stand-in with fresh seed data, or gives the one already running. */
    public static synchronized MarketStandIn start() throws Exception {
        if (running == null) {
            MarketStandIn standIn = new MarketStandIn();
            standIn.load();
            standIn.listen();
            running = standIn;
        }
        return running;
    }

    /** Stops answering; the next start loads the seed data again. */
    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.https.stop(0);
            running = null;
        }
    }

    private void load() throws IOException {
        for (String department : new String[]{"classified", "vehicle", "realestate"}) {
            Map<String, JsonObject> byId = Collections.synchronizedMap(new LinkedHashMap<>());
            for (JsonElement offer : read("offers-" + department + ".json").getAsJsonArray()) {
                byId.put(offer.getAsJsonObject().get("id").getAsString(), offer.getAsJsonObject());
            }
            offers.put(department, byId);
        }
        currencies = read("currencies.json").getAsJsonArray();
        places = read("places.json").getAsJsonArray();
        vehicleFeatures = read("vehicle-features.json").getAsJsonObject();
        parseConfig = read("parse-config.json").getAsJsonObject();
        try (DirectoryStream<Path> pictures = Files.newDirectoryStream(DATA.resolve("images"))) {
            for (Path picture : pictures) images.put(picture.getFileName().toString(), Files.readAllBytes(picture));
        }
    }

    private static JsonElement read(String name) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8));
    }

    private void listen() throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    /**
     * Makes a self-signed key for all the hosts with the JDK's keytool, and makes its certificate the JVM's
     * trust store, so the app's https requests reach this server.
     */
    private static SSLContext serverTls() throws Exception {
        Files.createDirectories(WORK);
        File keys = WORK.resolve("server.p12").toFile(), trust = WORK.resolve("trust.p12").toFile(),
                cert = WORK.resolve("server.cer").toFile();
        if (!trust.exists()) {
            StringBuilder names = new StringBuilder("SAN=dns:localhost");
            for (String host : HOSTS) names.append(",dns:").append(host);
            keytool("-genkeypair", "-alias", "market", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=market.example", "-ext", names.toString(), "-keystore", keys.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
            keytool("-exportcert", "-alias", "market", "-keystore", keys.getPath(), "-storepass", PASSWORD,
                    "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "market", "-file", cert.getPath(), "-keystore", trust.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", trust.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void keytool(String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        Collections.addAll(command, args);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException("keytool failed: " + output);
    }

    // ---- what tests and the start read back ----

    public List<Message> messages() {
        return new ArrayList<>(messages);
    }

    public JsonObject offer(String department, String id) {
        return offers.get(department).get(id);
    }

    public List<JsonObject> offers(String department) {
        return new ArrayList<>(offers.get(department).values());
    }

    public Map<String, byte[]> images() {
        return new LinkedHashMap<>(images);
    }

    public void setParseConfig(String key, String value) {
        parseConfig.getAsJsonObject("params").addProperty(key, value);
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            String[] parts = path.split("/");
            byte[] body = exchange.getRequestBody().readAllBytes();
            String method = exchange.getRequestMethod();
            if (host.equals("www.qshop.example") && path.equals("/appTest.html")) {
                send(exchange, 200, "text/html", "<html><body>OK</body></html>");
            } else if (host.equals("www.market.example") && parts.length == 4 && parts[3].equals("query")) {
                send(exchange, 200, json(), gson.toJson(query(parts[2], parse(body))));
            } else if (host.equals("www.market.example") && parts.length == 4 && parts[3].equals("list")) {
                send(exchange, 200, json(), gson.toJson(list(parts[2], exchange.getRequestURI().getRawQuery())));
            } else if (host.equals("www.market.example") && path.equals("/imaging/register") && method.equals("POST")) {
                send(exchange, 200, "text/plain; charset=utf-8", storeImage(exchange, body));
            } else if (host.equals("cdn.images.example") && path.startsWith("/imaging/scaled/")
                    || host.equals("cdn.shopfront.example") && path.matches("/imaging/scaled/\\d+/\\d+/categoryIcons/[^/]+")
                    || host.equals("cdn.shopfront.example") && path.startsWith("/img/category/backgrounds/small/")) {
                byte[] image = images.get(parts[parts.length - 1]);
                if (image == null) send(exchange, 404, "text/plain", "no such image");
                else send(exchange, 200, "image/jpeg", image);
            } else if (host.equals("cdn.marketplace.example") && path.equals("/currency/get.json")) {
                JsonObject answer = new JsonObject();
                answer.add("array", currencies);
                send(exchange, 200, json(), gson.toJson(answer));
            } else if (host.equals("www.marketplace.example") && parts.length == 4 && parts[3].equals("create")) {
                send(exchange, 200, "text/plain; charset=utf-8", create(parts[2], parse(body)));
            } else if (host.equals("www.marketplace.example") && path.startsWith("/vehicles/features")) {
                send(exchange, 200, json(), gson.toJson(vehicleFeatures));
            } else if (host.equals("www.classifieds.example") && parts.length == 5) {
                boolean known = offers.containsKey(parts[2]) && offers.get(parts[2]).containsKey(parts[4]);
                if (known) messages.add(new Message(parts[2], parts[3], parts[4], parse(body)));
                send(exchange, known ? 200 : 404, "text/plain", known ? "OK" : "no such offer");
            } else if (host.equals("cdn.placefinder.example") && path.equals("/gis/place.json")) {
                Map<String, String> q = queryParameters(exchange.getRequestURI().getRawQuery());
                send(exchange, 200, json(), gson.toJson(nearest(Double.parseDouble(q.get("latitude")),
                        Double.parseDouble(q.get("longitude")), Double.parseDouble(q.get("radius")), true)));
            } else if (host.equals("cdn.placefinder.example") && path.startsWith("/v1/location/revgeocode/")) {
                send(exchange, 200, json(), gson.toJson(nearest(Double.parseDouble(parts[5]), Double.parseDouble(parts[6]), 1, false)));
            } else if (host.equals("cdn.placefinder.example") && path.startsWith("/v1/location/places/")) {
                String prefix = "/v1/location/places/" + parts[4] + "/" + parts[5] + "/" + parts[6] + "/";
                String address = URLDecoder.decode(path.substring(prefix.length()), "UTF-8");
                send(exchange, 200, json(), gson.toJson(placesNamed(address)));
            } else if (host.equals("www.shop.example") && path.equals("/data/product/forsale")) {
                JsonObject offer = anyOffer(queryParameters(exchange.getRequestURI().getRawQuery()).get("id"));
                if (offer == null) send(exchange, 404, "text/plain", "no such offer");
                else send(exchange, 200, json(), gson.toJson(offer));
            } else if (host.equals("cdn.priceapp.example") && path.equals("/apps/priceapp.apk")) {
                // The newest build of the app is the package this build made.
                File apk = Paths.get("target", "resources.ap_").toFile();
                if (apk.exists()) send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                else send(exchange, 404, "text/plain", "no build");
            } else if (host.equals("api.parse.com") && path.equals("/1/config")) {
                // Ignores the request headers, unlike the Parse REST API, which refuses a request
                // without X-Parse-Application-Id.
                send(exchange, 200, json(), gson.toJson(parseConfig));
            } else {
                send(exchange, 404, "text/plain", "not found: " + host + path);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    private static String json() {
        return "application/json; charset=utf-8";
    }

    private static JsonObject parse(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> queryParameters(String rawQuery) throws IOException {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) parameters.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return parameters;
    }

    // ---- search ----

    private JsonObject query(String department, JsonObject q) {
        List<JsonObject> hits = new ArrayList<>();
        for (JsonObject offer : offers(department)) {
            if (matches(offer, q)) hits.add(offer);
        }
        String sort = q.has("sortOffersBy") ? q.get("sortOffersBy").getAsString() : "NONE";
        Comparator<JsonObject> byPrice = Comparator.comparingDouble(o -> number(o, "indexPrice"));
        Comparator<JsonObject> byDate = Comparator.comparingDouble(o -> number(o, "created"));
        switch (sort) {
            case "PRICE": hits.sort(byPrice); break;
            case "RPRICE": hits.sort(byPrice.reversed()); break;
            case "MODIFIED": hits.sort(byDate); break;
            case "RMODIFIED": hits.sort(byDate.reversed()); break;
            default: break;
        }
        int count = q.has("resultCount") ? q.get("resultCount").getAsInt() : hits.size();
        JsonArray ids = new JsonArray();
        for (JsonObject hit : hits.subList(0, Math.min(count, hits.size()))) ids.add(hit.get("id").getAsString());
        JsonObject answer = new JsonObject();
        answer.add("hits", ids);
        return answer;
    }

    private static boolean matches(JsonObject offer, JsonObject q) {
        JsonObject contact = offer.getAsJsonObject("contact");
        if (q.has("category") && !offer.get("category").getAsString().startsWith(q.get("category").getAsString())) return false;
        if (q.has("geoFence")) {
            JsonObject fence = q.getAsJsonObject("geoFence");
            double lat = number(contact, "latitude"), lng = number(contact, "longitude");
            if (lat < number(fence, "southWestLat") || lat > number(fence, "northEastLat")
                    || lng < number(fence, "southWestLng") || lng > number(fence, "northEastLng")) return false;
        }
        if (q.has("title")) {
            String title = offer.get("title").getAsString().toLowerCase(Locale.ROOT);
            for (String word : q.get("title").getAsString().toLowerCase(Locale.ROOT).split("\\s+")) {
                if (!title.contains(word)) return false;
            }
        }
        if (q.has("business") && offer.get("business").getAsBoolean() != q.get("business").getAsBoolean()) return false;
        if (q.has("type") && !offer.get("type").getAsString().equalsIgnoreCase(q.get("type").getAsString())) return false;
        if (q.has("used") && (!offer.has("used") || offer.get("used").getAsBoolean() != q.get("used").getAsBoolean())) return false;
        if (q.has("priceMin") && number(offer, "price") < number(q, "priceMin")) return false;
        if (q.has("priceMax") && number(offer, "price") > number(q, "priceMax")) return false;
        if (q.has("mustHaveImages") && q.get("mustHaveImages").getAsBoolean() && offer.getAsJsonArray("images").size() == 0) return false;
        return !q.has("email") || q.get("email").getAsString().equalsIgnoreCase(contact.get("email").getAsString());
    }

    private static double number(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsDouble() : 0;
    }

    private JsonArray list(String department, String rawQuery) throws IOException {
        JsonArray page = new JsonArray();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (!pair.startsWith("id=")) continue;
            JsonObject offer = offers.get(department).get(URLDecoder.decode(pair.substring(3), "UTF-8"));
            if (offer != null) page.add(offer);
        }
        return page;
    }

    private JsonObject anyOffer(String id) {
        for (Map<String, JsonObject> byId : offers.values()) {
            if (byId.containsKey(id)) return byId.get(id);
        }
        return null;
    }

    // ---- posting ----

    /** Stores a created offer in the shape the list answers with, and answers its new id. */
    private String create(String department, JsonObject post) {
        String id = String.valueOf(nextId.incrementAndGet());
        JsonObject offer = post.deepCopy();
        offer.addProperty("id", id);
        offer.addProperty("created", System.currentTimeMillis());
        double usdRatio = usdRatio(post.get("currency").getAsString());
        offer.addProperty("indexPrice", number(post, "price") / usdRatio);
        offer.addProperty("indexFee", number(post, "fee") / usdRatio);
        if (!offer.has("images")) offer.add("images", new JsonArray());
        if (!offer.has("company")) offer.add("company", new JsonObject());
        JsonObject subject = offer.has("subject") ? offer.getAsJsonObject("subject") : new JsonObject();
        if (subject.has("transmission")) {
            subject.addProperty("transmission", subject.get("transmission").getAsInt() == 0 ? "AUTOMATIC" : "MANUAL");
        }
        offer.add("subject", subject);
        offers.get(department).put(id, offer);
        return id;
    }

    /** Local amount = usdRatio * USD; XTM is a tenth of IRR, as the app counts it. */
    private double usdRatio(String code) {
        boolean toman = code.equalsIgnoreCase("XTM");
        for (JsonElement currency : currencies) {
            JsonObject c = currency.getAsJsonObject();
            if (c.get("currency").getAsString().equalsIgnoreCase(toman ? "IRR" : code)) {
                return c.get("usdRatio").getAsDouble() / (toman ? 10 : 1);
            }
        }
        throw new IllegalArgumentException("unknown currency " + code);
    }

    /** Takes the file part of a multipart upload, stores it, and answers its id. */
    private String storeImage(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4;
        int end = text.indexOf("\r\n" + boundary, start);
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write(body, start, end - start);
        String id = "upload-" + nextId.incrementAndGet() + ".jpg";
        images.put(id, image.toByteArray());
        return id;
    }

    // ---- places ----

    /** The nearest place within radius degrees, as the gis lookup (id, name) or as a geocoder answer. */
    private JsonArray nearest(double latitude, double longitude, double radius, boolean gist) {
        JsonObject best = null;
        double bestDistance = radius;
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            double distance = Math.hypot(number(place, "latitude") - latitude, number(place, "longitude") - longitude);
            if (distance <= bestDistance) {
                best = place;
                bestDistance = distance;
            }
        }
        JsonArray answer = new JsonArray();
        if (best != null) answer.add(gist ? gist(best) : best);
        return answer;
    }

    private static JsonObject gist(JsonObject place) {
        JsonObject gist = new JsonObject();
        gist.add("id", place.get("id"));
        gist.add("name", place.get("town"));
        gist.add("latitude", place.get("latitude"));
        gist.add("longitude", place.get("longitude"));
        return gist;
    }

    private JsonArray placesNamed(String address) {
        JsonArray answer = new JsonArray();
        String wanted = address.toLowerCase(Locale.ROOT).trim();
        for (JsonElement element : places) {
            JsonObject place = element.getAsJsonObject();
            String text = (place.get("address").getAsString() + " " + place.get("town").getAsString() + " "
                    + place.get("locality").getAsString()).toLowerCase(Locale.ROOT);
            if (!wanted.isEmpty() && text.contains(wanted)) answer.add(place);
        }
        return answer;
    }
}
