// Stand-in for Media3's MediaController (androidx.media3 is not served here). It binds to the
// token's service with SERVICE_INTERFACE, as Media3 does, and once the session accepts it, acts
// on the session's player in-process.
package androidx.media3.session;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class MediaController implements Player {
    private final Context context;
    private final SettableFuture<MediaController> future = SettableFuture.create();
    private final MediaSession.ControllerInfo info = new MediaSession.ControllerInfo();
    private final List<Listener> listeners = new ArrayList<>();
    private MediaSession session;
    private SessionCommands commands;
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            MediaSession found = binder instanceof MediaSessionService.LocalBinder
                    ? ((MediaSessionService.LocalBinder) binder).getService().onGetSession(info) : null;
            MediaSession.ConnectionResult result = found == null ? null : found.callback.onConnect(found, info);
            if (result == null || !result.isAccepted) {
                refuse("The session refused this controller");
                return;
            }
            session = found;
            commands = result.availableSessionCommands;
            if (!future.set(MediaController.this)) release();
        }

        @Override public void onNullBinding(ComponentName name) {
            refuse("The session service gave no session");
        }

        @Override public void onServiceDisconnected(ComponentName name) { release(); }
    };

    private MediaController(Context context) {
        this.context = context;
        // A cancelled connection (releaseFuture before it completed) gives up its binding.
        future.addListener(() -> { if (future.isCancelled()) release(); }, MoreExecutors.directExecutor());
    }

    public static final class Builder {
        private final Context context;
        private final SessionToken token;

        public Builder(Context context, SessionToken token) {
            this.context = context;
            this.token = token;
        }

        public ListenableFuture<MediaController> buildAsync() {
            MediaController controller = new MediaController(context);
            Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.service);
            try {
                controller.bound = context.bindService(intent, controller.connection, Context.BIND_AUTO_CREATE);
            } catch (SecurityException refused) {
                controller.bound = false;
            }
            if (!controller.bound) controller.refuse("The session service cannot be bound");
            return controller.future;
        }
    }

    private void refuse(String reason) {
        release();
        future.setException(new IllegalStateException(reason));
    }

    /** Releases a connected controller, or cancels a pending connection. */
    public static void releaseFuture(Future<? extends MediaController> controllerFuture) {
        if (controllerFuture.cancel(true)) return;
        try {
            Futures.getDone(controllerFuture).release();
        } catch (ExecutionException | IllegalStateException failed) {
            // Nothing was connected, so nothing is held.
        }
    }

    public void release() {
        if (session != null) for (Listener listener : listeners) session.getPlayer().removeListener(listener);
        listeners.clear();
        session = null;
        if (bound) context.unbindService(connection);
        bound = false;
    }

    /** Custom commands reach the session's callback only when the session made them available. */
    public ListenableFuture<SessionResult> sendCustomCommand(SessionCommand command, Bundle args) {
        if (session == null || !commands.contains(command)) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED));
        }
        // The session's callback runs at once on the calling thread, unlike Media3, which hands
        // the command to the session's application thread and completes the future later.
        return session.callback.onCustomCommand(session, info, command, args);
    }

    private Player player() { return session.getPlayer(); }

    /**
     * The listener is added straight to the session's player, so its callbacks pass that player
     * rather than this controller as their Player argument, unlike Media3, where a controller's
     * listeners are given the controller.
     */
    @Override public void addListener(Listener listener) { listeners.add(listener); player().addListener(listener); }
    @Override public void removeListener(Listener listener) {
        listeners.remove(listener);
        if (session != null) player().removeListener(listener);
    }

    @Override public void setMediaItems(List<MediaItem> items, int index, long positionMs) {
        player().setMediaItems(items, index, positionMs);
    }
    @Override public void replaceMediaItem(int index, MediaItem item) { player().replaceMediaItem(index, item); }
    @Override public int getMediaItemCount() { return player().getMediaItemCount(); }
    @Override public MediaItem getMediaItemAt(int index) { return player().getMediaItemAt(index); }
    @Override public MediaItem getCurrentMediaItem() { return player().getCurrentMediaItem(); }
    @Override public int getCurrentMediaItemIndex() { return player().getCurrentMediaItemIndex(); }
    @Override public MediaMetadata getMediaMetadata() { return player().getMediaMetadata(); }
    @Override public void prepare() { player().prepare(); }
    @Override public void play() { player().play(); }
    @Override public void pause() { player().pause(); }
    @Override public boolean getPlayWhenReady() { return player().getPlayWhenReady(); }
    @Override public boolean isPlaying() { return player().isPlaying(); }
    @Override public int getPlaybackState() { return player().getPlaybackState(); }
    @Override public void seekTo(long positionMs) { player().seekTo(positionMs); }
    @Override public void seekTo(int index, long positionMs) { player().seekTo(index, positionMs); }
    @Override public void seekToDefaultPosition(int index) { player().seekToDefaultPosition(index); }
    @Override public void seekBack() { player().seekBack(); }
    @Override public void seekForward() { player().seekForward(); }
    @Override public void seekToPreviousMediaItem() { player().seekToPreviousMediaItem(); }
    @Override public void seekToNextMediaItem() { player().seekToNextMediaItem(); }
    @Override public boolean hasPreviousMediaItem() { return player().hasPreviousMediaItem(); }
    @Override public boolean hasNextMediaItem() { return player().hasNextMediaItem(); }
    @Override public boolean isCurrentMediaItemSeekable() { return player().isCurrentMediaItemSeekable(); }
    @Override public boolean isCurrentMediaItemLive() { return player().isCurrentMediaItemLive(); }
    @Override public long getDuration() { return player().getDuration(); }
    @Override public long getCurrentPosition() { return player().getCurrentPosition(); }
    @Override public long getBufferedPosition() { return player().getBufferedPosition(); }
    @Override public void setPlaybackSpeed(float speed) { player().setPlaybackSpeed(speed); }
    @Override public PlaybackParameters getPlaybackParameters() { return player().getPlaybackParameters(); }
    @Override public int getRepeatMode() { return player().getRepeatMode(); }
    @Override public void setRepeatMode(int mode) { player().setRepeatMode(mode); }
    @Override public boolean getShuffleModeEnabled() { return player().getShuffleModeEnabled(); }
    @Override public void setShuffleModeEnabled(boolean enabled) { player().setShuffleModeEnabled(enabled); }
    @Override public Tracks getCurrentTracks() { return player().getCurrentTracks(); }
    @Override public TrackSelectionParameters getTrackSelectionParameters() {
        return player().getTrackSelectionParameters();
    }
    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        player().setTrackSelectionParameters(parameters);
    }
    @Override public VideoSize getVideoSize() { return player().getVideoSize(); }
}
