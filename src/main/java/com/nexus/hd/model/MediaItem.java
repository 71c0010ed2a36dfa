/*
 * Holds one catalog title. The display fields are fixed at construction, while identity, type,
 * rating, synopsis and the viewer's playback position stay mutable. MovieBoxApi.parseItem fills
 * the constructor fields and then rating and synopsis. The progress, duration and last season and
 * episode fields start at zero and change only through their setters. Being Serializable, the
 * object can travel whole in an Intent, so every field type must stay serializable.
 */
package com.nexus.hd.model;

import java.io.Serializable;

/**
 * One catalog title. It travels between screens as the extra "extra_item" and is stored as JSON
 * by WatchlistManager, which also keeps the playback fields.
 */
public class MediaItem implements Serializable {
    /**
     * A fixed value keeps earlier serialized forms readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /** subjectType 1 is a movie; the catalog gives series type 2. */
    private static final int TYPE_SERIES = 2;

    private String id;
    private final String title;
    private final String cover;
    private final String backdrop;
    private final String year;
    private final String genre;
    /**
     * Defaults to "" so getRating is not null when setRating is never called. setRating stores its
     * argument as given.
     */
    private String rating = "";
    private int subjectType;
    private String detailPath;
    private String synopsis = "";
    /**
     * Playback position and total length in milliseconds; both start at 0.
     */
    private long progressMs;
    private long durationMs;
    private int lastSeason;
    private int lastEpisode;

    public MediaItem(String id, String title, String cover, String backdrop, String year, String genre,
                     int subjectType, String detailPath) {
        this.id = id;
        this.title = title;
        this.cover = cover;
        this.backdrop = backdrop;
        this.year = year;
        this.genre = genre;
        this.subjectType = subjectType;
        this.detailPath = detailPath;
    }

    /**
     * Only type 2 counts as a series. Type 1, the 0 of a missing type, and any other value all
     * read as not a series.
     */
    public boolean isSeries() {
        return subjectType == TYPE_SERIES;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getTitle() { return title; }
    public String getCover() { return cover; }
    public String getBackdrop() { return backdrop; }
    public String getYear() { return year; }
    public String getGenre() { return genre; }

    public String getRating() { return rating; }
    public void setRating(String rating) { this.rating = rating; }

    public int getSubjectType() { return subjectType; }
    public void setSubjectType(int subjectType) { this.subjectType = subjectType; }

    public String getDetailPath() { return detailPath; }
    public void setDetailPath(String detailPath) { this.detailPath = detailPath; }

    /** Never null: a missing synopsis reads as "". */
    public String getSynopsis() { return synopsis; }
    public void setSynopsis(String synopsis) { this.synopsis = synopsis != null ? synopsis : ""; }

    public long getProgressMs() { return progressMs; }
    public void setProgressMs(long progressMs) { this.progressMs = progressMs; }

    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }

    public int getLastSeason() { return lastSeason; }
    public void setLastSeason(int lastSeason) { this.lastSeason = lastSeason; }

    public int getLastEpisode() { return lastEpisode; }
    public void setLastEpisode(int lastEpisode) { this.lastEpisode = lastEpisode; }
}
