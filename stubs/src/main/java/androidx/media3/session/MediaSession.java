// Stand-in for Media3's MediaSession (androidx.media3 is not served here): it holds the player
// and answers controllers through its callback, in-process.
package androidx.media3.session;

import android.content.Context;
import android.os.Bundle;

import androidx.media3.common.Player;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class MediaSession {
    private final Player player;
    final Callback callback;

    private MediaSession(Player player, Callback callback) {
        this.player = player;
        this.callback = callback;
    }

    public Player getPlayer() { return player; }

    /** The stand-in holds nothing beyond the player, which its owner releases. */
    public void release() {}

    public static final class Builder {
        private final Player player;
        private Callback callback = new Callback() { };

        public Builder(Context context, Player player) { this.player = player; }
        public Builder setCallback(Callback callback) { this.callback = callback; return this; }
        /**
         * Building never fails here, unlike Media3, whose build() throws IllegalStateException
         * when a session with the same ID already exists in the process.
         */
        public MediaSession build() { return new MediaSession(player, callback); }
    }

    public interface Callback {
        /** Accepts every controller with no custom commands, unless overridden. */
        default ConnectionResult onConnect(MediaSession session, ControllerInfo controller) {
            return new ConnectionResult.AcceptedResultBuilder(session).build();
        }

        default ListenableFuture<SessionResult> onCustomCommand(MediaSession session,
                ControllerInfo controller, SessionCommand customCommand, Bundle args) {
            return Futures.immediateFuture(new SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED));
        }
    }

    /** A connected controller, as the session sees it. */
    public static final class ControllerInfo {
        ControllerInfo() {}
    }

    public static final class ConnectionResult {
        final boolean isAccepted;
        final SessionCommands availableSessionCommands;

        private ConnectionResult(boolean accepted, SessionCommands commands) {
            isAccepted = accepted;
            availableSessionCommands = commands;
        }

        public static ConnectionResult reject() {
            return new ConnectionResult(false, new SessionCommands.Builder().build());
        }

        public static final class AcceptedResultBuilder {
            private SessionCommands commands = new SessionCommands.Builder().build();

            public AcceptedResultBuilder(MediaSession session) {}

            public AcceptedResultBuilder setAvailableSessionCommands(SessionCommands commands) {
                this.commands = commands;
                return this;
            }

            public ConnectionResult build() { return new ConnectionResult(true, commands); }
        }
    }
}
