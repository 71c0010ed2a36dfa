/*
 * Tests the player screen: which stream it resolves and where playback starts, its error paths,
 * the on-screen controls and touch gestures, subtitles, quality switching, the periodic history
 * save and the exit path that may show an interstitial ad. Each test launches the player with
 * item, id, season, episode and start position extras. It then calls prepare, which feeds the
 * VideoView shadow a prepared MediaPlayer, because Robolectric plays no real video. Positions are
 * moved with seekTo, and the main looper is idled to run the activity's periodic ticks.
 */
package com.nexus.hd.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nexus.hd.AdManager;
import com.nexus.hd.AppTestBase;
import com.nexus.hd.R;
import com.nexus.hd.data.WatchlistManager;
import com.nexus.hd.model.MediaItem;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

public class PlayerActivityTest extends AppTestBase {

    private static final MediaItem SERIES = item("s201", "The Long Watch", 2);
    private static final MediaItem MOVIE = item("m101", "Steel Horizon", 1);

    /**
     * The extras mirror what the home and detail screens send, including the start position in
     * milliseconds.
     */
    private static PlayerActivity player(MediaItem item, int season, int episode, long startMs) {
        Intent intent = new Intent().putExtra("extra_item", item).putExtra("extra_subject_id", item.getId())
                .putExtra("extra_season", season).putExtra("extra_episode", episode)
                .putExtra("EXTRA_START_POSITION_MS", startMs);
        return Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
    }

    private static VideoView video(PlayerActivity a) {
        return a.findViewById(R.id.player_video_view);
    }

    /** Does what the host's video decoder does once the stream is set: prepares it and plays. */
    private static MediaPlayer prepare(PlayerActivity a, int durationMs) throws Exception {
        ShadowVideoView shadow = shadowOf(video(a));
        // The prepared listener is set only once the activity has set a stream, so its presence
        // shows that stream resolution has finished.
        waitFor(() -> shadow.getOnPreparedListener() != null);
        shadow.setDuration(durationMs);
        String uri = shadow.getVideoURIString();
        // Robolectric's MediaPlayer shadow has to know a data source's duration before the player
        // can be set up with it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(uri);
        mp.prepare();
        // The listener is fired by hand because the shadow VideoView never prepares by itself.
        shadow.getOnPreparedListener().onPrepared(mp);
        video(a).start();
        shadowOf(Looper.getMainLooper()).idle();
        return mp;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void tap(PlayerActivity a, float x, long at) {
        View surface = a.findViewById(R.id.player_touch_surface);
        // Down and up come 50 ms apart at a fixed height, so only the x coordinate decides which
        // side of the screen is touched.
        surface.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(at, at + 50, MotionEvent.ACTION_UP, x, 100, 0));
    }

    private static void doubleTap(PlayerActivity a, float x) {
        long now = SystemClock.uptimeMillis();
        tap(a, x, now);
        // The second tap comes 150 ms after the first, close enough to count as a double tap.
        tap(a, x, now + 150);
    }

    private static AlertDialog chooseFrom(PlayerActivity a, int button) {
        a.findViewById(button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void playsTheResolvedStreamFromTheStartPositionWithTheEpisodeInTheTitle() throws Exception {
        PlayerActivity a = player(SERIES, 2, 5, 30_000);
        MediaPlayer mp = prepare(a, 600_000);
        // The default quality is 1080p, the first entry in the quality list.
        assertEquals(API + "/stream/s201/s2e5/1080p.mp4", shadowOf(video(a)).getVideoURIString());
        assertEquals("The Long Watch - S2 E5", text(a, R.id.player_title_label));
        // The start position is checked within 1 second.
        assertEquals(30_000, mp.getCurrentPosition(), 1_000);
        assertTrue(mp.isPlaying());
    }

    @Test
    public void noStreamToastsAndClosesWhileAPlaybackErrorToastsAndStays() throws Exception {
        // Season 2 has no episode 3 in the stub, so no stream is found and the player gives up.
        PlayerActivity missing = player(SERIES, 2, 3, 0);
        waitFor(missing::isFinishing);
        assertEquals("Stream source currently unavailable for this episode", ShadowToast.getTextOfLatestToast());

        PlayerActivity movie = player(MOVIE, 0, 0, 0);
        prepare(movie, 600_000);
        assertEquals("Steel Horizon", text(movie, R.id.player_title_label));
        // A playback error shows a toast but leaves the player open.
        shadowOf(video(movie)).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("Playback error occurred", ShadowToast.getTextOfLatestToast());
        assertFalse(movie.isFinishing());
    }

    @Test
    public void controlsPlayPauseSkipSeekDoubleTapSingleTapAndAutoHide() throws Exception {
        PlayerActivity a = player(MOVIE, 0, 0, 0);
        prepare(a, 600_000);
        VideoView video = video(a);
        View overlay = a.findViewById(R.id.player_controls_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Position 100,000 is the base for the skip steps below.
        video.seekTo(100_000);

        a.findViewById(R.id.player_btn_play_pause).performClick();
        assertFalse(video.isPlaying());
        a.findViewById(R.id.player_btn_play_pause).performClick();
        assertTrue(video.isPlaying());
        // Rewind steps back 10 seconds (100,000 to 90,000 ms) and forward steps ahead by the same
        // amount.
        a.findViewById(R.id.player_btn_rewind).performClick();
        assertEquals(90_000, video.getCurrentPosition());
        a.findViewById(R.id.player_btn_forward).performClick();
        assertEquals(100_000, video.getCurrentPosition());

        SeekBar bar = a.findViewById(R.id.player_seekbar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        // Progress 50 of a 600,000 ms video lands at 300,000 ms, so the bar runs as a 0 to 100
        // scale of the duration. The seek is applied when tracking stops.
        bar.setProgress(50);
        seek.onStopTrackingTouch(bar);
        assertEquals(300_000, video.getCurrentPosition());

        int width = a.getResources().getDisplayMetrics().widthPixels;
        // A double tap on the right quarter skips 10 seconds ahead, and one on the left quarter
        // goes 10 seconds back.
        doubleTap(a, width * 0.75f);
        assertEquals(310_000, video.getCurrentPosition());
        doubleTap(a, width * 0.25f);
        assertEquals(300_000, video.getCurrentPosition());

        // Waiting 400 ms first lets the last double tap's window expire, so the next tap counts as
        // a single tap.
        idle(400);
        tap(a, width / 2f, SystemClock.uptimeMillis());
        // A single tap toggles the controls only after the double-tap window has passed.
        idle(400);
        assertEquals(View.GONE, overlay.getVisibility());
        tap(a, width / 2f, SystemClock.uptimeMillis());
        idle(400);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Shown controls hide by themselves within 4 seconds.
        idle(4000);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void englishSubtitlesAreChosenAndShownAndTheDialogSwitchesOrTurnsThemOff() throws Exception {
        PlayerActivity a = player(SERIES, 1, 1, 0);
        prepare(a, 600_000);
        TextView subtitle = a.findViewById(R.id.player_subtitle_text);
        video(a).seekTo(2_000);
        // Subtitle loading and the tick both run on the looper, so the test idles in 250 ms steps
        // until a cue appears.
        waitFor(() -> {
            idle(250);
            return subtitle.getVisibility() == View.VISIBLE;
        });
        assertEquals("The signal came from the north.", subtitle.getText().toString());
        video(a).seekTo(6_000);
        idle(250);
        assertEquals("Then we follow it.", subtitle.getText().toString());

        AlertDialog dialog = chooseFrom(a, R.id.player_btn_subtitles);
        // Off comes first, then one entry per track; English is chosen by default.
        assertArrayEquals(new CharSequence[]{"Off", "English", "Español"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(2);
        waitFor(() -> {
            idle(250);
            return subtitle.getText().toString().equals("Entonces la seguimos.");
        });

        // Item 0 turns subtitles off and hides the line.
        shadowOf(chooseFrom(a, R.id.player_btn_subtitles)).clickOnItem(0);
        idle(250);
        assertEquals(View.GONE, subtitle.getVisibility());
    }

    @Test
    public void qualityDialogListsTheResolutionsAndSwitchingKeepsThePosition() throws Exception {
        PlayerActivity a = player(MOVIE, 0, 0, 0);
        prepare(a, 600_000);
        video(a).seekTo(120_000);
        AlertDialog dialog = chooseFrom(a, R.id.player_btn_quality);
        // The quality dialog lists each resolution, and choosing one reloads that resolution's
        // stream URL.
        assertArrayEquals(new CharSequence[]{"1080p", "720p"}, shadowOf(dialog).getItems());
        shadowOf(dialog).clickOnItem(1);
        assertEquals(API + "/stream/m101/s0e0/720p.mp4", shadowOf(video(a)).getVideoURIString());
        // The reload resumes at the old position instead of restarting.
        assertEquals(120_000, prepare(a, 600_000).getCurrentPosition(), 1_000);
    }

    @Test
    public void tickSavesAHistorySnapshotWithTheEpisodeAndMarksWatchedAt90Percent() throws Exception {
        PlayerActivity a = player(SERIES, 2, 5, 0);
        prepare(a, 600_000);
        video(a).seekTo(10_100);
        // One 250 ms tick is enough to write a history snapshot with the exact position.
        idle(250);
        MediaItem saved = WatchlistManager.getInstance(a).getHistory().get(0);
        assertEquals("s201", saved.getId());
        assertEquals(2, saved.getLastSeason());
        assertEquals(5, saved.getLastEpisode());
        assertEquals(10_100, saved.getProgressMs());
        assertEquals(600_000, saved.getDurationMs());

        // The threshold is 90 percent of 600,000, which is 540,000 ms: 539,999 doesn't mark the
        // episode and 540,000 does.
        video(a).seekTo(539_999);
        idle(250);
        assertFalse(PlayerActivity.isEpisodeWatched(a, "s201", 2, 5));
        video(a).seekTo(540_000);
        idle(250);
        assertTrue(PlayerActivity.isEpisodeWatched(a, "s201", 2, 5));
    }

    @Test
    public void completionMarksWatchedAndExitUnder60sClosesAtOnce() throws Exception {
        startAdManager();
        PlayerActivity a = player(MOVIE, 0, 0, 0);
        prepare(a, 600_000);
        // At 59,000 ms the viewer is under 60 seconds, so completion closes the player without an
        // ad and the ad cooldown is left as it was.
        video(a).seekTo(59_000);
        shadowOf(video(a)).getOnCompletionListener().onCompletion(null);
        assertTrue(PlayerActivity.isEpisodeWatched(a, "m101", 0, 0));
        assertTrue(a.isFinishing());
        assertTrue(AdManager.getInstance().isCooldownPassed());
    }

    @Test
    public void exitAfter60sByPositionOrByWatchedTimeGoesThroughTheExitInterstitial() throws Exception {
        AdManager ads = startAdManager();
        PlayerActivity byPosition = player(MOVIE, 0, 0, 0);
        prepare(byPosition, 600_000);
        // At 60,000 ms back press doesn't finish at once; the player first goes through the exit
        // interstitial.
        video(byPosition).seekTo(60_000);
        byPosition.onBackPressed();
        assertFalse(byPosition.isFinishing());
        waitFor(byPosition::isFinishing);
        // The cooldown no longer having passed shows that an ad was just counted as shown.
        assertFalse(ads.isCooldownPassed());

        // Resetting the timestamp lets the cooldown pass again for the second case.
        setField(AdManager.class, ads, "lastAdShownTimestamp", 0L);
        PlayerActivity byWatchedTime = player(MOVIE, 0, 0, 0);
        prepare(byWatchedTime, 600_000);
        // Each tick counts 250 ms; ticks come a little less often than that.
        idle(70_000);
        // The shadow video never advances, so the position stays 0 and only the time counted by
        // the ticks can pass the 60-second mark.
        assertEquals(0, video(byWatchedTime).getCurrentPosition());
        byWatchedTime.onBackPressed();
        assertFalse(byWatchedTime.isFinishing());
        waitFor(byWatchedTime::isFinishing);
        assertFalse(ads.isCooldownPassed());
    }
}
