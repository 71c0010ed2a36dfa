/*
 * Persists per-asset playback positions, a most-recent-first history capped at 20 items and a
 * toggleable bookmark list, all in one private SharedPreferences file. A single instance is
 * created lazily from the application context, and each public method is synchronized on it, so
 * the read, modify and write steps of one list update can't interleave with another call on this
 * instance. Both lists are stored as JSON array strings: saveList flattens each MediaItem field by
 * field, and loadList rebuilds the items and fills in defaults for missing keys.
 */
package com.nexus.hd.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.nexus.hd.model.MediaItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SharedPreferences manager for user tracking.
 * Tracks current playback offsets, continue watching history, and bookmarked titles.
 */
public class WatchlistManager {
    private static final String PREF_NAME = "nexus_hd_prefs";
    private static final String KEY_HISTORY = "history_list";
    private static final String KEY_WATCHLIST = "watchlist_list";
    /**
     * Progress keys are this prefix plus the asset id, so asset "42" is stored under "prog_42", in
     * the same file as the two list keys.
     */
    private static final String KEY_PROG_PREFIX = "prog_";

    private static WatchlistManager sInstance;
    private final SharedPreferences prefs;

    public static synchronized WatchlistManager getInstance(Context context) {
        if (sInstance == null) {
            // Keeping the application context rather than the caller's context stops the singleton
            // from holding on to an activity.
            sInstance = new WatchlistManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private WatchlistManager(Context context) {
        this.prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Saves playback progress using a unique asset ID.
     */
    public synchronized void saveProgress(String assetId, long currentMs, long totalMs) {
        if (assetId == null || assetId.isEmpty()) return;
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // a following getProgress call sees the new value.
        prefs.edit().putLong(KEY_PROG_PREFIX + assetId, currentMs).apply();
    }

    /**
     * Returns saved progress time in milliseconds for an asset ID.
     */
    public synchronized long getProgress(String assetId) {
        if (assetId == null || assetId.isEmpty()) return 0;
        // Unknown or empty ids give 0, so playback of an unseen asset starts from the beginning.
        return prefs.getLong(KEY_PROG_PREFIX + assetId, 0);
    }

    /**
     * Updates watch history queue keeping items recently played at the head position.
     */
    public synchronized void saveToHistory(MediaItem item, long progressMs, long durationMs) {
        if (item == null || item.getId().isEmpty()) return;

        // The caller's item is changed in place so that its progress and duration are carried into
        // storage.
        item.setProgressMs(progressMs);
        item.setDurationMs(durationMs);

        // getHistory decodes a fresh list from storage, so removing and inserting here touch
        // nothing until saveList writes the result back.
        List<MediaItem> history = getHistory();
        // Remove existing entry if present to push it back to top
        for (int i = 0; i < history.size(); i++) {
            // Only the first match by id is removed; repeats can't build up because each insert
            // first removes the earlier entry.
            if (history.get(i).getId().equals(item.getId())) {
                history.remove(i);
                break;
            }
        }

        // Insert at front
        history.add(0, item);

        // Trim history to top 20 slots
        if (history.size() > 20) {
            // For example, 20 stored items plus a new one make 21, and subList(0, 20) drops the
            // oldest one at index 20.
            history = history.subList(0, 20);
        }

        saveList(KEY_HISTORY, history);
    }

    /**
     * Gets the viewing history list.
     */
    public synchronized List<MediaItem> getHistory() {
        return loadList(KEY_HISTORY);
    }

    /**
     * Toggles presence in user bookmark watchlist.
     */
    public synchronized void toggleWatchlist(MediaItem item) {
        if (item == null || item.getId().isEmpty()) return;
        List<MediaItem> list = getWatchlist();
        
        boolean found = false;
        for (int i = 0; i < list.size(); i++) {
            // An id that is already present is removed; otherwise the item is prepended, so the
            // newest bookmark comes first.
            if (list.get(i).getId().equals(item.getId())) {
                list.remove(i);
                found = true;
                break;
            }
        }

        if (!found) {
            list.add(0, item);
        }
        saveList(KEY_WATCHLIST, list);
    }

    /**
     * Fetches bookmarks.
     */
    public synchronized List<MediaItem> getWatchlist() {
        return loadList(KEY_WATCHLIST);
    }

    private void saveList(String key, List<MediaItem> list) {
        try {
            JSONArray jArray = new JSONArray();
            for (MediaItem item : list) {
                JSONObject obj = new JSONObject();
                obj.put("id", item.getId());
                obj.put("title", item.getTitle());
                obj.put("cover", item.getCover());
                obj.put("backdrop", item.getBackdrop());
                obj.put("year", item.getYear());
                obj.put("genre", item.getGenre());
                obj.put("rating", item.getRating());
                obj.put("subjectType", item.getSubjectType());
                obj.put("detailPath", item.getDetailPath());
                obj.put("progressMs", item.getProgressMs());
                obj.put("durationMs", item.getDurationMs());
                obj.put("lastSeason", item.getLastSeason());
                obj.put("lastEpisode", item.getLastEpisode());
                jArray.put(obj);
            }
            // If building the JSON throws, nothing is written and the list stored before stays
            // unchanged.
            prefs.edit().putString(key, jArray.toString()).apply();
        } catch (Exception e) {
            // Ignore failure
        }
    }

    private List<MediaItem> loadList(String key) {
        List<MediaItem> list = new ArrayList<>();
        String jsonStr = prefs.getString(key, null);
        // When nothing has been stored yet under this key, an empty list is returned, never null.
        if (jsonStr == null) return list;

        try {
            JSONArray jArray = new JSONArray(jsonStr);
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject obj = jArray.getJSONObject(i);
                // Missing keys read back as "" for strings and 0 for numbers, following org.json's
                // opt methods.
                MediaItem item = new MediaItem(
                    obj.optString("id"),
                    obj.optString("title"),
                    obj.optString("cover"),
                    obj.optString("backdrop"),
                    obj.optString("year"),
                    obj.optString("genre"),
                    obj.optInt("subjectType"),
                    obj.optString("detailPath")
                );
                item.setProgressMs(obj.optLong("progressMs"));
                item.setDurationMs(obj.optLong("durationMs"));
                // Items saved without a rating read back as "8.5"; a missing lastSeason or
                // lastEpisode becomes 1 for series and 0 otherwise.
                item.setRating(obj.optString("rating", "8.5"));
                item.setLastSeason(obj.optInt("lastSeason", item.isSeries() ? 1 : 0));
                item.setLastEpisode(obj.optInt("lastEpisode", item.isSeries() ? 1 : 0));
                list.add(item);
            }
        } catch (Exception e) {
            // Ignore failure
        }
        // If parsing fails partway through, the items decoded before the failing entry are still
        // returned.
        return list;
    }
}
