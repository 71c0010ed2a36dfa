package com.nexus.hd.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the outside servers, not part of the app: a small working server that answers the
 * streaming catalog API that com.nexus.hd.api.MovieBoxApi calls, from data/catalog.json, and the
 * ad config that com.nexus.hd.AdManager polls (GET /api/ad-config), from data/ad-config.json. It
 * also serves the caption files and the placeholder image. Every answer is computed from the
 * request and those files. Run on its own: CatalogServer [port, default 8000] [data folder].
 */
public final class CatalogServer {
    private static final int HOME_ROW_SIZE = 12;

    private final HttpServer server;
    private final File dataDir;
    private final List<JSONObject> titles = new ArrayList<>();
    private final JSONObject catalog;

    private CatalogServer(int port, File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        catalog = new JSONObject(read("catalog.json"));
        JSONArray all = catalog.getJSONArray("titles");
        for (int i = 0; i < all.length(); i++) titles.add(all.getJSONObject(i));

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/home", ex -> answer(ex, () -> home(base(ex))));
        server.createContext("/api/search", ex -> answer(ex, () -> {
            String keyword = query(ex).getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
            return page(ex, t -> t.optString("title").toLowerCase(Locale.ROOT).contains(keyword)
                    || t.optString("genre").toLowerCase(Locale.ROOT).contains(keyword));
        }));
        server.createContext("/api/anime", ex -> answer(ex, () -> page(ex, t -> {
            String genre = t.optString("genre");
            return genre.contains("Anime") && (genre.contains("Shonen") || genre.contains("Isekai"));
        })));
        server.createContext("/api/detail", ex -> answer(ex, () -> detail(ex)));
        server.createContext("/api/play", ex -> answer(ex, () -> play(ex)));
        server.createContext("/api/ad-config", ex -> answer(ex, () -> read("ad-config.json")));
        server.createContext("/captions/", ex -> file(ex, "/captions/", "text/plain; charset=utf-8"));
        server.createContext("/media/", ex -> file(ex, "/media/", "image/png"));
    }

    /** Starts a server on loopback at the given port, serving the files of dataDir. */
    public static CatalogServer start(int port, File dataDir) throws IOException, JSONException {
        CatalogServer s = new CatalogServer(port, dataDir);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        start(port, data);
        System.out.println("Catalog stub server on http://127.0.0.1:" + port + " serving " + data);
    }

    private String home(String base) throws JSONException {
        JSONObject home = new JSONObject();
        Comparator<JSONObject> byRating = Comparator.comparing(CatalogServer::rating).reversed();
        home.put("hero", items(base, top(t -> true, byRating)));
        home.put("trending", items(base, top(t -> true, Comparator.comparing((JSONObject t) -> t.optString("year"))
                .reversed().thenComparing(byRating))));
        home.put("popularMovies", items(base, top(t -> t.optInt("subjectType") == 1, byRating)));
        home.put("popularSeries", items(base, top(t -> t.optInt("subjectType") == 2, byRating)));
        return home.toString();
    }

    private String page(HttpExchange ex, Predicate<JSONObject> filter) throws JSONException {
        Map<String, String> q = query(ex);
        int page = Math.max(1, Integer.parseInt(q.getOrDefault("page", "1")));
        int perPage = Math.max(1, Integer.parseInt(q.getOrDefault("perPage", "20")));
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject t : titles) if (filter.test(t)) matches.add(t);
        int from = Math.min(matches.size(), (page - 1) * perPage);
        List<JSONObject> slice = matches.subList(from, Math.min(matches.size(), from + perPage));
        return new JSONObject().put("page", page).put("items", items(base(ex), slice)).toString();
    }

    private String detail(HttpExchange ex) throws JSONException {
        JSONObject t = title(query(ex).get("subjectId"));
        if (t == null) return null;
        String base = base(ex);
        JSONArray seasons = new JSONArray();
        JSONArray numbers = t.optJSONArray("seasons");
        for (int s = 0; numbers != null && s < numbers.length(); s++) {
            JSONArray episodes = new JSONArray();
            JSONArray eps = numbers.getJSONArray(s);
            for (int e = 0; e < eps.length(); e++) {
                episodes.put(new JSONObject().put("episode", eps.getInt(e))
                        .put("title", "Chapter " + eps.getInt(e))
                        .put("thumb", base + "/media/placeholder.png")
                        .put("duration", t.optString("runtime")));
            }
            seasons.put(new JSONObject().put("season", s + 1).put("episodes", episodes));
        }
        return new JSONObject().put("item", item(base, t)).put("seasons", seasons).toString();
    }

    /** Streams and captions of a movie (season and episode 0) or of an episode that exists. */
    private String play(HttpExchange ex) throws JSONException {
        Map<String, String> q = query(ex);
        JSONObject t = title(q.get("subjectId"));
        if (t == null) return null;
        int season = Integer.parseInt(q.getOrDefault("season", "0"));
        int episode = Integer.parseInt(q.getOrDefault("episode", "0"));
        JSONArray seasons = t.optJSONArray("seasons");
        if (seasons != null) {
            if (season < 1 || season > seasons.length()) return null;
            JSONArray eps = seasons.getJSONArray(season - 1);
            boolean found = false;
            for (int i = 0; i < eps.length(); i++) found |= eps.getInt(i) == episode;
            if (!found) return null;
        } else if (season != 0 || episode != 0) {
            return null;
        }
        String base = base(ex);
        JSONArray streams = new JSONArray();
        JSONArray resolutions = catalog.getJSONArray("resolutions");
        for (int i = 0; i < resolutions.length(); i++) {
            String res = resolutions.getString(i);
            streams.put(new JSONObject().put("resolution", res).put("url",
                    base + "/stream/" + t.getString("id") + "/s" + season + "e" + episode + "/" + res + ".mp4"));
        }
        JSONArray captions = new JSONArray();
        JSONArray tracks = catalog.getJSONArray("captions");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject c = tracks.getJSONObject(i);
            captions.put(new JSONObject().put("lang", c.getString("lang")).put("label", c.getString("label"))
                    .put("url", base + "/captions/" + c.getString("file")));
        }
        return new JSONObject().put("streams", streams).put("captions", captions).toString();
    }

    /** The first HOME_ROW_SIZE titles that pass the filter, in the given order. */
    private List<JSONObject> top(Predicate<JSONObject> filter, Comparator<JSONObject> order) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject t : titles) if (filter.test(t)) list.add(t);
        list.sort(order);
        return list.subList(0, Math.min(HOME_ROW_SIZE, list.size()));
    }

    private static JSONArray items(String base, List<JSONObject> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject t : list) array.put(item(base, t));
        return array;
    }

    private static JSONObject item(String base, JSONObject t) throws JSONException {
        return new JSONObject()
                .put("id", t.getString("id"))
                .put("title", t.getString("title"))
                .put("cover", base + "/media/placeholder.png")
                .put("backdrop", base + "/media/placeholder.png")
                .put("year", t.getString("year"))
                .put("genre", t.getString("genre"))
                .put("rating", t.getString("rating"))
                .put("subjectType", t.getInt("subjectType"))
                .put("detailPath", t.getString("title").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
                        + "-" + t.getString("id"))
                .put("synopsis", t.getString("synopsis"));
    }

    private JSONObject title(String id) {
        for (JSONObject t : titles) if (t.optString("id").equals(id)) return t;
        return null;
    }

    private static Double rating(JSONObject t) {
        return Double.parseDouble(t.optString("rating", "0"));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** The address the client reached this server at, for the URLs in the answers. */
    private static String base(HttpExchange ex) {
        return "http://" + ex.getRequestHeaders().getFirst("Host");
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> map = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private interface Body {
        String get() throws Exception;
    }

    /** Sends the JSON body, 404 when it is null, or 400 when the request could not be read. */
    private static void answer(HttpExchange ex, Body body) throws IOException {
        String json;
        int status;
        try {
            json = body.get();
            status = json != null ? 200 : 404;
        } catch (Exception e) {
            json = null;
            status = 400;
        }
        byte[] bytes = (json != null ? json : "{\"error\":" + status + "}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, status, bytes);
    }

    private void file(HttpExchange ex, String prefix, String type) throws IOException {
        String name = ex.getRequestURI().getPath().substring(prefix.length());
        File f = new File(dataDir, name);
        if (name.contains("/") || name.startsWith(".") || !f.isFile()) {
            send(ex, 404, new byte[0]);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        send(ex, 200, Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange ex, int status, byte[] bytes) throws IOException {
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
