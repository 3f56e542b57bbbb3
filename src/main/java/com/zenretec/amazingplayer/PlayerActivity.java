/*
 * Runs a full-screen video player whose view tree is built entirely in code and which never plays
 * media itself: it connects asynchronously to the playback service through a MediaController and
 * drives it with standard player calls plus named custom session commands. Player events funnel
 * into updateUi, which refreshes titles, button states, progress and picture-in-picture
 * parameters, while a 500 ms handler loop keeps the timeline moving between onStart and onStop.
 * The top bar, transport row and bottom bar auto-hide after 4.5 seconds of playback through
 * scheduleHide, unless the controls are locked, the timeline is being dragged or touch exploration
 * is on. Preferences in "player_settings" hold user choices, and the loaded, locked and fit-mode
 * state survives recreation through the saved instance state.
 */
package com.zenretec.amazingplayer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Rational;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionResult;
import androidx.media3.session.SessionToken;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

/** Full-screen player. It binds to and remotely controls PlaybackService. */
public final class PlayerActivity extends Activity {
    /**
     * ARGB colors shared by the views and drawables built below.
     */
    private static final int INK = 0xFF0B1018;
    private static final int PANEL = 0xD917202C;
    private static final int WHITE = 0xFFF1F5F9;
    private static final int MUTED = 0xFF9FADBF;
    private static final int TEAL = 0xFF70E1C8;
    private static final int CORAL = 0xFFFFAC91;
    /**
     * Request code for the subtitle document picker; onActivityResult ignores results carrying any
     * other code.
     */
    private static final int SUBTITLE_REQUEST = 502;

    /**
     * Main-thread handler that carries every delayed UI runnable here (hideChrome, hideHint,
     * progress); onDestroy clears all of its callbacks at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences settings;
    private FrameLayout root;
    private PlayerView video;
    private TextView title;
    private TextView detail;
    private TextView gestureHint;
    private TextView time;
    private SeekBar timeline;
    private Button unlock;
    /**
     * Pending controller connection from buildAsync; kept so onDestroy can release it whether or
     * not it has completed.
     */
    private ListenableFuture<MediaController> connection;
    /**
     * Null until the connection callback runs and again after onDestroy, so code reached from the
     * UI checks it directly or through ready().
     */
    private MediaController controller;
    private ImageButton play;
    private ImageButton rewind;
    private ImageButton forward;
    private ImageButton previous;
    private ImageButton next;
    private LinearLayout top;
    private LinearLayout bottom;
    private LinearLayout transport;
    private TextView durationTime;
    /**
     * Open enhancement dialog, or null; tracked so onStop and onDestroy can dismiss it, and
     * cleared by its own dismiss listener.
     */
    private AlertDialog enhancementDialog;
    /**
     * Open cinematic-looks dialog, or null; also resized in onConfigurationChanged while it is
     * showing.
     */
    private Dialog pictureDialog;
    private Button fitButton;
    private Button speedButton;
    /**
     * When true the right-hand time label shows the time remaining instead of the total; persisted
     * under "remaining_time" and toggled from the options menu.
     */
    private boolean showRemaining;

    /**
     * Whether the top bar, transport row and bottom bar are currently visible; starts true so the
     * controls show on launch.
     */
    private boolean chrome = true;
    private boolean locked;
    /**
     * True between onStart and onStop; the progress loop stops and scheduleHide posts nothing
     * while it is false.
     */
    private boolean started;
    /**
     * Whether an intent's queue has been handed to the controller; saved across recreation so the
     * reconnect callback does not reload the queue.
     */
    private boolean loaded;
    /**
     * True while the user holds the timeline thumb; it suppresses progress refreshes, immediate
     * seeks and auto-hide until release.
     */
    private boolean dragging;
    /**
     * Reset on every touch-down and set once a vertical swipe starts changing brightness or
     * volume.
     */
    private boolean gestureAdjusted;
    /**
     * Set while a playback error dialog is open, so further errors do not open more dialogs.
     */
    private boolean errorShown;
    /**
     * Play state captured before the subtitle picker opens; onActivityResult resumes playback only
     * if it was on.
     */
    private boolean restoreAfterPicker;
    /**
     * Brightness and volume captured at touch-down, so a swipe is measured from where it began
     * rather than accumulating per scroll event.
     */
    private float initialBrightness;
    private int initialVolume;
    /**
     * Fit mode index: 0 fits the video, 1 crops to fill (zoom), 2 stretches; see setFitMode.
     */
    private int fitMode;

    /**
     * Checks the conditions again when it fires, so controls stay up if playback paused or a drag
     * began during the delay.
     */
    private final Runnable hideChrome = () -> {
        if (controller != null && controller.isPlaying() && !dragging) setChrome(false);
    };
    private final Runnable hideHint = () -> gestureHint.setVisibility(View.GONE);
    /**
     * Reposts itself every 500 ms and stops once started turns false; onStop also removes it so a
     * pending run does not linger.
     */
    private final Runnable progress = new Runnable() {
        @Override public void run() {
            if (!started) return;
            updateProgress();
            handler.postDelayed(this, 500);
        }
    };
    /**
     * onEvents fires once per batch of player events, so updateUi runs once per batch instead of
     * once per change; video size changes only refresh the PiP aspect ratio.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override public void onEvents(Player player, Player.Events events) { updateUi(); }
        @Override public void onPlayerError(PlaybackException error) { showPlaybackError(error); }
        @Override public void onVideoSizeChanged(VideoSize videoSize) { updatePipParams(); }
    };

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = getSharedPreferences("player_settings", MODE_PRIVATE);
        // Restore recreation state before buildUi, because buildUi applies fitMode and setLocked
        // below reads locked.
        loaded = savedInstanceState != null && savedInstanceState.getBoolean("loaded", false);
        showRemaining = settings.getBoolean("remaining_time", false);
        locked = savedInstanceState != null && savedInstanceState.getBoolean("locked", false);
        fitMode = savedInstanceState == null ? 0 : savedInstanceState.getInt("fit", 0);
        buildUi();
        // Android 13 and later deliver Back through this dispatcher callback; older versions reach
        // handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        // Called after buildUi because it toggles the bars and the Unlock button built there.
        setLocked(locked);
        hideSystemBars();
        SessionToken token = new SessionToken(this,
                new ComponentName(this, PlaybackService.class));
        // Building is asynchronous; until the listener below runs, controller stays null and the
        // ready() guards show a "Connecting" toast.
        connection = new MediaController.Builder(this, token).buildAsync();
        // The executor posts the callback to the UI thread, and the isDestroyed check drops it if
        // the activity was torn down before the connection finished.
        connection.addListener(() -> {
            if (isDestroyed()) return;
            try {
                controller = connection.get();
                video.setPlayer(controller);
                controller.addListener(playerListener);
                // On a recreated activity that already loaded its intent, the service keeps its
                // queue, so the intent is only re-applied when nothing was loaded or the queue is
                // empty. Otherwise recreation would restart the queue from the beginning.
                if (!loaded || controller.getMediaItemCount() == 0) loadIntent(getIntent());
                // Re-sends the saved look and mirror setting without announcing it, so the
                // service's picture state matches the stored preference on every connection.
                applyPicture(settings.getString("look", "Natural"),
                        settings.getBoolean("mirror", false), false);
                // If the activity already stopped, stay paused unless background audio is on.
                if (!started && !settings.getBoolean("background", false)) controller.pause();
                updateUi();
            } catch (ExecutionException error) {
                // Connection failure leaves controller null; the dialog's only button finishes the
                // activity.
                new AlertDialog.Builder(this)
                        .setTitle("Unable to start playback")
                        .setMessage("The playback service could not start. Please reopen The Amazing Player.")
                        .setPositiveButton("Close", (dialog, which) -> finish())
                        .show();
            } catch (InterruptedException error) {
                // Restores the interrupt flag that get() cleared.
                Thread.currentThread().interrupt();
            }
        }, runnable -> runOnUiThread(runnable));
    }

    private void buildUi() {
        root = new FrameLayout(this);
        root.setBackgroundColor(INK);
        // Pads the root by the system-bar and cutout insets so the overlays stay clear of them;
        // API 30+ uses typed insets and older versions the deprecated per-side getters.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safe = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
            } else {
                @SuppressWarnings("deprecation")
                WindowInsets legacy = insets;
                view.setPadding(legacy.getSystemWindowInsetLeft(), legacy.getSystemWindowInsetTop(),
                        legacy.getSystemWindowInsetRight(), legacy.getSystemWindowInsetBottom());
            }
            // Returns the insets unconsumed so child views still receive them.
            return insets;
        });
        video = new PlayerView(this);
        // The built-in PlayerView controls are turned off because this activity draws its own
        // overlay controls.
        video.setUseController(false);
        video.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        // Keeps the last frame on screen when the player is reset, for example while a queue item
        // is replaced with subtitles.
        video.setKeepContentOnPlayerReset(true);
        setFitMode(fitMode);
        root.addView(video, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Transparent full-size view stacked above the video that takes every tap and swipe on the
        // picture; it is hidden from accessibility, which uses the explicit buttons instead.
        View gestureSurface = new View(this);
        gestureSurface.setContentDescription(
                "Video. Tap for controls. Double tap the left or right side to seek ten seconds.");
        gestureSurface.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        GestureDetector detector = new GestureDetector(this,
                new GestureDetector.SimpleOnGestureListener() {
                    // Returning true claims the gesture so later scroll and tap callbacks arrive;
                    // a negative screenBrightness means the window follows the system, so 0.5
                    // stands in as the start value.
                    @Override public boolean onDown(MotionEvent event) {
                        gestureAdjusted = false;
                        initialBrightness = getWindow().getAttributes().screenBrightness;
                        if (initialBrightness < 0) initialBrightness = 0.5f;
                        initialVolume = audio().getStreamVolume(AudioManager.STREAM_MUSIC);
                        return true;
                    }
                    // Fires only after the double-tap timeout has passed; while locked a tap
                    // reveals the Unlock button instead of the bars.
                    @Override public boolean onSingleTapConfirmed(MotionEvent event) {
                        if (locked) unlock.setVisibility(View.VISIBLE);
                        else setChrome(!chrome);
                        return true;
                    }
                    @Override public boolean onDoubleTap(MotionEvent event) {
                        // Ignored while locked, before connection, or for unseekable items such as
                        // some live streams.
                        if (locked || controller == null || !controller.isCurrentMediaItemSeekable()) return true;
                        // The side is chosen by comparing the tap x with half the root width;
                        // seekForward and seekBack move by the player's own seek increments.
                        boolean forward = event.getX() > root.getWidth() / 2f;
                        if (forward) controller.seekForward(); else controller.seekBack();
                        hint(forward ? "+10 seconds" : "\u221210 seconds");
                        return true;
                    }
                    @Override public boolean onScroll(MotionEvent first, MotionEvent current,
                            float distanceX, float distanceY) {
                        // Rejects the swipe until it has moved at least 20 dp vertically and more
                        // vertically than horizontally; returning false leaves the event
                        // unhandled.
                        if (locked || first == null || Math.abs(current.getY() - first.getY()) < dp(20)
                                || Math.abs(current.getY() - first.getY())
                                        < Math.abs(current.getX() - first.getX())) return false;
                        gestureAdjusted = true;
                        // Upward drags give positive amounts, scaled by the larger of 180 dp and
                        // 70% of the root height. Example: height 1000 px, density 2.75 gives
                        // max(495, 700) = 700, so dragging up 350 px yields 0.5.
                        float amount = (first.getY() - current.getY())
                                / Math.max(dp(180), root.getHeight() * 0.7f);
                        // The side is taken from where the swipe began, so crossing the middle
                        // mid-swipe does not switch between brightness and volume.
                        if (first.getX() < root.getWidth() / 2f) {
                            // Brightness is clamped to 0.02 to 1, so a swipe never turns the
                            // screen fully dark; from 0.5 with amount 0.5 it reaches 1.0.
                            float brightness = Math.max(0.02f, Math.min(1f,
                                    initialBrightness + amount));
                            WindowManager.LayoutParams parameters = getWindow().getAttributes();
                            parameters.screenBrightness = brightness;
                            getWindow().setAttributes(parameters);
                            hint("Brightness  " + Math.round(brightness * 100) + "%");
                        } else {
                            // Volume steps scale with the stream maximum: with max 15, initial 5
                            // and amount 0.5, the volume becomes 5 + round(7.5) = 13, shown as
                            // 87%.
                            int max = audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            int volume = Math.max(0, Math.min(max,
                                    initialVolume + Math.round(amount * max)));
                            // Flags of 0 change the volume without showing the system volume
                            // panel.
                            audio().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                            // Math.max(1, max) keeps the percentage from dividing by zero on a
                            // stream that reports no steps.
                            hint("Volume  " + Math.round(volume * 100f / Math.max(1, max)) + "%");
                        }
                        return true;
                    }
                });
        // The detector's result is returned as the touch result, so unclaimed events can fall
        // through to views below.
        gestureSurface.setOnTouchListener((view, event) -> detector.onTouchEvent(event));
        root.addView(gestureSurface, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        top = new LinearLayout(this);
        top.setOrientation(LinearLayout.HORIZONTAL);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(8), dp(12), dp(16));
        // Fades from opaque at the top to transparent, so the bar blends into the video.
        top.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xF20B1018, 0xB00B1018, 0x000B1018}));
        ImageButton back = icon("back", "Back to library", false);
        back.setOnClickListener(view -> handleBack());
        top.addView(back, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout titles = new LinearLayout(this);
        titles.setOrientation(LinearLayout.VERTICAL);
        titles.setPadding(dp(12), 0, dp(8), 0);
        title = text("The Amazing Player", 17, WHITE);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        detail = text("Your video. Your way.", 11, MUTED);
        detail.setPadding(0, dp(3), 0, 0);
        detail.setSingleLine(true);
        detail.setEllipsize(TextUtils.TruncateAt.END);
        titles.addView(title);
        titles.addView(detail);
        // Weight 1 with zero width lets the titles take all space left between the back button and
        // the two right-hand icons.
        top.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        ImageButton lock = icon("lock", "Lock playback controls", false);
        lock.setOnClickListener(view -> setLocked(true));
        top.addView(lock, new LinearLayout.LayoutParams(dp(48), dp(48)));
        ImageButton more = icon("more", "More playback options", false);
        more.setOnClickListener(view -> showMore());
        top.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        root.addView(top, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        // Buttons are added in order previous, rewind, play, forward, next: transportButton
        // appends to this row itself, so the row must exist before those calls, and play is
        // inserted explicitly between them.
        transport = new LinearLayout(this);
        transport.setGravity(Gravity.CENTER);
        previous = transportButton("previous", "Previous video", () -> {
            if (ready()) controller.seekToPreviousMediaItem();
        });
        rewind = transportButton("rewind", "Seek back ten seconds", () -> {
            if (ready()) { controller.seekBack(); hint("\u221210 seconds"); }
        });
        play = icon("play", "Play", true);
        play.setPadding(dp(22), dp(22), dp(22), dp(22));
        // Play resumes from the start after the item ended and prepares again from idle (after an
        // error or stop), since play() alone would not start output in those states.
        play.setOnClickListener(view -> {
            if (!ready()) return;
            if (playing()) controller.pause();
            else {
                if (controller.getPlaybackState() == Player.STATE_ENDED) controller.seekTo(0);
                if (controller.getPlaybackState() == Player.STATE_IDLE) controller.prepare();
                controller.play();
            }
            scheduleHide();
        });
        LinearLayout.LayoutParams large = new LinearLayout.LayoutParams(dp(72), dp(72));
        large.setMargins(dp(12), 0, dp(12), 0);
        transport.addView(play, large);
        forward = transportButton("forward", "Seek forward ten seconds", () -> {
            if (ready()) { controller.seekForward(); hint("+10 seconds"); }
        });
        next = transportButton("next", "Next video", () -> {
            if (ready()) controller.seekToNextMediaItem();
        });
        // Anchored to the top; layoutTransport later sets the real width and a top margin that
        // centers the row between the bars.
        root.addView(transport, new FrameLayout.LayoutParams(dp(400), dp(80),
                Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(20), dp(20), dp(20), dp(8));
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xF70B1018, 0xCE0B1018, 0x000B1018}));
        timeline = new SeekBar(this);
        // The bar works in thousandths of the duration, so values 0 to 1000 map linearly onto the
        // current item.
        timeline.setMax(1000);
        timeline.setPadding(dp(4), 0, dp(4), 0);
        timeline.setProgressTintList(ColorStateList.valueOf(TEAL));
        timeline.setProgressBackgroundTintList(ColorStateList.valueOf(0x55FFFFFF));
        timeline.setSecondaryProgressTintList(ColorStateList.valueOf(0x99FFFFFF));
        timeline.setThumbTintList(ColorStateList.valueOf(WHITE));
        timeline.setContentDescription("Playback position");
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user changes act. During a drag the times and hint preview the target while the
            // seek waits for release; other user input, such as keyboard or accessibility
            // adjustment, seeks at once. Example: duration 600000 ms and value 250 target 150000
            // ms.
            @Override public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (!fromUser || controller == null || controller.getDuration() <= 0) return;
                long target = controller.getDuration() * value / 1000;
                updateTimes(target, controller.getDuration());
                hint("Seek to " + clock(target));
                if (!dragging && controller.isCurrentMediaItemSeekable()) controller.seekTo(target);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                dragging = true;
                // Keeps the controls from hiding under the user's finger while dragging.
                handler.removeCallbacks(hideChrome);
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                if (controller != null && controller.getDuration() > 0
                        && controller.isCurrentMediaItemSeekable()) {
                    // Commits the drag with a single seek at release instead of one per movement.
                    controller.seekTo(controller.getDuration() * seekBar.getProgress() / 1000);
                }
                // dragging is cleared before updateProgress, which returns early while it is still
                // set.
                dragging = false;
                updateProgress();
                scheduleHide();
            }
        });
        bottom.addView(timeline, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        LinearLayout times = new LinearLayout(this);
        times.setGravity(Gravity.CENTER_VERTICAL);
        time = text("00:00", 12, WHITE);
        // Tabular figures give every digit the same width so the label does not jitter as the time
        // changes.
        time.setFontFeatureSettings("tnum");
        time.setGravity(Gravity.CENTER_VERTICAL);
        times.addView(time, new LinearLayout.LayoutParams(0, dp(24), 1));
        durationTime = text("\u2014", 12, MUTED);
        durationTime.setFontFeatureSettings("tnum");
        durationTime.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        times.addView(durationTime, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(24)));
        bottom.addView(times);
        LinearLayout tools = new LinearLayout(this);
        tools.setGravity(Gravity.CENTER_VERTICAL);
        tools.setPadding(0, dp(6), 0, 0);
        // The speed button reference is kept so updateUi can relabel it when the speed changes
        // elsewhere.
        speedButton = quickTool(tools, "1\u00d7", "Playback speed", this::showSpeed);
        quickTool(tools, "CC", "Captions and subtitles", this::showSubtitles);
        quickTool(tools, "Looks", "Cinematic filters and mirroring", this::showPicture);
        // Cycles Fit, Crop, Stretch and back: (0+1)%3=1, (1+1)%3=2, (2+1)%3=0; fitButton is
        // already assigned when the lambda runs on click.
        fitButton = quickTool(tools, fitLabel(), "Video sizing", () -> {
            setFitMode((fitMode + 1) % 3);
            fitButton.setText(fitLabel());
            hint(fitLabel());
        });
        ImageButton rotate = icon("rotate", "Rotate screen", false);
        rotate.setOnClickListener(view -> {
            // Requests the opposite sensor orientation from the current one; after that request
            // the screen stays in that orientation family instead of following free rotation.
            setRequestedOrientation(getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE
                            ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                            : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            scheduleHide();
        });
        tools.addView(rotate, new LinearLayout.LayoutParams(dp(48), dp(48)));
        bottom.addView(tools, new LinearLayout.LayoutParams(MATCH_PARENT, dp(54)));
        root.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));
        // Re-center the transport row whenever the root or either bar changes size.
        View.OnLayoutChangeListener layoutTransportBand = (view, left, topEdge, right,
                bottomEdge, oldLeft, oldTop, oldRight, oldBottom) -> layoutTransport();
        root.addOnLayoutChangeListener(layoutTransportBand);
        top.addOnLayoutChangeListener(layoutTransportBand);
        bottom.addOnLayoutChangeListener(layoutTransportBand);

        gestureHint = text("", 17, WHITE);
        gestureHint.setGravity(Gravity.CENTER);
        gestureHint.setPadding(dp(22), dp(14), dp(22), dp(14));
        gestureHint.setBackground(rounded(PANEL, 18));
        gestureHint.setVisibility(View.GONE);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(WRAP_CONTENT,
                WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Places hints below the top bar area so they do not cover the title.
        hintParams.topMargin = dp(82);
        root.addView(gestureHint, hintParams);

        unlock = button("Unlock", "Unlock playback controls", true);
        unlock.setVisibility(View.GONE);
        unlock.setOnClickListener(view -> setLocked(false));
        // Top-end corner, away from the centered hint; visible only while locked.
        FrameLayout.LayoutParams unlockParams = new FrameLayout.LayoutParams(dp(108), dp(52),
                Gravity.TOP | Gravity.END);
        unlockParams.setMargins(dp(16), dp(16), dp(16), dp(16));
        root.addView(unlock, unlockParams);
        setContentView(root);
    }

    private void loadIntent(Intent intent) {
        List<String> uris;
        List<String> titles;
        int start;
        // Extras can come from other apps, so any runtime failure while reading them ends the
        // activity with a message instead of crashing it.
        try {
            uris = intent.getStringArrayListExtra("uris");
            titles = intent.getStringArrayListExtra("titles");
            start = intent.getIntExtra("index", 0);
        } catch (RuntimeException error) {
            toast("This video request is not valid.");
            finish();
            return;
        }
        // ACTION_VIEW data takes precedence over any list extras and is titled with its display
        // name.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            // A viewed URI replaces the whole queue.
            uris = new ArrayList<>(Collections.singletonList(intent.getData().toString()));
            titles = new ArrayList<>(Collections.singletonList(displayName(intent.getData())));
            start = 0;
        }
        // With no URIs the activity still counts as loaded and finishes only when the session
        // queue is empty too, so an existing queue keeps playing.
        if (uris == null || uris.isEmpty()) {
            loaded = true;
            if (controller.getMediaItemCount() == 0) {
                toast("Choose a video from your library first.");
                finish();
            }
            return;
        }
        // Limit the queue size and accept only local or HTTPS addresses.
        if (uris.size() > 250) {
            toast("Open no more than 250 videos at a time.");
            finish();
            return;
        }
        // Entries are checked as Object because an extras list can hold non-String values at
        // runtime despite its generic type; each must also be at most 8192 characters.
        for (Object entry : uris) {
            if (!(entry instanceof String) || ((String) entry).length() > 8192) {
                toast("This video address is not valid.");
                finish();
                return;
            }
            Uri itemUri = Uri.parse((String) entry);
            String scheme = itemUri.getScheme();
            // Schemes compare case-insensitively; a network address must be https with a host, so
            // "https:video" with no authority is refused.
            boolean local = ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)
                    || ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme);
            boolean secureNetwork = "https".equalsIgnoreCase(scheme) && itemUri.getHost() != null;
            if (!local && !secureNetwork) {
                toast("Open a local video or a secure HTTPS video address.");
                finish();
                return;
            }
        }
        // A titles list holding any non-String value is dropped entirely, and every item falls
        // back to its URI's last path segment.
        if (titles != null) {
            for (Object value : titles) {
                if (value != null && !(value instanceof String)) {
                    titles = null;
                    break;
                }
            }
        }
        List<MediaItem> items = new ArrayList<>();
        for (int i = 0; i < uris.size(); i++) {
            // Titles shorter than the URI list only cover the first items; a missing or null title
            // becomes the last path segment, then "Video".
            String fallback = titles != null && i < titles.size()
                    ? titles.get(i) : Uri.parse(uris.get(i)).getLastPathSegment();
            // The URI doubles as the media id, which keys the saved resume position below and is
            // read back as the URI when subtitles are attached.
            items.add(new MediaItem.Builder()
                    .setUri(uris.get(i))
                    .setMediaId(uris.get(i))
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle(fallback == null ? "Video" : fallback)
                            .setArtist("The Amazing Player")
                            .build()).build());
        }
        // Clamps the requested start into the queue: with 3 items, index 7 becomes 2 and -1
        // becomes 0.
        int safeIndex = Math.max(0, Math.min(items.size() - 1, start));
        // Resume position in milliseconds from the "playback" preferences keyed by media id; an
        // unseen item starts at 0.
        long resume = getSharedPreferences("playback", MODE_PRIVATE).getLong(items.get(safeIndex).mediaId, 0);
        controller.setMediaItems(items, safeIndex, resume);
        controller.prepare();
        controller.play();
        loaded = true;
        // Positions of five seconds or less start silently; only a real resume is announced.
        if (resume > 5_000) toast("Resumed at " + clock(resume));
        scheduleHide();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent means a later recreation re-reads this request rather than
        // the first one.
        setIntent(intent);
        // Before the controller exists, clearing loaded makes the connection callback load this
        // intent once it connects.
        if (controller != null) loadIntent(intent); else loaded = false;
    }

    /**
     * Central refresh run on every player event batch and after connecting; it must tolerate a
     * null controller because it can be called before connection.
     */
    private void updateUi() {
        if (controller == null) return;
        MediaMetadata metadata = controller.getMediaMetadata();
        title.setText(PlaybackUi.title(metadata.title));
        // Uses playing() rather than isPlaying(), so the button shows Pause while buffering with
        // playWhenReady on.
        play.setImageDrawable(new PlayerIcon(playing() ? "pause" : "play", INK));
        boolean seekable = controller.isCurrentMediaItemSeekable();
        setAvailable(rewind, seekable);
        setAvailable(forward, seekable);
        setAvailable(previous, controller.hasPreviousMediaItem());
        setAvailable(next, controller.hasNextMediaItem());
        play.setContentDescription(playing() ? "Pause" : "Play");
        speedButton.setText(speedLabel(controller.getPlaybackParameters().speed));
        detail.setText(controller.getPlaybackState() == Player.STATE_BUFFERING
                ? "Loading video\u2026" : sourceDescription());
        // Keeps the screen awake only while frames are actually advancing; pausing or buffering
        // lets it sleep normally.
        if (controller.isPlaying()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Reaching READY re-arms the error dialog so a later, separate failure is reported.
        if (controller.getPlaybackState() == Player.STATE_READY) errorShown = false;
        // While playback is paused, ended or idle the controls are kept on screen.
        if (!playing()) setChrome(true);
        updateProgress();
        updatePipParams();
    }

    private String sourceDescription() {
        if (controller == null) return "AMAZING PLAYER";
        // Describes the first selected video track; with no selected video track (audio only, or
        // tracks not yet known) it falls back to the app label.
        for (Tracks.Group group : controller.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSelected(i)) continue;
                Format format = group.getTrackFormat(i);
                // HLG and ST 2084 (PQ) transfer functions mark HDR, so a 3840 × 2160 PQ track
                // reads "3840 × 2160 · HDR" and a 1920 × 1080 SDR one "1920 × 1080 · Video".
                boolean hdr = format.colorInfo != null
                        && (format.colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG
                        || format.colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084);
                String size = format.width > 0 ? format.width + " \u00d7 " + format.height : "Video";
                return size + (hdr ? " \u00b7 HDR" : " \u00b7 Video");
            }
        }
        return "AMAZING PLAYER";
    }

    private void updateProgress() {
        // Skipped while dragging so the thumb is not pulled back to the playing position under the
        // finger.
        if (controller == null || dragging) return;
        long duration = controller.getDuration();
        long position = controller.getCurrentPosition();
        // An unknown duration is negative, so the bar is disabled for it as well as for unseekable
        // items.
        timeline.setEnabled(duration > 0 && controller.isCurrentMediaItemSeekable());
        // Position scaled to thousandths and capped at 1000: 90000 ms of 600000 ms gives 150, and
        // a position reported past the end still shows 1000.
        timeline.setProgress(duration > 0 ? (int) Math.min(1000, position * 1000 / duration) : 0);
        timeline.setSecondaryProgress(duration > 0 ? (int) Math.min(1000,
                controller.getBufferedPosition() * 1000 / duration) : 0);
        updateTimes(position, duration);
    }

    private void showSpeed() {
        if (!ready()) return;
        float[] speeds = {0.25f, 0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f, 2.5f, 3f};
        String[] labels = new String[speeds.length];
        // Index 3 is 1×, the default selection when the current speed matches none of the presets.
        int selected = 3;
        for (int i = 0; i < speeds.length; i++) {
            labels[i] = speedLabel(speeds[i]);
            // Compared within 0.01 rather than exactly, to tolerate float rounding in the reported
            // speed.
            if (Math.abs(controller.getPlaybackParameters().speed - speeds[i]) < 0.01f) selected = i;
        }
        new AlertDialog.Builder(this).setTitle("Playback speed")
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    controller.setPlaybackSpeed(speeds[which]);
                    dialog.dismiss();
                    scheduleHide();
                })
                .setNegativeButton("Close", null).show();
    }

    private void showTracks(int trackType) {
        if (!ready()) return;
        // labels and overrides are parallel lists indexed by the dialog choice; null overrides
        // mean automatic selection, or Off for text.
        List<String> labels = new ArrayList<>();
        List<TrackSelectionOverride> overrides = new ArrayList<>();
        labels.add("Automatic");
        overrides.add(null);
        if (trackType == C.TRACK_TYPE_TEXT) { labels.add("Off"); overrides.add(null); }
        // Preselects Off when text tracks are disabled, otherwise Automatic; a selected track
        // found below overrides either.
        int selected = controller.getTrackSelectionParameters().disabledTrackTypes.contains(trackType)
                && trackType == C.TRACK_TYPE_TEXT ? 1 : 0;
        for (Tracks.Group group : controller.getCurrentTracks().getGroups()) {
            if (group.getType() != trackType) continue;
            for (int i = 0; i < group.length; i++) {
                // Only tracks the device can play are offered.
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                // "und" is the undetermined language code, so it is shown as unspecified; other
                // tags are named in English, e.g. "fr" becomes French.
                String language = format.language == null || "und".equals(format.language)
                        ? "Language unspecified"
                        : Locale.forLanguageTag(format.language).getDisplayLanguage(Locale.ENGLISH);
                if (format.label != null && !format.label.isEmpty()) language = format.label + " \u00b7 " + language;
                if (trackType == C.TRACK_TYPE_AUDIO && format.channelCount > 0) {
                    language += " \u00b7 " + format.channelCount + " ch";
                }
                if (format.sampleMimeType != null) {
                    // Strips the MIME top-level type, so "audio/mp4a-latm" shows as "mp4a-latm".
                    language += " \u00b7 " + format.sampleMimeType.replace("audio/", "").replace("application/", "");
                }
                labels.add(language);
                overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                if (group.isTrackSelected(i)) selected = labels.size() - 1;
            }
        }
        // When only the fixed entries exist the user is told why, but the dialog still opens so
        // Automatic or Off can be picked.
        if (labels.size() == (trackType == C.TRACK_TYPE_TEXT ? 2 : 1)) {
            toast(trackType == C.TRACK_TYPE_TEXT
                    ? "No embedded subtitles. You can load a subtitle file."
                    : "No supported audio tracks found in this video.");
        }
        new AlertDialog.Builder(this)
                .setTitle(trackType == C.TRACK_TYPE_AUDIO ? "Audio tracks" : "Subtitle tracks")
                .setSingleChoiceItems(labels.toArray(new String[0]), selected, (dialog, which) -> {
                    // Clears earlier overrides of this type first, so choosing Automatic falls
                    // back to the default selection; text is disabled only when Off (index 1) is
                    // chosen and re-enabled by any other choice.
                    TrackSelectionParameters.Builder builder = controller.getTrackSelectionParameters()
                            .buildUpon().clearOverridesOfType(trackType)
                            .setTrackTypeDisabled(trackType,
                                    trackType == C.TRACK_TYPE_TEXT && which == 1);
                    TrackSelectionOverride override = overrides.get(which);
                    if (override != null) builder.setOverrideForType(override);
                    controller.setTrackSelectionParameters(builder.build());
                    dialog.dismiss();
                    scheduleHide();
                })
                .setNegativeButton("Close", null).show();
    }

    private void showSubtitles() {
        if (!ready()) return;
        new AlertDialog.Builder(this).setTitle("Captions & subtitles")
                .setItems(new String[]{"Choose embedded / loaded track", "Load SRT, VTT, SSA or ASS file", "Subtitle size"}, (dialog, which) -> {
                    if (which == 0) showTracks(C.TRACK_TYPE_TEXT);
                    else if (which == 1) {
                        // Playback is not paused here; the flag only records whether to call
                        // play() after the picker returns, since onStop may pause it.
                        restoreAfterPicker = controller.getPlayWhenReady();
                        Intent request = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                                .setType("*/*")
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                        try { startActivityForResult(request, SUBTITLE_REQUEST); }
                        catch (ActivityNotFoundException error) {
                            // No picker opened, so there is nothing to restore later.
                            restoreAfterPicker = false;
                            toast("No document picker is available on this device.");
                        }
                    } else new AlertDialog.Builder(this).setTitle("Subtitle size")
                            .setItems(new String[]{"Small", "Standard", "Large", "Extra large"}, (innerDialog, size) -> {
                                // Fractions of the subtitle view height; "Standard" matches the
                                // library's default fraction.
                                float[] fractions = {0.040f, 0.0533f, 0.070f, 0.090f};
                                if (video.getSubtitleView() != null)
                                    video.getSubtitleView().setFractionalTextSize(fractions[size]);
                            }).show();
                }).show();
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, or arriving while no controller exists, are ignored.
        if (requestCode != SUBTITLE_REQUEST || controller == null) return;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try {
                // Persisting is best effort; playback still reads the file through the grant
                // delivered with the result.
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (SecurityException ignored) {
                // Not every provider offers persistable access.
            }
            String name = displayName(uri);
            String lower = name.toLowerCase(Locale.ROOT);
            // The format comes from the display name's extension, lower-cased in Locale.ROOT, so
            // "Movie.EN.SRT" maps to SubRip; any other ending is rejected.
            String mime = lower.endsWith(".vtt") ? MimeTypes.TEXT_VTT
                    : lower.endsWith(".ssa") || lower.endsWith(".ass") ? MimeTypes.TEXT_SSA
                    : lower.endsWith(".srt") ? MimeTypes.APPLICATION_SUBRIP : null;
            if (mime == null) {
                toast("Choose a subtitle file ending in .srt, .vtt, .ssa or .ass.");
            } else {
                MediaItem current = controller.getCurrentMediaItem();
                if (current != null) {
                    // Rebuild the current item with the subtitle and resume at the same position.
                    MediaItem.SubtitleConfiguration subtitle =
                            new MediaItem.SubtitleConfiguration.Builder(uri).setMimeType(mime)
                                    .setLabel(name).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build();
                    // Rebuilds the item from its media id, which loadIntent set to the URI, with
                    // this file as its only subtitle configuration, replacing any loaded before.
                    MediaItem rebuilt = current.buildUpon().setUri(current.mediaId)
                            .setSubtitleConfigurations(Collections.singletonList(subtitle)).build();
                    int index = controller.getCurrentMediaItemIndex();
                    long position = controller.getCurrentPosition();
                    // Replacing the item restarts it, so the saved index and position are sought
                    // again right after.
                    controller.replaceMediaItem(index, rebuilt);
                    controller.seekTo(index, position);
                    // Clears text overrides and re-enables text so the new track, flagged default,
                    // is selected even if subtitles were switched off.
                    controller.setTrackSelectionParameters(controller.getTrackSelectionParameters()
                            .buildUpon().clearOverridesOfType(C.TRACK_TYPE_TEXT)
                            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build());
                    controller.prepare();
                    toast("Loaded " + name);
                }
            }
        }
        // Runs whether or not a file was chosen, so cancelling the picker also restores playback.
        if (restoreAfterPicker) controller.play();
        restoreAfterPicker = false;
    }

    private void showPicture() {
        if (!ready()) return;
        // Keeps the bars from hiding behind the dialog; the dismiss listener schedules the hide
        // again.
        handler.removeCallbacks(hideChrome);
        Dialog dialog = new Dialog(this);
        pictureDialog = dialog;
        // One-element arrays act as mutable state shared by the lambdas below, which may only
        // capture effectively final locals.
        String[] selectedLook = {PicturePresets.normalize(settings.getString("look", "Natural"))};
        boolean[] mirrored = {settings.getBoolean("mirror", false)};
        boolean[] comparing = {false};
        int[] previewIntensity = {settings.getInt("intensity", 75)};
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(20), dp(16), dp(20), dp(20));
        content.setBackground(rounded(0xFF142326, 24));
        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = text("Cinematic looks", 21, WHITE);
        heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        header.addView(heading, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button done = button("Done", "Close cinematic looks", true);
        done.setOnClickListener(view -> dialog.dismiss());
        header.addView(done, new LinearLayout.LayoutParams(dp(72), dp(48)));
        content.addView(header);
        TextView currentLook = text(selectedLook[0], 13, TEAL);
        currentLook.setPadding(0, dp(8), 0, dp(12));
        content.addView(currentLook);
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        // Names of one, two or three lines would otherwise shift their buttons to a common baseline.
        row.setBaselineAligned(false);
        List<Button> presetButtons = new ArrayList<>();
        Button compare = button("Compare original colors", "Compare with original colors", false);
        // Redraws the label, the compare button and every preset border from the shared state; the
        // selected preset gets a thick teal stroke, and none is highlighted while comparing.
        Runnable refresh = () -> {
            currentLook.setText(comparing[0] ? "Original colors \u00b7 tap Return to look" : selectedLook[0]);
            compare.setText(comparing[0] ? "Return to look" : "Compare original colors");
            for (int i = 0; i < presetButtons.size(); i++) {
                Button button = presetButtons.get(i);
                // PicturePresets.NAMES, COLORS and DESCRIPTIONS are read in parallel by index, so
                // they must stay the same length and order.
                boolean selected = PicturePresets.NAMES[i].equals(selectedLook[0]) && !comparing[0];
                GradientDrawable background = new GradientDrawable(
                        GradientDrawable.Orientation.TL_BR,
                        new int[]{PicturePresets.COLORS[i], 0xFF29393F});
                background.setCornerRadius(dp(16));
                background.setStroke(dp(selected ? 3 : 1), selected ? TEAL : 0xFF3F4E50);
                button.setBackground(background);
                button.setSelected(selected);
            }
        };
        for (int i = 0; i < PicturePresets.NAMES.length; i++) {
            // The first preset is labelled "Original" and the rest "Look", on a second line under
            // the shortened name.
            Button preset = button(PicturePresets.NAMES[i].replace("Cinematic ", "") + "\n"
                    + (i == 0 ? "Original" : "Look"),
                    PicturePresets.NAMES[i] + ". " + PicturePresets.DESCRIPTIONS[i], false);
            preset.setTextColor(WHITE);
            preset.setShadowLayer(3f, 0, 1, 0xFF172027);
            preset.setTextSize(14);
            final int presetIndex = i;
            preset.setOnClickListener(view -> {
                selectedLook[0] = PicturePresets.NAMES[presetIndex];
                comparing[0] = false;
                // Sends the look with the current mirror flag; strength is not part of this
                // command, and choosing a preset ends any comparison.
                applyPicture(selectedLook[0], mirrored[0], false);
                refresh.run();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(106), dp(90));
            params.setMargins(0, 0, dp(10), 0);
            row.addView(preset, params);
            presetButtons.add(preset);
        }
        strip.addView(row);
        content.addView(strip);
        TextView intensityLabel = text("Strength  " + previewIntensity[0] + "%", 14, WHITE);
        intensityLabel.setPadding(0, dp(18), 0, 0);
        content.addView(intensityLabel);
        SeekBar intensity = new SeekBar(this);
        intensity.setMax(100);
        intensity.setProgress(previewIntensity[0]);
        intensity.setContentDescription("Filter strength");
        intensity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Moving the slider only updates the label; nothing is sent to the service until the
            // thumb is released.
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (!fromUser) return;
                previewIntensity[0] = value;
                intensityLabel.setText("Strength  " + value + "%");
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            // One command per drag carries the look, mirror flag and new strength together.
            @Override public void onStopTrackingTouch(SeekBar bar) {
                comparing[0] = false;
                Bundle extras = new Bundle();
                extras.putString("look", selectedLook[0]);
                extras.putBoolean("mirror", mirrored[0]);
                extras.putInt("intensity", previewIntensity[0]);
                command("com.zenretec.amazingplayer.PICTURE", extras, null);
                refresh.run();
            }
        });
        content.addView(intensity, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        Switch mirror = new Switch(this);
        mirror.setText("Mirror horizontally");
        mirror.setTextColor(WHITE);
        mirror.setChecked(mirrored[0]);
        mirror.setMinHeight(dp(48));
        mirror.setOnCheckedChangeListener((button, checked) -> {
            comparing[0] = false;
            mirrored[0] = checked;
            applyPicture(selectedLook[0], mirrored[0], false);
            refresh.run();
        });
        content.addView(mirror);
        // Toggles between previewing the unfiltered Natural look and the chosen one; the preview
        // flag marks these as temporary, and the dialog still keeps the chosen look.
        compare.setOnClickListener(view -> {
            comparing[0] = !comparing[0];
            Bundle extras = new Bundle();
            extras.putString("look", comparing[0] ? "Natural" : selectedLook[0]);
            extras.putBoolean("mirror", mirrored[0]);
            extras.putBoolean("preview", true);
            command("com.zenretec.amazingplayer.PICTURE", extras, null);
            refresh.run();
        });
        content.addView(compare, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        TextView note = text("Color filters change the mood. HDR keeps its original color: grades and blur are bypassed. Resolution depends on your source.", 12, MUTED);
        note.setPadding(0, dp(12), 0, 0);
        content.addView(note);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        dialog.setContentView(scroll);
        // Leaving while comparing re-sends the chosen look so the Natural preview does not remain
        // on screen.
        dialog.setOnDismissListener(ignored -> {
            if (comparing[0]) applyPicture(selectedLook[0], mirrored[0], false);
            pictureDialog = null;
            scheduleHide();
        });
        refresh.run();
        // The window is shown before it is styled; it sits at the bottom, undimmed, so the video
        // stays visible while looks change.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.setDimAmount(0f);
            window.setGravity(Gravity.BOTTOM);
            // Height is the smaller of 455 dp and 74% of the screen: at density 3 on a 2400 px
            // screen that is min(1365, 1776) = 1365 px.
            window.setLayout(MATCH_PARENT, Math.min(dp(455),
                    Math.round(getResources().getDisplayMetrics().heightPixels * 0.74f)));
        }
    }

    /**
     * A null success message keeps the command silent; otherwise the look name, with a mirrored
     * suffix, is shown as a hint when the service accepts it.
     */
    private void applyPicture(String look, boolean mirror, boolean announce) {
        Bundle extras = new Bundle();
        extras.putString("look", look);
        extras.putBoolean("mirror", mirror);
        command("com.zenretec.amazingplayer.PICTURE", extras,
                announce ? look + (mirror ? " \u00b7 mirrored" : "") : null);
    }

    private void showEnhancement() {
        if (!ready()) return;
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(8), dp(24), dp(12));
        content.addView(text("Experimental neural restoration\n\nBest for animation and line art. A small trained model processes video on your phone; results vary and can introduce artifacts. No video is uploaded. This does not turn SDR into HDR or increase resolution.", 14, MUTED));
        // Status text comes from preferences and is a polite live region, so screen readers
        // announce it when it changes.
        TextView status = text(settings.getString("enhancementStatus", "Off \u00b7 original video"), 15, TEAL);
        status.setPadding(0, dp(16), 0, dp(12));
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        content.addView(status);
        String[] modes = {"Off \u00b7 original video", "CPU \u00b7 no AI accelerator required",
                "GPU \u00b7 check hardware and enable"};
        List<Button> buttons = new ArrayList<>();
        // Reads the selected mode and status from preferences, marking the selected button with a
        // check and teal fill.
        Runnable updateModes = () -> {
            int selected = settings.getInt("enhancement", 0);
            status.setText(settings.getString("enhancementStatus", "Off \u00b7 original video"));
            for (int i = 0; i < buttons.size(); i++) {
                Button button = buttons.get(i);
                button.setText((i == selected ? "\u2713  " : "") + modes[i]);
                button.setTextColor(i == selected ? INK : WHITE);
                button.setBackground(rounded(i == selected ? TEAL : PANEL, 14));
            }
        };
        for (int i = 0; i < modes.length; i++) {
            Button button = button(modes[i], modes[i], false);
            button.setTextSize(13);
            final int mode = i;
            // Buttons only send the mode; the highlighted choice moves once a preference change
            // arrives through the listener below.
            button.setOnClickListener(view -> {
                Bundle extras = new Bundle();
                extras.putInt("mode", mode);
                command("com.zenretec.amazingplayer.ENHANCEMENT", extras,
                        mode == 0 ? "AI enhancement off" : "Checking video enhancement\u2026");
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(50));
            params.setMargins(0, 0, 0, dp(8));
            content.addView(button, params);
            buttons.add(button);
        }
        TextView note = text("HDR and videos that exceed the processing budget play unchanged. CPU mode is intended for small videos. Enhancement turns off when the playback service restarts. YouTube uses its own player and cannot use these effects.", 12, MUTED);
        note.setPadding(0, dp(8), 0, dp(8));
        content.addView(note);
        Button capabilities = button("About this phone", "Detected hardware capabilities", false);
        capabilities.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle("This phone")
                .setMessage(DeviceCapabilities.describe(this))
                .setPositiveButton("Done", null)
                .show());
        content.addView(capabilities, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        // SharedPreferences keeps listeners only weakly, but this one is captured by the dismiss
        // lambda, which keeps it reachable until the dialog closes and unregisters it.
        SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
                (changed, key) -> updateModes.run();
        settings.registerOnSharedPreferenceChangeListener(preferenceListener);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("AI enhancement")
                .setView(scroll).setPositiveButton("Done", null).create();
        enhancementDialog = dialog;
        dialog.setOnDismissListener(ignored -> {
            settings.unregisterOnSharedPreferenceChangeListener(preferenceListener);
            enhancementDialog = null;
            scheduleHide();
        });
        updateModes.run();
        dialog.show();
    }

    private void showMore() {
        if (!ready()) return;
        // The queue count and time-display label are computed when the menu opens.
        new AlertDialog.Builder(this).setTitle("Playback options")
                .setItems(new String[]{"Audio track", "Picture in picture", "On-device AI",
                        "Queue \u00b7 " + controller.getMediaItemCount() + " videos",
                        "Show " + (showRemaining ? "total duration" : "time remaining"), "More settings & sleep timer"}, (dialog, which) -> {
                    if (which == 0) showTracks(C.TRACK_TYPE_AUDIO);
                    if (which == 1) enterPip();
                    if (which == 2) showEnhancement();
                    if (which == 3) showQueue();
                    // Toggling flips, persists and immediately redraws the time label.
                    if (which == 4) {
                        showRemaining = !showRemaining;
                        settings.edit().putBoolean("remaining_time", showRemaining).apply();
                        updateProgress();
                    }
                    if (which == 5) showAdvanced();
                }).show();
    }

    private void showAdvanced() {
        if (!ready()) return;
        // Read once when the menu opens; the toggle writes the opposite of this snapshot.
        boolean background = settings.getBoolean("background", false);
        String repeat = controller.getRepeatMode() == Player.REPEAT_MODE_ONE
                ? "this video" : controller.getRepeatMode() == Player.REPEAT_MODE_ALL ? "queue" : "off";
        new AlertDialog.Builder(this).setTitle("Make it your playback")
                .setItems(new String[]{"Queue \u00b7 " + controller.getMediaItemCount() + " videos",
                        "Background audio \u00b7 " + (background ? "on" : "off"),
                        "Repeat \u00b7 " + repeat,
                        "Shuffle \u00b7 " + (controller.getShuffleModeEnabled() ? "on" : "off"),
                        sleepLabel(), "A\u2013B loop", "Volume & brightness", "Video information"},
                        (dialog, which) -> {
                            if (which == 0) showQueue();
                            else if (which == 1) {
                                settings.edit().putBoolean("background", !background).apply();
                                toast(!background ? "Audio keeps playing when you leave the player."
                                        : "Playback pauses when you leave the player.");
                            } else if (which == 2) {
                                new AlertDialog.Builder(this).setTitle("Repeat")
                                        .setItems(new String[]{"Off", "This video", "Entire queue"},
                                                (innerDialog, mode) -> controller.setRepeatMode(mode)).show();
                            } else if (which == 3) {
                                controller.setShuffleModeEnabled(!controller.getShuffleModeEnabled());
                                // Reads the mode back, so the toast reports the state the
                                // controller now reports.
                                toast("Shuffle " + (controller.getShuffleModeEnabled() ? "on" : "off"));
                            } else if (which == 4) showSleep();
                            else if (which == 5) showLoop();
                            else if (which == 6) showSliders();
                            else if (which == 7) showInformation();
                        }).show();
    }

    private void showQueue() {
        // Assumes a connected controller; it is reached only from menus that ready() already
        // allowed.
        int count = controller.getMediaItemCount();
        String[] labels = new String[count];
        for (int i = 0; i < count; i++) {
            CharSequence name = controller.getMediaItemAt(i).mediaMetadata.title;
            // The playing entry is prefixed with a play triangle.
            labels[i] = (i == controller.getCurrentMediaItemIndex() ? "\u25b6  " : "") + PlaybackUi.title(name);
        }
        new AlertDialog.Builder(this).setTitle("Play queue").setItems(labels, (dialog, which) -> {
            // Jumps to the item's default start position, not a saved resume point, and starts
            // playback.
            controller.seekToDefaultPosition(which);
            controller.play();
        }).setNegativeButton("Close", null).show();
    }

    private String sleepLabel() {
        // The deadline is stored in elapsedRealtime milliseconds, so a missing or past value reads
        // as off.
        long deadline = settings.getLong("sleepDeadline", 0);
        long remaining = deadline - SystemClock.elapsedRealtime();
        if (remaining <= 0) return "Sleep timer \u00b7 off";
        // Rounds up to whole minutes with at least 1: 60001 ms left shows "2 min left" and 1 ms
        // shows "1 min left".
        return "Sleep timer \u00b7 " + Math.max(1, (remaining + 59_999) / 60_000) + " min left";
    }

    private void showSleep() {
        new AlertDialog.Builder(this).setTitle(sleepLabel())
                .setItems(new String[]{"Off", "15 minutes", "30 minutes", "45 minutes", "1 hour", "90 minutes", "2 hours"},
                        (dialog, which) -> {
                            // Parallel to the labels above; 0 asks the service to cancel the
                            // timer.
                            int[] minutes = {0, 15, 30, 45, 60, 90, 120};
                            Bundle extras = new Bundle();
                            extras.putInt("minutes", minutes[which]);
                            command("com.zenretec.amazingplayer.SLEEP", extras,
                                    minutes[which] == 0 ? "Sleep timer off"
                                            : "Playback pauses in " + minutes[which] + " minutes");
                        }).show();
    }

    private void showLoop() {
        if (!controller.isCurrentMediaItemSeekable()) {
            toast("A\u2013B looping requires a seekable video.");
            return;
        }
        // Loop points in milliseconds from preferences, -1 meaning unset; they are read once when
        // the dialog opens.
        long a = settings.getLong("loopA", -1);
        long b = settings.getLong("loopB", -1);
        String status = a < 0 ? "Choose a start and end while playing."
                : "A  " + clock(a) + "     B  " + (b < 0 ? "not set" : clock(b));
        new AlertDialog.Builder(this).setTitle("A\u2013B loop").setMessage(status)
                .setPositiveButton("Set A here", (dialog, which) -> sendLoop(controller.getCurrentPosition(), -1))
                .setNeutralButton("Set B here", (dialog, which) -> {
                    // B must come at least one second after A; otherwise nothing is sent.
                    if (a >= 0 && controller.getCurrentPosition() >= a + 1000) {
                        sendLoop(a, controller.getCurrentPosition());
                    } else toast("Set A first, then choose B at least one second later.");
                })
                .setNegativeButton("Clear loop", (dialog, which) -> sendLoop(-1, -1)).show();
    }

    private void sendLoop(long a, long b) {
        Bundle extras = new Bundle();
        extras.putLong("a", a);
        extras.putLong("b", b);
        // Picks the message from which points are set: a negative A means cleared, a negative B
        // means only A is set, otherwise both.
        command("com.zenretec.amazingplayer.LOOP", extras, a < 0 ? "A\u2013B loop cleared"
                : b < 0 ? "A set at " + clock(a) : "Looping " + clock(a) + " \u2013 " + clock(b));
    }

    private void showSliders() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(16), dp(24), dp(8));
        content.addView(text("Volume", 14, WHITE));
        SeekBar volume = new SeekBar(this);
        volume.setContentDescription("Volume");
        // The volume slider runs in the stream's own index steps, from 0 to its maximum.
        volume.setMax(audio().getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volume.setProgress(audio().getStreamVolume(AudioManager.STREAM_MUSIC));
        volume.setOnSeekBarChangeListener(slider(value ->
                audio().setStreamVolume(AudioManager.STREAM_MUSIC, value, 0)));
        content.addView(volume, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        content.addView(text("Screen brightness", 14, WHITE));
        SeekBar brightness = new SeekBar(this);
        brightness.setContentDescription("Screen brightness");
        brightness.setMax(100);
        float current = getWindow().getAttributes().screenBrightness;
        brightness.setProgress(Math.round((current < 0 ? 0.5f : current) * 100));
        brightness.setOnSeekBarChangeListener(slider(value -> {
            WindowManager.LayoutParams parameters = getWindow().getAttributes();
            // Percent mapped to window brightness with a 0.02 floor: 0 gives 0.02 and 60 gives
            // 0.6.
            parameters.screenBrightness = Math.max(0.02f, value / 100f);
            getWindow().setAttributes(parameters);
        }));
        content.addView(brightness, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        content.addView(text("You can also swipe up or down on the video: left for brightness, right for volume.", 13, MUTED));
        new AlertDialog.Builder(this).setTitle("Volume & brightness").setView(content)
                .setPositiveButton("Done", null).show();
    }

    private interface SliderAction { void set(int value); }
    /**
     * Wraps an action so it runs only for user changes, not for the initial setProgress calls.
     */
    private SeekBar.OnSeekBarChangeListener slider(SliderAction action) {
        return new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (fromUser) action.set(value);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { }
            @Override public void onStopTrackingTouch(SeekBar bar) { }
        };
    }

    private void showInformation() {
        StringBuilder message = new StringBuilder(sourceDescription()).append("\n\nDuration: ")
                .append(controller.getDuration() > 0 ? clock(controller.getDuration()) : "Live or unavailable");
        // Lists every selected track of any type; types other than video and audio are labelled
        // Text.
        for (Tracks.Group group : controller.getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSelected(i)) continue;
                Format format = group.getTrackFormat(i);
                message.append("\n\n").append(group.getType() == C.TRACK_TYPE_VIDEO
                        ? "Video" : group.getType() == C.TRACK_TYPE_AUDIO ? "Audio" : "Text");
                if (format.sampleMimeType != null) message.append(": ").append(format.sampleMimeType);
                if (format.codecs != null) message.append("\nCodec: ").append(format.codecs);
                if (format.frameRate > 0) message.append("\nFrame rate: ")
                        .append(String.format(Locale.US, "%.2f fps", format.frameRate));
                // Bitrate is in bits per second, so 2500000 shows as 2500 kbps.
                if (format.bitrate > 0) message.append("\nBitrate: ")
                        .append(format.bitrate / 1000).append(" kbps");
                if (format.sampleRate > 0) message.append("\nSample rate: ")
                        .append(format.sampleRate).append(" Hz");
            }
        }
        new AlertDialog.Builder(this).setTitle("Video information").setMessage(message)
                .setPositiveButton("Close", null).show();
    }

    /**
     * Sends a named custom command with the given extras and reports the outcome on the UI thread;
     * with a null success message both success and failure stay silent.
     */
    private void command(String name, Bundle extras, String success) {
        if (controller == null) return;
        ListenableFuture<SessionResult> future = controller.sendCustomCommand(
                new SessionCommand(name, Bundle.EMPTY), extras);
        future.addListener(() -> {
            // The result can arrive after the activity is destroyed, when its views must not be
            // touched.
            if (isDestroyed()) return;
            try {
                if (future.get().resultCode == SessionResult.RESULT_SUCCESS) {
                    if (success != null) hint(success);
                } else if (success != null) toast("This option is unavailable for the current playback.");
            } catch (ExecutionException error) {
                if (success != null) toast("Could not apply this option.");
            } catch (InterruptedException error) { Thread.currentThread().interrupt(); }
        }, runnable -> runOnUiThread(runnable));
    }

    private void showPlaybackError(PlaybackException error) {
        // errorShown keeps repeated errors from stacking dialogs. It is cleared on retry, on Close
        // or when playback reaches READY.
        if (isFinishing() || isDestroyed() || errorShown) return;
        // Setting the flag before building the dialog blocks errors that arrive while it is being
        // shown; the bars are forced visible behind it.
        errorShown = true;
        setChrome(true);
        new AlertDialog.Builder(this)
                .setTitle("This video could not play")
                .setMessage("The file may be unavailable, the connection may have failed, or its codec may not be supported by this phone.\n\n"
                        + error.getErrorCodeName())
                .setPositiveButton("Retry", (dialog, which) -> {
                    errorShown = false;
                    // prepare() leaves the error state before play() resumes.
                    controller.prepare();
                    controller.play();
                })
                .setNeutralButton("Reset picture & retry", (dialog, which) -> {
                    // Turns enhancement off and restores the plain look before retrying, in case
                    // those effects cannot be applied to this video.
                    Bundle mode = new Bundle(); mode.putInt("mode", 0);
                    command("com.zenretec.amazingplayer.ENHANCEMENT", mode, null);
                    applyPicture("Natural", false, false);
                    errorShown = false;
                    controller.prepare();
                    controller.play();
                })
                .setNegativeButton("Close", (dialog, which) -> errorShown = false)
                .show();
    }

    private void enterPip() {
        if (!ready()) return;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            toast("Picture in picture is not supported on this device.");
            return;
        }
        try {
            // A false result means the system refused entry, which the toast points to the app's
            // picture-in-picture setting.
            if (!enterPictureInPictureMode(pipParams())) {
                toast("Allow picture in picture for The Amazing Player in Android settings.");
            }
        } catch (IllegalStateException | IllegalArgumentException error) {
            toast("Picture in picture is unavailable right now.");
        }
    }

    private PictureInPictureParams pipParams() {
        // Display aspect uses the pixel aspect ratio: 1440 × 1080 with ratio 4/3 gives 1.78; an
        // unknown size falls back to 16:9.
        float ratio = controller != null && controller.getVideoSize().width > 0
                && controller.getVideoSize().height > 0
                ? controller.getVideoSize().width * controller.getVideoSize().pixelWidthHeightRatio
                / controller.getVideoSize().height : 16f / 9f;
        // Android rejects picture-in-picture aspect ratios beyond 2.39:1 in either orientation, so
        // the ratio is clamped to [1/2.39, 2.39]. The longer side is given in thousandths of the
        // shorter, so rounding keeps a clamped ratio within those bounds.
        ratio = Math.max(1f / 2.39f, Math.min(2.39f, ratio));
        PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder()
                .setAspectRatio(ratio < 1 ? new Rational(1000, Math.round(1000 / ratio))
                        : new Rational(Math.round(ratio * 1000), 1000));
        if (Build.VERSION.SDK_INT >= 31) builder.setSeamlessResizeEnabled(true);
        return builder.build();
    }

    private void updatePipParams() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return;
        // Runs on every player event batch, so failures are ignored instead of reported.
        try { setPictureInPictureParams(pipParams()); }
        catch (IllegalStateException | IllegalArgumentException ignored) { }
    }

    @Override public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        if (inPip) {
            // Picture-in-picture shows only the video, so every overlay is hidden.
            setChrome(false); unlock.setVisibility(View.GONE); gestureHint.setVisibility(View.GONE);
        } else {
            // Back at full size the bars return unless locked, and system bars are hidden again
            // because leaving PiP can bring them back.
            setChrome(!locked);
            if (locked) unlock.setVisibility(View.VISIBLE);
            hideSystemBars();
        }
    }

    private void setLocked(boolean value) {
        locked = value;
        setChrome(!locked);
        unlock.setVisibility(locked ? View.VISIBLE : View.GONE);
        // Only locking shows a hint; unlocking restores the bars instead.
        if (locked) hint("Controls locked");
    }

    private void setChrome(boolean visible) {
        // Touch exploration forces visibility unless locked; locked forces hiding, and
        // picture-in-picture overrides both.
        visible = visible || (!locked && touchExplorationEnabled());
        chrome = visible && !locked;
        if (isInPictureInPictureMode()) chrome = false;
        top.setVisibility(chrome ? View.VISIBLE : View.GONE);
        bottom.setVisibility(chrome ? View.VISIBLE : View.GONE);
        transport.setVisibility(chrome ? View.VISIBLE : View.GONE);
        // The row is centered after layout, once the bars just made visible have their heights.
        if (chrome) root.post(this::layoutTransport);
        if (chrome) scheduleHide();
    }

    private boolean touchExplorationEnabled() {
        AccessibilityManager manager = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        return manager != null && manager.isTouchExplorationEnabled();
    }

    private void scheduleHide() {
        // Any pending hide is always cancelled first, so each call restarts the 4.5-second delay.
        handler.removeCallbacks(hideChrome);
        // No hide is queued while stopped, unfocused (such as under a dialog), dragging, or with
        // touch exploration on.
        if (started && hasWindowFocus() && !dragging && !touchExplorationEnabled()) {
            handler.postDelayed(hideChrome, 4500);
        }
    }

    /**
     * Each hint replaces the previous one and restarts the 1.8-second timer, so only the latest
     * message disappears on schedule.
     */
    private void hint(String message) {
        gestureHint.setText(message);
        gestureHint.setVisibility(View.VISIBLE);
        handler.removeCallbacks(hideHint);
        handler.postDelayed(hideHint, 1800);
    }

    private void setFitMode(int mode) {
        fitMode = mode;
        // Null-checked because the fit mode can be set before the PlayerView exists.
        if (video != null) video.setResizeMode(mode == 2
                ? AspectRatioFrameLayout.RESIZE_MODE_FILL
                : mode == 1 ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        : AspectRatioFrameLayout.RESIZE_MODE_FIT);
    }

    private String fitLabel() {
        return fitMode == 2 ? "Stretch" : fitMode == 1 ? "Crop" : "Fit";
    }

    /**
     * Returns whether the controller is connected, and tells the user to wait when it is not.
     */
    private boolean ready() {
        if (controller != null) return true;
        toast("Connecting to player\u2026");
        return false;
    }

    /** Ended or idle, nothing plays even while playWhenReady stays on, so the button offers Play. */
    private boolean playing() {
        int state = controller.getPlaybackState();
        return controller.getPlayWhenReady() && state != Player.STATE_ENDED && state != Player.STATE_IDLE;
    }

    private AudioManager audio() { return (AudioManager) getSystemService(AUDIO_SERVICE); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    private String speedLabel(float speed) {
        // Whole speeds drop the decimal: 1f shows "1×", 1.25f shows "1.25×".
        return String.format(Locale.US, "%s\u00d7", speed == (int) speed
                ? Integer.toString((int) speed) : Float.toString(speed));
    }

    private static String clock(long milliseconds) {
        return PlaybackUi.clock(milliseconds);
    }

    /**
     * For content URIs it asks the provider for a display name, ignoring query failures; blank or
     * missing names fall back to the last path segment, then "Video".
     */
    private String displayName(Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String value = cursor.getString(0);
                    if (value != null && !value.trim().isEmpty()) return value;
                }
            } catch (RuntimeException ignored) { }
        }
        String last = uri.getLastPathSegment();
        return last == null ? "Video" : last;
    }

    private TextView text(String value, int size, int color) {
        TextView view = new TextView(this);
        view.setText(value); view.setTextSize(size); view.setTextColor(color);
        return view;
    }

    private Button button(String label, String description, boolean primary) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(14);
        button.setAllCaps(false);
        // Clearing the tint and the state animator lets the custom ripple background show without
        // theme tint or elevation animation.
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setTextColor(primary ? INK : WHITE);
        button.setContentDescription(description);
        button.setPadding(dp(10), 0, dp(10), 0);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3370E1C8),
                rounded(primary ? TEAL : PANEL, primary ? 20 : 14), null));
        return button;
    }

    /**
     * Adds a wrap-width, 48 dp button to the parent whose click runs the action and restarts the
     * hide timer.
     */
    private Button chip(LinearLayout parent, String label, String description, Runnable action) {
        Button button = button(label, description, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(48));
        params.setMargins(0, 0, dp(8), 0);
        button.setOnClickListener(view -> { action.run(); scheduleHide(); });
        parent.addView(button, params);
        return button;
    }

    /**
     * Adds a weighted 52 dp button to the parent whose click runs the action and restarts the hide
     * timer.
     */
    private void addTransport(LinearLayout parent, String label, String description, Runnable action) {
        Button button = button(label, description, false);
        button.setOnClickListener(view -> { action.run(); scheduleHide(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(52), 1);
        params.setMargins(dp(3), 0, dp(3), 0);
        parent.addView(button, params);
    }

    private ImageButton icon(String action, String description, boolean primary) {
        ImageButton button = new ImageButton(this);
        button.setImageDrawable(new PlayerIcon(action, primary ? INK : WHITE));
        button.setBackgroundTintList(null);
        button.setStateListAnimator(null);
        button.setContentDescription(description);
        button.setTooltipText(description);
        button.setPadding(dp(13), dp(13), dp(13), dp(13));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A 50 dp corner radius on these 48 dp buttons makes them circular.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x5570E1C8),
                rounded(primary ? TEAL : 0x7017202C, 50), null));
        return button;
    }

    private ImageButton transportButton(String action, String description, Runnable behavior) {
        ImageButton button = icon(action, description, false);
        button.setOnClickListener(view -> { behavior.run(); scheduleHide(); });
        // Equal weights keep the icon targets symmetrical on narrow screens.
        transport.addView(button, new LinearLayout.LayoutParams(0, dp(48), 1));
        return button;
    }

    /**
     * Equal weights split the tools row evenly, and single-line text keeps each label on one line
     * in its share.
     */
    private Button quickTool(LinearLayout parent, String label, String description, Runnable action) {
        Button control = button(label, description, false);
        control.setTextSize(12);
        control.setPadding(dp(4), 0, dp(4), 0);
        control.setSingleLine(true);
        control.setTooltipText(description);
        control.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3370E1C8),
                rounded(0x0017202C, 12), null));
        control.setOnClickListener(view -> { action.run(); scheduleHide(); });
        parent.addView(control, new LinearLayout.LayoutParams(0, dp(48), 1));
        return control;
    }

    private void setAvailable(View view, boolean value) {
        // Disabled controls are also dimmed to 30% so their state is visible.
        view.setEnabled(value);
        view.setAlpha(value ? 1f : 0.30f);
    }

    private void updateTimes(long position, long duration) {
        time.setText(clock(position));
        durationTime.setText(PlaybackUi.durationLabel(duration, position, showRemaining,
                controller != null && controller.isCurrentMediaItemLive()));
        durationTime.setContentDescription((showRemaining ? "Time remaining " : "Duration ")
                + durationTime.getText());
    }

    private void layoutTransport() {
        // Center the transport row in the space between the top and bottom bars.
        if (transport == null || root.getWidth() == 0) return;
        // Works inside the root's inset padding, since the bars are laid out there.
        int width = root.getWidth() - root.getPaddingLeft() - root.getPaddingRight();
        int height = root.getHeight() - root.getPaddingTop() - root.getPaddingBottom();
        FrameLayout.LayoutParams parameters =
                (FrameLayout.LayoutParams) transport.getLayoutParams();
        // Width is the available width minus 24 dp, kept between 280 and 400 dp: at density 2.75 a
        // 700 px root gives max(770, 634) = 770 px.
        int desired = Math.min(dp(400), Math.max(dp(280), width - dp(24)));
        // Centers the 80 dp row in the gap between the bars, never overlapping the top bar: height
        // 1080, top 150, bottom 330, row 220 gives 150 + 190 = 340.
        int topMargin = top.getHeight() + Math.max(0,
                (height - top.getHeight() - bottom.getHeight() - dp(80)) / 2);
        // Params are reapplied only when they change, since setting them triggers a layout that
        // fires the change listeners again.
        if (parameters.width != desired || parameters.topMargin != topMargin) {
            parameters.width = desired;
            parameters.topMargin = topMargin;
            transport.setLayoutParams(parameters);
        }
    }

    private GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    private int dp(int value) {
        // Converts density-independent pixels to pixels, rounding: 48 dp at density 2.75 is 132
        // px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void hideSystemBars() {
        // Sticky immersive mode hides both system bars; because the system can restore them, this
        // is reapplied on resume, focus, configuration change and leaving picture-in-picture.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Restarts the progress loop, which onStop removed.
     */
    @Override protected void onStart() { super.onStart(); started = true; handler.post(progress); }
    @Override protected void onResume() {
        super.onResume(); hideSystemBars();
        // With touch exploration on, the controls are kept visible when returning.
        if (touchExplorationEnabled()) setChrome(true);
    }
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            hideSystemBars();
            // Regained focus, such as after a dialog closes, restarts the auto-hide if the bars
            // are showing.
            if (chrome) scheduleHide();
        } else handler.removeCallbacks(hideChrome);
    }
    @Override protected void onStop() {
        // Open look and enhancement dialogs are dismissed when the activity stops.
        started = false; dismissPictureDialogs(); handler.removeCallbacks(progress);
        // isChangingConfigurations keeps playback running through recreation. Otherwise leaving
        // pauses it unless background audio is enabled.
        if (controller != null && !isChangingConfigurations()
                && !settings.getBoolean("background", false)) controller.pause();
        super.onStop();
    }
    @Override protected void onSaveInstanceState(Bundle outState) {
        // These three values are what onCreate restores on recreation.
        outState.putBoolean("loaded", loaded);
        outState.putInt("fit", fitMode);
        outState.putBoolean("locked", locked);
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs for configuration changes delivered to this activity instead of a recreation; it
     * re-applies immersive mode and re-centers the transport row.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        hideSystemBars();
        root.post(this::layoutTransport);
        // An open looks dialog is resized to the new screen height with the same 455 dp or 74%
        // rule.
        if (pictureDialog != null && pictureDialog.getWindow() != null) {
            pictureDialog.getWindow().setLayout(MATCH_PARENT,
                    Math.min(dp(455), Math.round(getResources().getDisplayMetrics().heightPixels * 0.74f)));
        }
    }

    private void dismissPictureDialogs() {
        if (pictureDialog != null) pictureDialog.dismiss();
        if (enhancementDialog != null) enhancementDialog.dismiss();
    }

    private void handleBack() {
        // While locked, Back stays on the screen and points the user to Unlock.
        if (locked) { hint("Tap Unlock to leave playback"); unlock.setVisibility(View.VISIBLE); }
        else finish();
    }

    @Override @SuppressWarnings("deprecation") public void onBackPressed() { handleBack(); }

    @Override protected void onDestroy() {
        dismissPictureDialogs();
        // Removes every pending runnable so none runs against views of a destroyed activity.
        handler.removeCallbacksAndMessages(null);
        video.setPlayer(null);
        if (controller != null) controller.removeListener(playerListener);
        // Releasing the future also releases the controller if the connection has completed.
        if (connection != null) MediaController.releaseFuture(connection);
        // Nulling the controller makes the null guards in late callbacks skip their work.
        controller = null;
        super.onDestroy();
    }
}
