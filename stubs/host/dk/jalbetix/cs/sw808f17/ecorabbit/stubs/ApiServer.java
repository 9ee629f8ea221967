// Stand-in for the app's HTTP server and for the Facebook API host, which can't be had here: one
// in-process server on this machine, where the api_host and facebook_api_host strings point. The
// drivers, cars and achievements come from server.json (stubs/data); trips live in memory.
package dk.jalbetix.cs.sw808f17.ecorabbit.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ApiServer {
    private static final Gson gson = new Gson();
    /** The date format of the trips that the app sends and reads. */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    private final HttpServer server;
    private final JsonObject data;
    private final List<JsonObject> trips = new ArrayList<>();

    /**
     * Listens at the port of apiHost, answering the app's API under apiHost's path and the
     * Facebook API under facebookApiHost's path (both on the same port).
     */
    public static ApiServer start(String apiHost, String facebookApiHost) throws IOException {
        return new ApiServer(URI.create(apiHost), URI.create(facebookApiHost));
    }

    private ApiServer(URI apiHost, URI facebookApiHost) throws IOException {
        data = JsonParser.parseReader(new InputStreamReader(
                ApiServer.class.getResourceAsStream("/server.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("localhost", apiHost.getPort()), 0);
        server.createContext(apiHost.getPath() + "/", new Handler(apiHost.getPath().length()) {
            @Override
            Object answer(HttpExchange exchange, String[] path) throws IOException {
                return api(exchange, path);
            }
        });
        server.createContext(facebookApiHost.getPath() + "/", new Handler(facebookApiHost.getPath().length()) {
            @Override
            Object answer(HttpExchange exchange, String[] path) {
                // Gives any known driver's id and name without looking at a token, unlike the
                // Facebook Graph API, which requires an access token.
                JsonObject driver = path.length == 1 ? find("drivers", "id", path[0]) : null;
                if (driver == null) {
                    return null;
                }
                JsonObject user = new JsonObject();
                user.add("id", driver.get("id"));
                user.add("name", driver.get("name"));
                return user;
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers one request with a status and a JSON body; null is a 404. */
    private abstract class Handler implements HttpHandler {
        private final int prefix;

        Handler(int prefix) {
            this.prefix = prefix;
        }

        abstract Object answer(HttpExchange exchange, String[] path) throws IOException;

        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Object answer;
            synchronized (ApiServer.this) {
                answer = answer(exchange, exchange.getRequestURI().getPath().substring(prefix + 1).split("/"));
            }
            int status = answer instanceof Integer ? (Integer) answer : answer == null ? 404 : 200;
            byte[] body = answer instanceof JsonElement ? gson.toJson((JsonElement) answer).getBytes(StandardCharsets.UTF_8) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private Object api(HttpExchange exchange, String[] path) throws IOException {
        String method = exchange.getRequestMethod();
        JsonObject caller = caller(exchange);
        String route = path[0] + (path.length > 1 ? "/" + path[1] : "");
        if (method.equals("POST") && route.equals("trips")) {
            trips.add(JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
            return 201;
        }
        if (!method.equals("GET") || path.length > 2) {
            return null;
        }
        switch (route) {
            case "trips":
                return caller == null ? 401 : toArray(tripsOf(caller.get("id").getAsString()));
            case "trips/top25":
                List<JsonObject> all = new ArrayList<>(trips);
                all.sort(BEST_FIRST);
                return toArray(all.subList(0, Math.min(25, all.size())));
            case "trips/topfriends":
                return caller == null ? 401 : topFriends(caller);
        }
        if (path.length != 2) {
            return null;
        }
        switch (path[0]) {
            case "profiles":
                return find("drivers", "id", path[1]) == null ? null : profile(path[1]);
            case "achievements":
                return find("drivers", "id", path[1]) == null ? null : achievements(path[1]);
            case "cars":
                JsonObject car = find("cars", "plate", path[1]);
                if (car == null) {
                    return null;
                }
                JsonObject answer = car.deepCopy();
                answer.remove("plate");
                return answer;
        }
        return null;
    }

    /** The driver whose token the Authorization header ("OAuth token") carries, or null. */
    private JsonObject caller(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("OAuth ")) {
            return null;
        }
        return find("drivers", "token", authorization.substring("OAuth ".length()));
    }

    /** The element of the data's array whose key equals value, ignoring case. */
    private JsonObject find(String array, String key, String value) {
        for (JsonElement element : data.getAsJsonArray(array)) {
            if (element.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static final Comparator<JsonObject> BEST_FIRST = new Comparator<JsonObject>() {
        @Override
        public int compare(JsonObject a, JsonObject b) {
            return Integer.compare(b.get("score").getAsInt(), a.get("score").getAsInt());
        }
    };

    private List<JsonObject> tripsOf(String driverId) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject trip : trips) {
            if (trip.get("userid").getAsString().equals(driverId)) {
                result.add(trip);
            }
        }
        return result;
    }

    private static JsonArray toArray(List<JsonObject> list) {
        JsonArray array = new JsonArray();
        for (JsonObject element : list) {
            array.add(element);
        }
        return array;
    }

    /** The best trip of the caller and of each of the caller's friends, best first. */
    private JsonArray topFriends(JsonObject caller) {
        List<String> ids = new ArrayList<>();
        ids.add(caller.get("id").getAsString());
        for (JsonElement friend : caller.getAsJsonArray("friends")) {
            ids.add(friend.getAsString());
        }
        List<JsonObject> best = new ArrayList<>();
        for (String id : ids) {
            List<JsonObject> own = tripsOf(id);
            own.sort(BEST_FIRST);
            if (!own.isEmpty()) {
                best.add(own.get(0));
            }
        }
        best.sort(BEST_FIRST);
        return toArray(best);
    }

    private double averageScore(String driverId) {
        List<JsonObject> own = tripsOf(driverId);
        double sum = 0;
        for (JsonObject trip : own) {
            sum += trip.get("score").getAsInt();
        }
        return own.isEmpty() ? 0 : sum / own.size();
    }

    private JsonObject profile(String driverId) throws IOException {
        List<JsonObject> own = tripsOf(driverId);
        double average = averageScore(driverId);
        int rank = 1;
        for (JsonElement driver : data.getAsJsonArray("drivers")) {
            if (averageScore(driver.getAsJsonObject().get("id").getAsString()) > average) {
                rank++;
            }
        }
        double distance = 0;
        double fuel = 0;
        long seconds = 0;
        for (JsonObject trip : own) {
            distance += trip.get("distance").getAsDouble();
            fuel += trip.get("fuelEfficiency").getAsDouble();
            seconds += (date(trip, "endTime") - date(trip, "startTime")) / 1000;
        }
        JsonObject profile = new JsonObject();
        profile.addProperty("facebookId", driverId);
        profile.addProperty("rank", rank);
        profile.addProperty("totalDistance", distance);
        profile.addProperty("totalTrips", own.size());
        profile.addProperty("totalTime", String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        profile.addProperty("averageFuelConsumption", own.isEmpty() ? 0 : fuel / own.size());
        profile.addProperty("averageScore", average);
        return profile;
    }

    private static long date(JsonObject trip, String key) throws IOException {
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.ROOT).parse(trip.get(key).getAsString()).getTime();
        } catch (ParseException e) {
            throw new IOException(e);
        }
    }

    /** Each achievement of the data, achieved once the driver's trips reach its goal. */
    private JsonArray achievements(String driverId) {
        List<JsonObject> own = tripsOf(driverId);
        Map<String, Double> metrics = new LinkedHashMap<>();
        double best = 0;
        double distance = 0;
        for (JsonObject trip : own) {
            best = Math.max(best, trip.get("score").getAsInt());
            distance += trip.get("distance").getAsDouble();
        }
        metrics.put("trips", (double) own.size());
        metrics.put("bestScore", best);
        metrics.put("distance", distance);

        JsonArray result = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("achievements")) {
            JsonObject achievement = element.getAsJsonObject();
            JsonObject answer = new JsonObject();
            for (String key : new String[]{"id", "name", "code", "image"}) {
                answer.add(key, achievement.get(key));
            }
            answer.addProperty("achieved", metrics.get(achievement.get("metric").getAsString()) >= achievement.get("goal").getAsDouble());
            result.add(answer);
        }
        return result;
    }
}
