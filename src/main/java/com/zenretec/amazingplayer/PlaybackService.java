package com.zenretec.amazingplayer;

import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.effect.Effect;
import androidx.media3.effect.MatrixTransformation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;
import androidx.media3.session.SessionCommand;
import androidx.media3.session.SessionCommands;
import androidx.media3.session.SessionResult;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import com.zenretec.amazingplayer.enhancement.NeuralEnhancementEffect;

import java.util.List;

/**
 * Owns the player and its media session. PlayerActivity controls it through a MediaController and
 * the four custom commands below; the settings it keeps are the ones PlayerActivity reads.
 */
public final class PlaybackService extends MediaSessionService {
    static final String PICTURE = "com.zenretec.amazingplayer.PICTURE";
    static final String ENHANCEMENT = "com.zenretec.amazingplayer.ENHANCEMENT";
    static final String SLEEP = "com.zenretec.amazingplayer.SLEEP";
    static final String LOOP = "com.zenretec.amazingplayer.LOOP";
    private static final String ENHANCEMENT_OFF = "Off \u00b7 original video";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences settings;
    private SharedPreferences playback;
    private ExoPlayer player;
    private MediaSession session;
    private String look = "Natural";
    private boolean mirror;
    private int intensity;
    private NeuralEnhancementEffect enhancement;

    private final Runnable sleep = () -> {
        player.pause();
        settings.edit().remove("sleepDeadline").apply();
    };
    /** Runs when playback reaches B: back to A, or waits again if it is not there yet. */
    private final Runnable loop = () -> {
        if (player.getCurrentPosition() >= settings.getLong("loopB", -1)) {
            player.seekTo(settings.getLong("loopA", 0));
        } else scheduleLoop();
    };
    private final Player.Listener listener = new Player.Listener() {
        @Override public void onEvents(Player player, Player.Events events) { scheduleLoop(); }
        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            // An ended video keeps no resume point, so its pause on leaving saves none.
            if (!playWhenReady && player.getPlaybackState() != Player.STATE_ENDED) {
                saveResume(player.getCurrentMediaItem(), player.getCurrentPosition());
            }
        }
        @Override public void onPlaybackStateChanged(int state) {
            // A video that played to its end starts from the beginning next time.
            if (state == Player.STATE_ENDED) saveResume(player.getCurrentMediaItem(), -1);
        }
        @Override public void onPositionDiscontinuity(Player.PositionInfo old, Player.PositionInfo now,
                int reason) {
            if (old.mediaItem == null) return;
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) saveResume(old.mediaItem, -1);
            else if (old.mediaItemIndex != now.mediaItemIndex || old.mediaItem != now.mediaItem) {
                saveResume(old.mediaItem, old.positionMs);
            }
            // A loop belongs to its video.
            if (now.mediaItem == null || !old.mediaItem.mediaId.equals(now.mediaItem.mediaId)) clearLoop();
        }
        @Override public void onTracksChanged(Tracks tracks) { applyEffects(); }
        @Override public void onPlaybackParametersChanged(PlaybackParameters parameters) {
            // The enhancement program takes the speed when it is made, so a new one is made.
            if (enhancement == null) return;
            enhancement.setPlaybackSpeed(parameters.speed);
            applyEffects();
        }
    };

    @Override public void onCreate() {
        super.onCreate();
        settings = getSharedPreferences("player_settings", MODE_PRIVATE);
        playback = getSharedPreferences("playback", MODE_PRIVATE);
        // Enhancement turns off when the service restarts; a sleep timer or loop of an earlier
        // service is gone with it.
        settings.edit().putInt("enhancement", 0).putString("enhancementStatus", ENHANCEMENT_OFF)
                .remove("sleepDeadline").remove("loopA").remove("loopB").apply();
        intensity = settings.getInt("intensity", 75);
        player = new ExoPlayer.Builder(this).setSeekBackIncrementMs(10_000)
                .setSeekForwardIncrementMs(10_000).build();
        player.addListener(listener);
        session = new MediaSession.Builder(this, player).setCallback(new MediaSession.Callback() {
            @Override public MediaSession.ConnectionResult onConnect(MediaSession session,
                    MediaSession.ControllerInfo controller) {
                SessionCommands.Builder commands = new SessionCommands.Builder();
                for (String action : new String[]{PICTURE, ENHANCEMENT, SLEEP, LOOP}) {
                    commands.add(new SessionCommand(action, Bundle.EMPTY));
                }
                return new MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                        .setAvailableSessionCommands(commands.build()).build();
            }
            @Override public ListenableFuture<SessionResult> onCustomCommand(MediaSession session,
                    MediaSession.ControllerInfo controller, SessionCommand command, Bundle args) {
                return Futures.immediateFuture(new SessionResult(run(command.customAction, args)
                        ? SessionResult.RESULT_SUCCESS : SessionResult.RESULT_ERROR_NOT_SUPPORTED));
            }
        }).build();
    }

    @Override public MediaSession onGetSession(MediaSession.ControllerInfo controllerInfo) { return session; }

    private boolean run(String action, Bundle args) {
        if (PICTURE.equals(action)) {
            look = PicturePresets.normalize(args.getString("look"));
            mirror = args.getBoolean("mirror", false);
            intensity = args.getInt("intensity", settings.getInt("intensity", 75));
            // Compare previews the original without changing what is kept.
            if (!args.getBoolean("preview", false)) {
                settings.edit().putString("look", look).putBoolean("mirror", mirror)
                        .putInt("intensity", intensity).apply();
            }
        } else if (ENHANCEMENT.equals(action)) {
            int mode = args.getInt("mode", 0);
            settings.edit().putInt("enhancement", mode).apply();
            // The dropped effect may still post a status; it must not replace the new one.
            if (enhancement != null) enhancement.setListener(null);
            enhancement = null;
            if (mode == NeuralEnhancementEffect.MODE_OFF) {
                settings.edit().putString("enhancementStatus", ENHANCEMENT_OFF).apply();
            } else {
                enhancement = new NeuralEnhancementEffect(this, mode)
                        .setPlaybackSpeed(player.getPlaybackParameters().speed)
                        .setListener(status -> settings.edit().putString("enhancementStatus", status).apply());
            }
        } else if (SLEEP.equals(action)) {
            int minutes = args.getInt("minutes", 0);
            handler.removeCallbacks(sleep);
            if (minutes <= 0) {
                settings.edit().remove("sleepDeadline").apply();
            } else {
                long delay = minutes * 60_000L;
                settings.edit().putLong("sleepDeadline", SystemClock.elapsedRealtime() + delay).apply();
                handler.postDelayed(sleep, delay);
            }
            return true;
        } else if (LOOP.equals(action)) {
            long a = args.getLong("a", -1);
            long b = args.getLong("b", -1);
            if (a < 0) clearLoop();
            else settings.edit().putLong("loopA", a).putLong("loopB", b).apply();
            scheduleLoop();
            return true;
        } else return false;
        applyEffects();
        return true;
    }

    /** The look's grade and blur (not for HDR, whose colour is kept), mirroring, then enhancement. */
    private void applyEffects() {
        List<Effect> effects = PicturePresets.effects(hdr() ? "Natural" : look, intensity);
        if (mirror) {
            Matrix flip = new Matrix();
            flip.setScale(-1, 1);
            effects.add((MatrixTransformation) presentationTimeUs -> flip);
        }
        if (enhancement != null) effects.add(enhancement);
        player.setVideoEffects(effects);
    }

    /** HLG or PQ (ST 2084) transfer on the selected video track, as the player screen tells it. */
    private boolean hdr() {
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != C.TRACK_TYPE_VIDEO) continue;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getTrackFormat(i);
                if (group.isTrackSelected(i) && format.colorInfo != null
                        && (format.colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG
                                || format.colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084)) return true;
            }
        }
        return false;
    }

    /** Waits, on the playback clock, until the position reaches B. */
    private void scheduleLoop() {
        handler.removeCallbacks(loop);
        long b = settings.getLong("loopB", -1);
        if (b < 0 || settings.getLong("loopA", -1) < 0 || !player.isPlaying()) return;
        float speed = player.getPlaybackParameters().speed;
        handler.postDelayed(loop, Math.max(1, (long) Math.ceil((b - player.getCurrentPosition()) / speed)));
    }

    private void clearLoop() {
        settings.edit().remove("loopA").remove("loopB").apply();
    }

    /** A negative position removes the item's resume point. */
    private void saveResume(MediaItem item, long positionMs) {
        if (item == null) return;
        if (positionMs < 0) playback.edit().remove(item.mediaId).apply();
        else playback.edit().putLong(item.mediaId, positionMs).apply();
    }

    @Override public void onDestroy() {
        if (player.getPlaybackState() != Player.STATE_ENDED) {
            saveResume(player.getCurrentMediaItem(), player.getCurrentPosition());
        }
        handler.removeCallbacksAndMessages(null);
        settings.edit().remove("sleepDeadline").remove("loopA").remove("loopB").apply();
        session.release();
        player.release();
        super.onDestroy();
    }
}
