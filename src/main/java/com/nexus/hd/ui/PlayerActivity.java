/*
 * Plays one media item full-screen in landscape with a VideoView. The stream URL and caption
 * tracks are resolved on a background executor before playback starts. onCreate reads the item,
 * season, episode and resume position from the intent, initViews wires the overlay controls,
 * setupGestureControls maps taps, and resolveAndPlayStream fetches the play data. Once the stream
 * is prepared, a 250 ms main-thread tick drives the seek bar, time labels, subtitles, watched
 * marking and periodic history saves. Leaving the player runs an exit interstitial check once a
 * minute is reached, and static helpers keep per-episode watched flags in shared preferences.
 */
package com.nexus.hd.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.nexus.hd.AdManager;
import com.nexus.hd.R;
import com.nexus.hd.api.MovieBoxApi;
import com.nexus.hd.data.WatchlistManager;
import com.nexus.hd.model.MediaItem;
import com.nexus.hd.model.SubtitleCue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;

public class PlayerActivity extends AppCompatActivity {

    /**
     * Compared against both the current position and the accumulated play time in exitPlayer, so
     * either resuming deep into a file or actually watching a minute is enough to reach the ad
     * check.
     */
    private static final int MIN_PLAYBACK_TIME_FOR_AD_MS = 60000;
    private static final String TAG = "PlayerActivity";

    private VideoView videoView;
    private View touchSurface;
    private RelativeLayout controlsOverlay;
    private TextView subtitleText;
    private ProgressBar bufferingBar;

    private TextView titleLabel, timeCurrent, timeTotal;
    private ImageButton btnRewind, btnPlayPause, btnForward;
    private SeekBar seekbar;

    private GestureDetector gestureDetector;
    /**
     * Shared by stream resolution and subtitle downloads; onDestroy shuts it down, after which no
     * new tasks are accepted.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Main-looper handler that owns the progress tick and the auto-hide timer; onDestroy clears
     * every callback it holds.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private MediaItem item;
    /**
     * Assigned on a worker thread and read on the UI thread; it stays null until resolution
     * finishes, so the quality and subtitle dialogs do nothing before then.
     */
    private MovieBoxApi.PlayData playData;
    /**
     * Grows by the tick interval only while playing, not by position differences, so seeking
     * forward does not inflate it.
     */
    private long totalPlayedTimeMs = 0;
    /**
     * Season and episode stay 0 for movies; they feed the title suffix, the history snapshot and
     * the watched-flag key.
     */
    private int season = 0;
    private int episode = 0;
    /**
     * Consumed by the first prepare and then reset to 0, so a later re-preparation does not jump
     * back to it.
     */
    private long startPositionMs = 0;

    /**
     * Only replaced on the main thread, which is also where the tick iterates it, so no locking is
     * needed.
     */
    private final List<SubtitleCue> currentCues = new ArrayList<>();
    /**
     * True while the seek bar is being dragged; the tick then skips its whole body so it cannot
     * move the thumb under the user's finger.
     */
    private boolean isUserSeeking = false;

    /**
     * Hides only while playing, so a paused player keeps its controls on screen when the timer
     * fires.
     */
    private final Runnable hideControlsRunnable = () -> {
        if (videoView != null && videoView.isPlaying()) {
            controlsOverlay.setVisibility(View.GONE);
        }
    };

    /**
     * Reposts itself every 250 ms whatever the state, including before a duration is known; only
     * onDestroy's removeCallbacksAndMessages stops it.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (videoView != null && !isUserSeeking) {
                // Accumulate actual watch time at the tick interval
                if (videoView.isPlaying()) {
                    totalPlayedTimeMs += 250;
                }
                int pos = videoView.getCurrentPosition();
                int dur = videoView.getDuration();
                if (dur > 0) {
                    // Seek bar uses a 0 to 100 scale; a position of 1,800,000 in a 3,600,000 ms
                    // stream gives 50.
                    seekbar.setProgress(pos * 100 / dur);
                    timeCurrent.setText(formatTime(pos));
                    timeTotal.setText(formatTime(dur));

                    updateSubtitle(pos);

                    // Mark as watched once 90% of the runtime is reached
                    if (pos >= (int)(dur * 0.9)) {
                        if (item != null && item.getId() != null) {
                            markEpisodeWatched(PlayerActivity.this, item.getId(), season, episode);
                        }
                    }

                    // Record a history snapshot roughly every 5 seconds
                    if (pos > 5000 && pos % 5000 < 400) {
                        if (item != null) {
                            item.setLastSeason(season);
                            item.setLastEpisode(episode);
                        }
                        WatchlistManager.getInstance(PlayerActivity.this).saveToHistory(item, pos, dur);
                    }
                }
            }
            // Rescheduled outside the checks so the loop keeps running while seeking or before
            // preparation.
            handler.postDelayed(this, 250);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws edge to edge with the system bars hidden; a swipe shows them only transiently. The
        // same setup is reapplied in onWindowFocusChanged.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.hide(WindowInsetsCompat.Type.systemBars());
            controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setContentView(R.layout.activity_player);

        // Callers must use exactly these extra keys, including the differently styled
        // start-position key.
        item = (MediaItem) getIntent().getSerializableExtra("extra_item");
        season = getIntent().getIntExtra("extra_season", 0);
        episode = getIntent().getIntExtra("extra_episode", 0);
        startPositionMs = getIntent().getLongExtra("EXTRA_START_POSITION_MS", 0);

        String extraDetailPath = getIntent().getStringExtra("extra_detail_path");
        // A non-empty detail path or subject id from the intent overrides the value in the
        // serialized item; both are skipped when the item is missing.
        if (extraDetailPath != null && !extraDetailPath.isEmpty() && item != null) {
            item.setDetailPath(extraDetailPath);
        }

        String extraSubjectId = getIntent().getStringExtra("extra_subject_id");
        if (extraSubjectId != null && !extraSubjectId.isEmpty() && item != null) {
            item.setId(extraSubjectId);
        }

        // Without an item the activity closes before any view is bound, so all later code can
        // assume item is non-null.
        if (item == null) {
            finish();
            return;
        }

        // Subject type 1 or a non-series item is treated as a movie: zeros drop the episode suffix
        // from the title and make the watched key end in s0e0.
        if (item.getSubjectType() == 1 || !item.isSeries()) {
            season = 0;
            episode = 0;
        }

        initViews();
        setupGestureControls();
        resolveAndPlayStream();
    }

    private void initViews() {
        videoView = findViewById(R.id.player_video_view);
        touchSurface = findViewById(R.id.player_touch_surface);
        controlsOverlay = findViewById(R.id.player_controls_overlay);
        subtitleText = findViewById(R.id.player_subtitle_text);
        bufferingBar = findViewById(R.id.player_buffering);

        titleLabel = findViewById(R.id.player_title_label);
        btnRewind = findViewById(R.id.player_btn_rewind);
        btnPlayPause = findViewById(R.id.player_btn_play_pause);
        btnForward = findViewById(R.id.player_btn_forward);
        timeCurrent = findViewById(R.id.player_time_current);
        seekbar = findViewById(R.id.player_seekbar);
        timeTotal = findViewById(R.id.player_time_total);

        // Keeps subtitles drawn above the video surface.
        subtitleText.bringToFront();

        String displayTitle = item.getTitle();
        // Gives titles such as "Title - S2 E5" for episodes.
        if (season > 0 && episode > 0) {
            displayTitle += " - S" + season + " E" + episode;
        }
        titleLabel.setText(displayTitle);

        findViewById(R.id.player_btn_back).setOnClickListener(v -> exitPlayer());

        // Pausing cancels the auto-hide so the paused overlay stays; resuming restarts the 4 s
        // countdown.
        btnPlayPause.setOnClickListener(v -> {
            if (videoView.isPlaying()) {
                videoView.pause();
                btnPlayPause.setImageResource(android.R.drawable.ic_media_play);
                handler.removeCallbacks(hideControlsRunnable);
            } else {
                videoView.start();
                btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
                resetControlsTimer();
            }
        });

        btnRewind.setOnClickListener(v -> {
            seekRelative(-10000);
            resetControlsTimer();
        });

        btnForward.setOnClickListener(v -> {
            seekRelative(10000);
            resetControlsTimer();
        });

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only previews the target time while dragging; the real seek waits for
                // onStopTrackingTouch. At 3,600,000 ms and progress 25 the label reads "15:00".
                if (fromUser && videoView.getDuration() > 0) {
                    int target = (videoView.getDuration() * progress) / 100;
                    timeCurrent.setText(formatTime(target));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the tick from moving the thumb and the overlay from hiding mid-drag.
                isUserSeeking = true;
                handler.removeCallbacks(hideControlsRunnable);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (videoView.getDuration() > 0) {
                    // Seeks in steps of 1% of the duration, so a one-hour stream jumps in 36 s
                    // increments.
                    int target = (seekBar.getProgress() * videoView.getDuration()) / 100;
                    videoView.seekTo(target);
                }
                isUserSeeking = false;
                resetControlsTimer();
            }
        });

        findViewById(R.id.player_btn_subtitles).setOnClickListener(v -> {
            showSubtitlesDialog();
            resetControlsTimer();
        });

        findViewById(R.id.player_btn_quality).setOnClickListener(v -> {
            showQualityDialog();
            resetControlsTimer();
        });
    }

    private void setupGestureControls() {
        // Single taps are confirmed only after the double-tap timeout, so a toggle never fires
        // together with a double-tap seek.
        gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleControls();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float x = e.getX();
                int width = getResources().getDisplayMetrics().widthPixels;

                // The tap's x is compared with half the screen width taken from the display
                // metrics.
                if (x < width / 2.0f) {
                    seekRelative(-10000); // Double tap on the left half seeks backward
                } else {
                    seekRelative(10000); // Double tap on the right half seeks forward
                }
                showControls();
                return true;
            }
        });

        // Both listeners consume every event; buttons inside the overlay still get their clicks
        // because children receive touches before the parent's listener.
        touchSurface.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });

        controlsOverlay.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });
    }

    private void toggleControls() {
        if (controlsOverlay.getVisibility() == View.VISIBLE) {
            controlsOverlay.setVisibility(View.GONE);
            handler.removeCallbacks(hideControlsRunnable);
        } else {
            showControls();
        }
    }

    private void showControls() {
        controlsOverlay.setVisibility(View.VISIBLE);
        // The overlay is raised first and the subtitles after it, so captions stay above the
        // controls.
        controlsOverlay.bringToFront();
        subtitleText.bringToFront();
        resetControlsTimer();
    }

    private void seekRelative(int deltaMs) {
        if (videoView != null && videoView.getDuration() > 0) {
            int cur = videoView.getCurrentPosition();
            int dur = videoView.getDuration();
            // Clamped to the stream: at 4,000 ms a -10,000 step lands on 0, and at 3,595,000 of
            // 3,600,000 a +10,000 step lands on 3,600,000.
            int target = Math.max(0, Math.min(dur, cur + deltaMs));
            videoView.seekTo(target);
        }
    }

    /**
     * Removing before posting keeps at most one hide pending, so each interaction restarts a full
     * 4 s countdown.
     */
    private void resetControlsTimer() {
        handler.removeCallbacks(hideControlsRunnable);
        handler.postDelayed(hideControlsRunnable, 4000);
    }

    /**
     * The network call runs on the executor and the result is applied on the UI thread; an empty
     * result and any exception both end in the same toast and close the player.
     */
    private void resolveAndPlayStream() {
        bufferingBar.setVisibility(View.VISIBLE);
        executor.execute(() -> {
            try {
                String subjectId = item.getId();
                // An empty string is passed when the item has no detail path.
                String dPath = (item.getDetailPath() != null) ? item.getDetailPath() : "";
                playData = MovieBoxApi.getInstance().handlePlay(subjectId, season, episode, dPath);

                runOnUiThread(() -> {
                    if (playData != null && playData.streamUrl != null && !playData.streamUrl.isEmpty()) {
                        startVideo(playData.streamUrl);
                        // The first caption whose language starts with "en" or whose label
                        // mentions English is auto-loaded; otherwise the first track is used, so
                        // subtitles are on whenever any track exists.
                        if (!playData.captions.isEmpty()) {
                            MovieBoxApi.CaptionTrack chosen = null;
                            for (MovieBoxApi.CaptionTrack c : playData.captions) {
                                if (c.lang != null && (c.lang.toLowerCase(Locale.ROOT).startsWith("en") ||
                                        c.label.toLowerCase(Locale.ROOT).contains("english") ||
                                        c.label.toLowerCase(Locale.ROOT).contains("eng"))) {
                                    chosen = c;
                                    break;
                                }
                            }
                            if (chosen == null) {
                                chosen = playData.captions.get(0);
                            }
                            loadSubtitleTrack(chosen.url, chosen.label);
                        }
                    } else {
                        bufferingBar.setVisibility(View.GONE);
                        notifyPlayerStreamError("Stream source currently unavailable for this episode");
                    }
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    bufferingBar.setVisibility(View.GONE);
                    notifyPlayerStreamError("Stream source currently unavailable for this episode");
                });
            }
        });
    }

    /**
     * Shows a long toast and then closes the player; callers already on the UI thread just post it
     * once more.
     */
    private void notifyPlayerStreamError(String message) {
        runOnUiThread(() -> {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            finish();
        });
    }

    private void startVideo(String streamUrl) {
        videoView.setVideoURI(Uri.parse(streamUrl));
        videoView.setOnPreparedListener(mp -> {
            bufferingBar.setVisibility(View.GONE);
            // Resumes only inside the stream: a 120,000 ms start on a 3,600,000 ms stream seeks
            // there, while a start past the end plays from the beginning.
            if (startPositionMs > 0 && startPositionMs < mp.getDuration()) {
                mp.seekTo((int) startPositionMs);
                startPositionMs = 0;
            }
            mp.start();
            btnPlayPause.setImageResource(android.R.drawable.ic_media_pause);
            // A stream prepared again (after the app returns from the background) keeps one tick.
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
            showControls();
        });

        // Only toggles the spinner; returning false leaves the event unhandled.
        videoView.setOnInfoListener((mp, what, extra) -> {
            if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                bufferingBar.setVisibility(View.VISIBLE);
            } else if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                bufferingBar.setVisibility(View.GONE);
            }
            return false;
        });

        // Finishing the stream marks it watched and then goes through exitPlayer, so the ad check
        // still applies.
        videoView.setOnCompletionListener(mp -> {
            if (item != null && item.getId() != null) {
                markEpisodeWatched(this, item.getId(), season, episode);
            }
            exitPlayer();
        });

        // Returning true tells VideoView the error was handled, so its own error dialog is not
        // shown and the activity stays open.
        videoView.setOnErrorListener((mp, what, extra) -> {
            bufferingBar.setVisibility(View.GONE);
            Toast.makeText(this, "Playback error occurred", Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    /**
     * Switching quality keeps the position, swaps the URI and installs a new prepared listener
     * that seeks back; it replaces the one from startVideo, while the tick keeps running.
     */
    private void showQualityDialog() {
        if (playData == null || playData.streams.isEmpty()) return;
        String[] options = new String[playData.streams.size()];
        for (int i = 0; i < playData.streams.size(); i++) {
            options[i] = playData.streams.get(i).resolution;
        }

        new AlertDialog.Builder(this)
                .setTitle("Select Quality")
                .setItems(options, (dialog, which) -> {
                    // Position is read before setVideoURI, since loading a new URI resets it.
                    int pos = videoView.getCurrentPosition();
                    String newUrl = playData.streams.get(which).streamUrl;
                    bufferingBar.setVisibility(View.VISIBLE);
                    videoView.setVideoURI(Uri.parse(newUrl));
                    videoView.setOnPreparedListener(mp -> {
                        mp.seekTo(pos);
                        mp.start();
                        bufferingBar.setVisibility(View.GONE);
                    });
                })
                .show();
    }

    private void showSubtitlesDialog() {
        if (playData == null || playData.captions.isEmpty()) return;
        // Slot 0 is "Off", so caption index i sits at option i + 1 and is read back as which - 1.
        String[] options = new String[playData.captions.size() + 1];
        options[0] = "Off";
        for (int i = 0; i < playData.captions.size(); i++) {
            options[i + 1] = playData.captions.get(i).label;
        }

        new AlertDialog.Builder(this)
                .setTitle("Select Subtitles")
                .setItems(options, (dialog, which) -> {
                    // Clearing the cues lets the tick's empty-list branch keep the subtitle view
                    // hidden.
                    if (which == 0) {
                        currentCues.clear();
                        subtitleText.setVisibility(View.GONE);
                    } else {
                        MovieBoxApi.CaptionTrack track = playData.captions.get(which - 1);
                        loadSubtitleTrack(track.url, track.label);
                    }
                })
                .show();
    }

    /**
     * A null or empty URL does nothing; download or parse failures are only logged and leave the
     * previous cues in place.
     */
    private void loadSubtitleTrack(String url, String label) {
        if (url == null || url.isEmpty()) return;
        executor.execute(() -> {
            try {
                Request req = new Request.Builder().url(url)
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                        .header("Referer", "https://movie-box.co/")
                        .header("Origin", "https://movie-box.co")
                        .build();
                try (Response resp = MovieBoxApi.getInstance().getApiHttpClient().newCall(req).execute()) {
                    if (resp.isSuccessful() && resp.body() != null) {
                        String raw = resp.body().string();
                        List<SubtitleCue> cues = parseSubtitles(raw);
                        // Cues are swapped on the UI thread because the tick iterates currentCues
                        // there.
                        runOnUiThread(() -> {
                            currentCues.clear();
                            currentCues.addAll(cues);
                        });
                    } else {
                        Log.w(TAG, "Subtitle download returned HTTP " + resp.code());
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Subtitle fetch error: " + e.getMessage());
            }
        });
    }

    /**
     * Handles SRT and WebVTT alike: text is split into blank-line-separated blocks and each
     * block's first timing line is used. Blocks without one, such as a WEBVTT header, are skipped.
     */
    private List<SubtitleCue> parseSubtitles(String raw) {
        List<SubtitleCue> list = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return list;
        
        // Strip optional UTF-8 BOM prefix
        if (raw.startsWith("\uFEFF")) {
            raw = raw.substring(1);
        }
        
        // Line endings are normalized first so the blank-line split also works on CRLF or CR-only
        // files.
        String[] blocks = raw.replace("\r\n", "\n").replace("\r", "\n").split("\n\n+");
        // Hours are optional and the fraction may use ',' (SRT) or '.' (WebVTT), so "01:02.345"
        // and "00:01:02,345" both match. The rest of the timing line (WebVTT cue settings such as
        // "align:start") is matched too, so it never becomes cue text.
        Pattern timePattern = Pattern.compile("((?:\\d{1,2}:)?\\d{2}:\\d{2}[,\\.]\\d{3})\\s*-->\\s*((?:\\d{1,2}:)?\\d{2}:\\d{2}[,\\.]\\d{3})[^\\n]*");
        
        for (String b : blocks) {
            Matcher m = timePattern.matcher(b);
            if (m.find()) {
                long start = parseTime(m.group(1));
                long end = parseTime(m.group(2));
                
                // Text after the timing line has markup tags removed, so "<i>Hi</i>" becomes "Hi",
                // and literal \N or \n sequences become line breaks. A text that is nothing but a
                // number, such as "42", is emptied and its cue dropped.
                String text = b.substring(m.end())
                        .trim()
                        .replaceAll("<[^>]+>", "")
                        .replace("\\N", "\n")
                        .replace("\\n", "\n")
                        .replaceAll("^[0-9]+\\s*$", "") // Remove independent sequence indices
                        .trim();
                
                // Drops cues whose times failed to parse (-1), whose end is not after the start,
                // or whose text is empty.
                if (start >= 0 && end > start && !text.isEmpty()) {
                    list.add(new SubtitleCue(start, end, text));
                }
            }
        }
        return list;
    }

    /**
     * "00:01:02,345" becomes "00:01:02.345", giving 345 ms and (0 + 60 + 2) * 1000 + 345 = 62,345;
     * "01:02.5" pads to 500 and gives 62,500. Any other colon count or a non-number returns -1.
     */
    private long parseTime(String s) {
        try {
            // WebVTT uses '.', SRT uses ','
            s = s.trim().replace(',', '.');
            String[] mainParts = s.split("\\.");
            long ms = 0;
            if (mainParts.length > 1) {
                String msStr = mainParts[1];
                if (msStr.length() > 3) msStr = msStr.substring(0, 3);
                while (msStr.length() < 3) msStr += "0"; // pad to 3 digits
                ms = Long.parseLong(msStr);
            }
            String[] timeParts = mainParts[0].split(":");
            if (timeParts.length == 3) {
                long h = Long.parseLong(timeParts[0]);
                long m = Long.parseLong(timeParts[1]);
                long sec = Long.parseLong(timeParts[2]);
                return (h * 3600 + m * 60 + sec) * 1000 + ms;
            } else if (timeParts.length == 2) {
                long m = Long.parseLong(timeParts[0]);
                long sec = Long.parseLong(timeParts[1]);
                return (m * 60 + sec) * 1000 + ms;
            }
        } catch (Exception e) {
            return -1;
        }
        return -1;
    }

    /**
     * Linear scan where the first cue whose matches accepts the position wins when cues overlap;
     * visibility is only changed when it differs.
     */
    private void updateSubtitle(int posMs) {
        if (currentCues.isEmpty()) {
            if (subtitleText.getVisibility() != View.GONE) {
                subtitleText.setVisibility(View.GONE);
            }
            return;
        }
        SubtitleCue active = null;
        for (SubtitleCue c : currentCues) {
            if (c.matches(posMs)) {
                active = c;
                break;
            }
        }
        if (active != null) {
            subtitleText.setText(active.text);
            if (subtitleText.getVisibility() != View.VISIBLE) {
                subtitleText.setVisibility(View.VISIBLE);
                subtitleText.bringToFront();
            }
        } else {
            if (subtitleText.getVisibility() != View.GONE) {
                subtitleText.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 3,725,000 ms gives "1:02:05" and 125,000 ms gives "2:05"; the hour part appears only from
     * one hour up.
     */
    private String formatTime(int ms) {
        int totalSec = ms / 1000;
        int sec = totalSec % 60;
        int min = (totalSec / 60) % 60;
        int hrs = totalSec / 3600;
        if (hrs > 0) return String.format(Locale.US, "%d:%02d:%02d", hrs, min, sec);
        return String.format(Locale.US, "%d:%02d", min, sec);
    }

    /**
     * Hides the bars again whenever focus returns, for instance after a dialog closes or a swipe
     * revealed them.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (controller != null) {
                controller.hide(WindowInsetsCompat.Type.systemBars());
                controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        }
    }

    /**
     * Shared by the back button, system back and stream completion, and applies the same 90%
     * watched rule as the tick.
     */
    private void exitPlayer() {
        int currentPositionMs = videoView != null ? videoView.getCurrentPosition() : 0;
        int durationMs = videoView != null ? videoView.getDuration() : 0;

        // Mark as watched if within 10% of completion
        if (durationMs > 0 && currentPositionMs >= (int)(durationMs * 0.9)) {
            if (item != null && item.getId() != null) {
                markEpisodeWatched(this, item.getId(), season, episode);
            }
        }

        // Resuming at 30 minutes and leaving after 5 s gives a position of 1,805,000, which
        // reaches the ad check even though only about 5,000 ms were played.
        if (currentPositionMs >= MIN_PLAYBACK_TIME_FOR_AD_MS || totalPlayedTimeMs >= MIN_PLAYBACK_TIME_FOR_AD_MS) {
            Log.d(TAG, "Playback duration >= 60s (pos=" + currentPositionMs + "ms, watched=" + totalPlayedTimeMs
                    + "ms). Triggering exit interstitial check.");
            // finish is handed to the ad manager as a callback rather than called here.
            AdManager.getInstance().showExitInterstitial(this, () -> finish());
        } else {
            Log.d(TAG, "Playback duration < 60s (pos=" + currentPositionMs + "ms, watched=" + totalPlayedTimeMs
                    + "ms). Bypassing exit interstitial.");
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        exitPlayer();
    }

    @Override
    protected void onPause() {
        // Pauses playback whenever the activity leaves the foreground.
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tick and the hide timer so they no longer touch views; shutdown rejects new
        // tasks but lets running ones finish.
        handler.removeCallbacksAndMessages(null);
        executor.shutdown();
    }

    // ── Watched Episodes Helper Utilities ─────────────────────────────────────────

    public static void markEpisodeWatched(Context context, String subjectId, int season, int episode) {
        // The key joins subject id, season and episode, so id "abc" at S1E3 is "abc_s1e3" and a
        // movie is "abc_s0e0"; apply writes asynchronously.
        if (context == null || subjectId == null || subjectId.isEmpty()) return;
        android.content.SharedPreferences prefs = context.getSharedPreferences("watched_episodes", Context.MODE_PRIVATE);
        String key = subjectId + "_s" + season + "e" + episode;
        prefs.edit().putBoolean(key, true).apply();
    }

    /**
     * Reads the same key as markEpisodeWatched and returns false when it is unset or the arguments
     * are invalid.
     */
    public static boolean isEpisodeWatched(Context context, String subjectId, int season, int episode) {
        if (context == null || subjectId == null || subjectId.isEmpty()) return false;
        android.content.SharedPreferences prefs = context.getSharedPreferences("watched_episodes", Context.MODE_PRIVATE);
        String key = subjectId + "_s" + season + "e" + episode;
        return prefs.getBoolean(key, false);
    }

    /**
     * Unlike markEpisodeWatched, it can also clear the flag by passing false.
     */
    public static void setEpisodeWatched(Context context, String subjectId, int season, int episode, boolean watched) {
        if (context == null || subjectId == null || subjectId.isEmpty()) return;
        android.content.SharedPreferences prefs = context.getSharedPreferences("watched_episodes", Context.MODE_PRIVATE);
        String key = subjectId + "_s" + season + "e" + episode;
        prefs.edit().putBoolean(key, watched).apply();
    }
}
