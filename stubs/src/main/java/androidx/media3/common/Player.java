// Stand-in for Media3's Player (androidx.media3 is not served here): the calls that this app makes
// on a player or a controller, and the listener callbacks it uses.
package androidx.media3.common;

import java.util.List;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    int DISCONTINUITY_REASON_AUTO_TRANSITION = 0;
    int DISCONTINUITY_REASON_SEEK = 1;
    int DISCONTINUITY_REASON_REMOVE = 4;

    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    /** Which events one change brought; the stand-in reports each change on its own. */
    final class Events {
    }

    /** Where playback was, or is, in the queue. */
    final class PositionInfo {
        public final MediaItem mediaItem;
        public final int mediaItemIndex;
        public final long positionMs;

        /**
         * Media3's constructor also takes window and period uids and indices, the content position
         * and ad indices.
         */
        public PositionInfo(MediaItem mediaItem, int mediaItemIndex, long positionMs) {
            this.mediaItem = mediaItem;
            this.mediaItemIndex = mediaItemIndex;
            this.positionMs = positionMs;
        }
    }

    interface Listener {
        default void onEvents(Player player, Events events) {}
        default void onPlayerError(PlaybackException error) {}
        default void onVideoSizeChanged(VideoSize videoSize) {}
        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}
        default void onPlaybackStateChanged(int playbackState) {}
        default void onPositionDiscontinuity(PositionInfo oldPosition, PositionInfo newPosition,
                int reason) {}
        default void onTracksChanged(Tracks tracks) {}
        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {}
    }

    void addListener(Listener listener);
    void removeListener(Listener listener);

    void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs);
    void replaceMediaItem(int index, MediaItem mediaItem);
    int getMediaItemCount();
    MediaItem getMediaItemAt(int index);
    MediaItem getCurrentMediaItem();
    int getCurrentMediaItemIndex();
    MediaMetadata getMediaMetadata();

    void prepare();
    void play();
    void pause();
    boolean getPlayWhenReady();
    boolean isPlaying();
    int getPlaybackState();

    void seekTo(long positionMs);
    void seekTo(int mediaItemIndex, long positionMs);
    void seekToDefaultPosition(int mediaItemIndex);
    void seekBack();
    void seekForward();
    void seekToPreviousMediaItem();
    void seekToNextMediaItem();
    boolean hasPreviousMediaItem();
    boolean hasNextMediaItem();
    boolean isCurrentMediaItemSeekable();
    boolean isCurrentMediaItemLive();

    long getDuration();
    long getCurrentPosition();
    long getBufferedPosition();

    void setPlaybackSpeed(float speed);
    PlaybackParameters getPlaybackParameters();
    int getRepeatMode();
    void setRepeatMode(int repeatMode);
    boolean getShuffleModeEnabled();
    void setShuffleModeEnabled(boolean shuffleModeEnabled);

    Tracks getCurrentTracks();
    TrackSelectionParameters getTrackSelectionParameters();
    void setTrackSelectionParameters(TrackSelectionParameters parameters);
    VideoSize getVideoSize();
}
