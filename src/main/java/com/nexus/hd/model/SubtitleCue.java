/*
 * Immutable timed subtitle line. matches tests whether a position falls in its half-open window;
 * for example, a cue from 1000 to 3000 matches 1000 and 2999 but not 3000.
 */
package com.nexus.hd.model;

/**
 * One subtitle cue, shown from startMs up to, not including, endMs.
 */
public class SubtitleCue {
    public final long startMs;
    public final long endMs;
    public final String text;

    public SubtitleCue(long startMs, long endMs, String text) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.text = text;
    }

    public boolean matches(long positionMs) {
        return positionMs >= startMs && positionMs < endMs;
    }
}
