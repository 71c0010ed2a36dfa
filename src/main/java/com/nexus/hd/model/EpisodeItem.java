/*
 * Immutable value for one episode, built by MovieBoxApi.getDetail. The season number is copied
 * into every episode, so one item carries everything needed to request its playback.
 */
package com.nexus.hd.model;

/**
 * One episode of a season. The episode number is read under two names, getEpisode and getNumber.
 */
public class EpisodeItem {
    private final int season;
    private final int episode;
    private final String title;
    private final String thumb;
    private final String duration;

    public EpisodeItem(int season, int episode, String title, String thumb, String duration) {
        this.season = season;
        this.episode = episode;
        this.title = title;
        this.thumb = thumb;
        this.duration = duration;
    }

    public int getSeason() { return season; }
    public int getEpisode() { return episode; }
    public int getNumber() { return episode; }
    public String getTitle() { return title; }
    public String getThumb() { return thumb; }
    public String getDuration() { return duration; }
}
