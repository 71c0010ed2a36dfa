/*
 * Turns the catalog service's JSON endpoints into plain model objects. Each public call goes
 * through get, which resolves the base address, sends one blocking GET with the shared
 * OkHttpClient and parses the body as a JSONObject. The caller then maps the arrays into
 * MediaItem, EpisodeItem, stream and caption holders through parseItem and parseItems. The only
 * shared state is the singleton and its client, so calls from several threads share one connection
 * pool. Required keys are read with get methods and throw JSONException when absent; optional ones
 * use opt methods and fall back to empty or zero.
 */
package com.nexus.hd.api;

import com.nexus.hd.model.EpisodeItem;
import com.nexus.hd.model.MediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton client of the streaming catalog service. Every call blocks the calling thread and
 * throws on any failure (network, HTTP status, malformed JSON), so callers run it off the main
 * thread and handle the error in their catch blocks. The service address is the system property
 * nexus.api.url, read on each call.
 */
public class MovieBoxApi {
    /**
     * Used only when nexus.api.url is unset. Because get reads the property on every call,
     * changing it redirects later calls without rebuilding the client.
     */
    private static final String DEFAULT_BASE_URL = "http://127.0.0.1:8000";

    /**
     * volatile so that the double-checked getInstance publishes a fully built client to other
     * threads.
     */
    private static volatile MovieBoxApi instance;

    /**
     * Connects within 10 seconds and waits up to 20 seconds between reads. A slow endpoint
     * therefore surfaces as an IOException from get.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * Four home rows. Each is an empty list rather than null when its array is missing from the
     * response.
     */
    public static class HomeData {
        public final List<MediaItem> heroItems = new ArrayList<>();
        public final List<MediaItem> trending = new ArrayList<>();
        public final List<MediaItem> popularMovies = new ArrayList<>();
        public final List<MediaItem> popularSeries = new ArrayList<>();
    }

    /**
     * Episodes keep the order the service lists them in, and each EpisodeItem repeats this season
     * number.
     */
    public static class SeasonEpisodes {
        public int season;
        public final List<EpisodeItem> episodes = new ArrayList<>();
    }

    public static class DetailData {
        public MediaItem item;
        public final List<SeasonEpisodes> seasons = new ArrayList<>();
    }

    public static class Stream {
        public String resolution;
        public String streamUrl;
    }

    /**
     * lang and label fall back to "" when absent, while url is required and throws if missing.
     */
    public static class CaptionTrack {
        public String lang;
        public String label;
        public String url;
    }

    /** streamUrl is the first of the streams, the one playback starts with. */
    public static class PlayData {
        /**
         * Stays null when the service returns an empty streams array.
         */
        public String streamUrl;
        public final List<Stream> streams = new ArrayList<>();
        public final List<CaptionTrack> captions = new ArrayList<>();
    }

    private MovieBoxApi() {
    }

    /**
     * The lock is taken only while instance is still null. The second test inside it stops two
     * racing threads from each building a client.
     */
    public static MovieBoxApi getInstance() {
        if (instance == null) {
            synchronized (MovieBoxApi.class) {
                if (instance == null) {
                    instance = new MovieBoxApi();
                }
            }
        }
        return instance;
    }

    /** The client every catalog call uses; the player downloads subtitles with it too. */
    public OkHttpClient getApiHttpClient() {
        return httpClient;
    }

    /**
     * Any of the four arrays may be missing and then gives an empty row, whereas a failed request
     * or a non-object body throws.
     */
    public HomeData getHome() throws IOException, JSONException {
        JSONObject json = get("api/home");
        HomeData data = new HomeData();
        data.heroItems.addAll(parseItems(json.optJSONArray("hero")));
        data.trending.addAll(parseItems(json.optJSONArray("trending")));
        data.popularMovies.addAll(parseItems(json.optJSONArray("popularMovies")));
        data.popularSeries.addAll(parseItems(json.optJSONArray("popularSeries")));
        return data;
    }

    /**
     * Asks for the first page of 30 results.
     */
    public List<MediaItem> search(String query) throws IOException, JSONException {
        return search(query, 1, 30);
    }

    public List<MediaItem> search(String query, int page, int perPage) throws IOException, JSONException {
        return parseItems(get("api/search", "keyword", query, "page", String.valueOf(page),
                "perPage", String.valueOf(perPage)).optJSONArray("items"));
    }

    /**
     * Same item shape and paging as search, but from the api/anime endpoint and without a keyword.
     */
    public List<MediaItem> getShonenIsekaiAnime(int page, int perPage) throws IOException, JSONException {
        return parseItems(get("api/anime", "page", String.valueOf(page),
                "perPage", String.valueOf(perPage)).optJSONArray("items"));
    }

    /**
     * item is required and throws if absent. seasons is optional, and without it the result has an
     * empty seasons list. Inside a season, the season number, the episodes array and each episode
     * number are required, while title, thumb and duration default to "".
     */
    public DetailData getDetail(String subjectId) throws IOException, JSONException {
        JSONObject json = get("api/detail", "subjectId", subjectId);
        DetailData data = new DetailData();
        data.item = parseItem(json.getJSONObject("item"));
        JSONArray seasons = json.optJSONArray("seasons");
        for (int i = 0; seasons != null && i < seasons.length(); i++) {
            JSONObject s = seasons.getJSONObject(i);
            SeasonEpisodes se = new SeasonEpisodes();
            se.season = s.getInt("season");
            JSONArray eps = s.getJSONArray("episodes");
            for (int j = 0; j < eps.length(); j++) {
                JSONObject e = eps.getJSONObject(j);
                se.episodes.add(new EpisodeItem(se.season, e.getInt("episode"), e.optString("title"),
                        e.optString("thumb"), e.optString("duration")));
            }
            data.seasons.add(se);
        }
        return data;
    }

    /**
     * detailPath, season and episode are sent exactly as given. The streams array is required, and
     * each stream needs both resolution and url.
     */
    public PlayData handlePlay(String subjectId, int season, int episode, String detailPath)
            throws IOException, JSONException {
        JSONObject json = get("api/play", "subjectId", subjectId, "season", String.valueOf(season),
                "episode", String.valueOf(episode), "detailPath", detailPath);
        PlayData data = new PlayData();
        JSONArray streams = json.getJSONArray("streams");
        for (int i = 0; i < streams.length(); i++) {
            Stream s = new Stream();
            s.resolution = streams.getJSONObject(i).getString("resolution");
            s.streamUrl = streams.getJSONObject(i).getString("url");
            data.streams.add(s);
        }
        // The first listed stream becomes the default. For example, streams [720p, 1080p] start
        // playback on the 720p url.
        if (!data.streams.isEmpty()) data.streamUrl = data.streams.get(0).streamUrl;
        JSONArray captions = json.optJSONArray("captions");
        for (int i = 0; captions != null && i < captions.length(); i++) {
            CaptionTrack c = new CaptionTrack();
            c.lang = captions.getJSONObject(i).optString("lang");
            c.label = captions.getJSONObject(i).optString("label");
            c.url = captions.getJSONObject(i).getString("url");
            data.captions.add(c);
        }
        return data;
    }

    /** GET base/path with the given name, value pairs as query parameters. */
    private JSONObject get(String path, String... query) throws IOException, JSONException {
        // HttpUrl.get throws an unchecked IllegalArgumentException when the property holds a
        // malformed URL.
        HttpUrl.Builder url = HttpUrl.get(System.getProperty("nexus.api.url", DEFAULT_BASE_URL))
                .newBuilder().addPathSegments(path);
        for (int i = 0; i < query.length; i += 2) {
            url.addQueryParameter(query[i], query[i + 1]);
        }
        Request request = new Request.Builder().url(url.build()).build();
        // try-with-resources closes the response, so the connection is released even when the
        // status check throws.
        try (Response response = httpClient.newCall(request).execute()) {
            // Any non-2xx status becomes an IOException naming the code and path, for example
            // "Catalog service returned HTTP 404 for api/detail".
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Catalog service returned HTTP " + response.code() + " for " + path);
            }
            // string() reads the whole body into memory. A body that is not a JSON object throws
            // JSONException.
            return new JSONObject(response.body().string());
        }
    }

    /**
     * A null array, as optJSONArray returns for a missing key, gives an empty list. A non-object
     * element throws.
     */
    private static List<MediaItem> parseItems(JSONArray array) throws JSONException {
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(parseItem(array.getJSONObject(i)));
        }
        return items;
    }

    /**
     * Every field is optional: missing strings become "" and a missing subjectType becomes 0, so
     * isSeries is false for such an item.
     */
    private static MediaItem parseItem(JSONObject o) {
        MediaItem item = new MediaItem(o.optString("id"), o.optString("title"), o.optString("cover"),
                o.optString("backdrop"), o.optString("year"), o.optString("genre"),
                o.optInt("subjectType"), o.optString("detailPath"));
        item.setRating(o.optString("rating"));
        item.setSynopsis(o.optString("synopsis"));
        return item;
    }
}
