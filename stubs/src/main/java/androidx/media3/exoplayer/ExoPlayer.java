// Stand-in for Media3's ExoPlayer (androidx.media3 is not served here). It decodes and renders
// nothing: it keeps the player's state for real (queue, position on the clock, states, repeat,
// shuffle, speed, track selection), reads what a decoder would from android.media.MediaExtractor,
// and prepares the video effects' shader programs as a video pipeline does before its first frame.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.VideoSize;
import androidx.media3.effect.BaseGlShaderProgram;
import androidx.media3.effect.Effect;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class ExoPlayer implements Player {
    private static final Events EVENTS = new Events();

    private final Context context;
    private final long seekBackMs;
    private final long seekForwardMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable load = this::load;
    private final Runnable end = this::endItem;
    private final List<GlShaderProgram> programs = new ArrayList<>();
    private List<MediaItem> items = new ArrayList<>();
    /** Play order: item indices, shuffled while shuffle is on. */
    private List<Integer> order = new ArrayList<>();
    private int index;
    private boolean playWhenReady;
    private int state = STATE_IDLE;
    private long basePositionMs;
    private long baseRealtimeMs;
    private float speed = 1f;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffle;
    private TrackSelectionParameters parameters = new TrackSelectionParameters.Builder().build();
    /** What the extractor found for the current item; null until it is loaded. */
    private Source source;
    private List<Effect> effects = Collections.emptyList();
    private String pipeline;

    private ExoPlayer(Builder builder) {
        context = builder.context;
        seekBackMs = builder.seekBackMs;
        seekForwardMs = builder.seekForwardMs;
    }

    public static final class Builder {
        private final Context context;
        private long seekBackMs = 5_000;
        private long seekForwardMs = 15_000;

        public Builder(Context context) { this.context = context.getApplicationContext(); }
        public Builder setSeekBackIncrementMs(long ms) { seekBackMs = ms; return this; }
        public Builder setSeekForwardIncrementMs(long ms) { seekForwardMs = ms; return this; }
        public ExoPlayer build() { return new ExoPlayer(this); }
    }

    private static final class Source {
        final List<TrackGroup> groups = new ArrayList<>();
        long durationMs = C.TIME_UNSET;
        VideoSize videoSize = VideoSize.UNKNOWN;
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }
    @Override public void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * Media3 sends onEvents once per batch, flagging which events changed; here it follows every
     * announcement, empty ones included.
     */
    private void announce(Consumer<Listener> event) {
        for (Listener listener : listeners) {
            event.accept(listener);
            listener.onEvents(this, EVENTS);
        }
    }

    @Override public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        PositionInfo old = items.isEmpty() ? null : positionInfo();
        items = new ArrayList<>(mediaItems);
        makeOrder();
        // No range check on startIndex; Media3 throws IllegalSeekPositionException for an index
        // past a non-empty list.
        index = startIndex;
        changeSource();
        rebase(startPositionMs);
        if (old != null) {
            PositionInfo now = positionInfo();
            // Media3 also reports the timeline change and, when the item changes,
            // onMediaItemTransition.
            announce(listener -> listener.onPositionDiscontinuity(old, now, DISCONTINUITY_REASON_REMOVE));
        } else announce(listener -> { });
    }

    @Override public void replaceMediaItem(int index, MediaItem mediaItem) {
        items.set(index, mediaItem);
        if (index == this.index) changeSource();
        announce(listener -> { });
    }

    @Override public int getMediaItemCount() { return items.size(); }
    @Override public MediaItem getMediaItemAt(int index) { return items.get(index); }
    @Override public MediaItem getCurrentMediaItem() { return items.isEmpty() ? null : items.get(index); }
    @Override public int getCurrentMediaItemIndex() { return index; }

    @Override public MediaMetadata getMediaMetadata() {
        MediaItem item = getCurrentMediaItem();
        return item == null ? MediaMetadata.EMPTY : item.mediaMetadata;
    }

    @Override public void prepare() {
        if (state != STATE_IDLE) return;
        if (items.isEmpty()) setState(STATE_ENDED);
        else if (source == null) startLoading();
        else {
            // As a real player builds its pipeline anew, an effect that failed fails again.
            setState(STATE_READY);
            pipeline = null;
            preparePipeline();
        }
    }

    @Override public void play() { setPlayWhenReady(true); }
    @Override public void pause() { setPlayWhenReady(false); }
    @Override public boolean getPlayWhenReady() { return playWhenReady; }
    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }
    @Override public int getPlaybackState() { return state; }

    private void setPlayWhenReady(boolean value) {
        if (playWhenReady == value) return;
        long position = getCurrentPosition();
        playWhenReady = value;
        rebase(position);
        announce(listener -> listener.onPlayWhenReadyChanged(value,
                PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST));
    }

    private void setState(int value) {
        if (state == value) return;
        long position = getCurrentPosition();
        state = value;
        rebase(position);
        announce(listener -> listener.onPlaybackStateChanged(value));
    }

    @Override public void seekTo(long positionMs) { seekTo(index, positionMs); }

    @Override public void seekTo(int mediaItemIndex, long positionMs) {
        // A negative index is ignored here; Media3 throws IllegalArgumentException for it.
        if (mediaItemIndex < 0 || mediaItemIndex >= items.size()) return;
        moveTo(mediaItemIndex, positionMs, DISCONTINUITY_REASON_SEEK);
    }

    @Override public void seekToDefaultPosition(int mediaItemIndex) { seekTo(mediaItemIndex, 0); }
    @Override public void seekBack() { seekTo(getCurrentPosition() - seekBackMs); }
    @Override public void seekForward() { seekTo(getCurrentPosition() + seekForwardMs); }

    @Override public void seekToPreviousMediaItem() {
        if (hasPreviousMediaItem()) seekTo(neighbour(-1), 0);
    }

    @Override public void seekToNextMediaItem() {
        if (hasNextMediaItem()) seekTo(neighbour(1), 0);
    }

    @Override public boolean hasPreviousMediaItem() { return neighbour(-1) >= 0; }
    @Override public boolean hasNextMediaItem() { return neighbour(1) >= 0; }

    /** The item before (-1) or after (1) the current one in play order; it wraps only for repeat all. */
    private int neighbour(int step) {
        if (items.isEmpty()) return -1;
        int place = order.indexOf(index) + step;
        if (repeatMode == REPEAT_MODE_ALL) place = (place + order.size()) % order.size();
        return place < 0 || place >= order.size() ? -1 : order.get(place);
    }

    private void moveTo(int newIndex, long positionMs, int reason) {
        PositionInfo old = positionInfo();
        if (newIndex != index) {
            index = newIndex;
            changeSource();
        } else if (state == STATE_ENDED) {
            setState(STATE_READY);
        }
        long duration = getDuration();
        rebase(Math.max(0, duration == C.TIME_UNSET ? positionMs : Math.min(duration, positionMs)));
        PositionInfo now = positionInfo();
        announce(listener -> listener.onPositionDiscontinuity(old, now, reason));
    }

    private PositionInfo positionInfo() {
        return new PositionInfo(getCurrentMediaItem(), index, getCurrentPosition());
    }

    @Override public boolean isCurrentMediaItemSeekable() {
        return source != null && source.durationMs != C.TIME_UNSET;
    }

    @Override public boolean isCurrentMediaItemLive() { return false; }

    @Override public long getDuration() { return source == null ? C.TIME_UNSET : source.durationMs; }

    @Override public long getCurrentPosition() {
        long position = basePositionMs;
        if (isPlaying()) position += (long) ((SystemClock.elapsedRealtime() - baseRealtimeMs) * speed);
        long duration = getDuration();
        return duration == C.TIME_UNSET ? position : Math.min(duration, position);
    }

    /** A local source is read whole, so all of it counts as buffered once it is loaded. */
    @Override public long getBufferedPosition() {
        return getDuration() == C.TIME_UNSET ? getCurrentPosition() : getDuration();
    }

    /** Restarts the position clock at this position, and times the end of the item from it. */
    private void rebase(long positionMs) {
        basePositionMs = positionMs;
        baseRealtimeMs = SystemClock.elapsedRealtime();
        handler.removeCallbacks(end);
        long duration = getDuration();
        if (isPlaying() && duration != C.TIME_UNSET) {
            handler.postDelayed(end, Math.max(0, (long) Math.ceil((duration - positionMs) / speed)));
        }
    }

    private void endItem() {
        int next = repeatMode == REPEAT_MODE_ONE ? index : neighbour(1);
        if (next >= 0) {
            moveTo(next, 0, DISCONTINUITY_REASON_AUTO_TRANSITION);
        } else {
            basePositionMs = getDuration();
            setState(STATE_ENDED);
        }
    }

    @Override public void setPlaybackSpeed(float speed) {
        long position = getCurrentPosition();
        this.speed = speed;
        rebase(position);
        // Announced even for an unchanged speed; Media3 returns early on equal parameters and
        // asserts a positive speed.
        announce(listener -> listener.onPlaybackParametersChanged(new PlaybackParameters(speed)));
    }

    @Override public PlaybackParameters getPlaybackParameters() { return new PlaybackParameters(speed); }
    @Override public int getRepeatMode() { return repeatMode; }

    @Override public void setRepeatMode(int repeatMode) {
        // Only onEvents follows, even for the same mode; Media3 skips an unchanged mode and calls
        // onRepeatModeChanged.
        this.repeatMode = repeatMode;
        announce(listener -> { });
    }

    @Override public boolean getShuffleModeEnabled() { return shuffle; }

    @Override public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        shuffle = shuffleModeEnabled;
        // The order is reshuffled on every call, even with the mode unchanged; Media3 ignores a
        // repeated value and calls onShuffleModeEnabledChanged.
        makeOrder();
        announce(listener -> { });
    }

    private void makeOrder() {
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) order.add(i);
        if (shuffle) Collections.shuffle(order);
    }

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }

    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        this.parameters = parameters;
        Tracks tracks = getCurrentTracks();
        // Here tracks are reported at once from this stub's own selection; Media3 skips equal
        // parameters, calls onTrackSelectionParametersChanged, and reports tracks after its
        // selector reselects.
        announce(listener -> listener.onTracksChanged(tracks));
        preparePipeline();
    }

    /** Selects per type: nothing for a disabled type, else the override, else the first default. */
    @Override public Tracks getCurrentTracks() {
        if (source == null) return Tracks.EMPTY;
        List<Tracks.Group> groups = new ArrayList<>();
        List<Integer> chosenTypes = new ArrayList<>();
        for (TrackGroup group : source.groups) {
            boolean[] supported = new boolean[group.length];
            boolean[] selected = new boolean[group.length];
            TrackSelectionOverride override = parameters.overrides.get(group.type);
            // An override holds where the item has an equal group; elsewhere the type gets its default.
            if (override != null && !source.groups.contains(override.mediaTrackGroup)) override = null;
            for (int i = 0; i < group.length; i++) {
                Format format = group.getFormat(i);
                // Support means only a non-null MIME type here; Media3 asks each renderer whether
                // it can handle the format.
                supported[i] = format.sampleMimeType != null;
                if (parameters.disabledTrackTypes.contains(group.type) || !supported[i]) continue;
                // This picks the first supported track of a type, and a text track only when
                // flagged default; Media3's default selector ranks tracks by language, flags and
                // quality.
                selected[i] = override != null ? override.mediaTrackGroup.equals(group) && override.trackIndex == i
                        : !chosenTypes.contains(group.type) && (group.type != C.TRACK_TYPE_TEXT
                                || (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0);
                if (selected[i]) chosenTypes.add(group.type);
            }
            groups.add(new Tracks.Group(group, supported, selected));
        }
        return new Tracks(groups);
    }

    @Override public VideoSize getVideoSize() { return source == null ? VideoSize.UNKNOWN : source.videoSize; }

    /** Drops the loaded source of the current item, and loads it again unless the player is idle. */
    private void changeSource() {
        source = null;
        handler.removeCallbacks(load);
        if (state != STATE_IDLE) startLoading();
    }

    private void startLoading() {
        setState(STATE_BUFFERING);
        handler.post(load);
    }

    private void load() {
        Source loaded = new Source();
        MediaItem item = items.get(index);
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, item.localConfiguration.uri, null);
            for (int i = 0; i < extractor.getTrackCount(); i++) add(loaded, extractor.getTrackFormat(i));
        } catch (IOException | RuntimeException error) {
            fail(new PlaybackException("Source error", error, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
            return;
        } finally {
            extractor.release();
        }
        if (loaded.groups.isEmpty()) {
            fail(new PlaybackException("No playable tracks", null,
                    PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED));
            return;
        }
        for (MediaItem.SubtitleConfiguration subtitle : item.localConfiguration.subtitleConfigurations) {
            Format format = new Format();
            format.sampleMimeType = subtitle.mimeType;
            format.label = subtitle.label;
            format.selectionFlags = subtitle.selectionFlags;
            loaded.groups.add(new TrackGroup(String.valueOf(loaded.groups.size()), C.TRACK_TYPE_TEXT, format));
        }
        source = loaded;
        setState(STATE_READY);
        Tracks tracks = getCurrentTracks();
        announce(listener -> listener.onTracksChanged(tracks));
        announce(listener -> listener.onVideoSizeChanged(loaded.videoSize));
        preparePipeline();
    }

    private static void add(Source source, MediaFormat media) {
        Format format = new Format();
        format.sampleMimeType = media.getString(MediaFormat.KEY_MIME, null);
        format.language = media.getString(MediaFormat.KEY_LANGUAGE, null);
        format.codecs = media.getString(MediaFormat.KEY_CODECS_STRING, null);
        format.width = media.getInteger(MediaFormat.KEY_WIDTH, -1);
        format.height = media.getInteger(MediaFormat.KEY_HEIGHT, -1);
        format.channelCount = media.getInteger(MediaFormat.KEY_CHANNEL_COUNT, -1);
        format.sampleRate = media.getInteger(MediaFormat.KEY_SAMPLE_RATE, -1);
        format.bitrate = media.getInteger(MediaFormat.KEY_BIT_RATE, -1);
        format.frameRate = media.getNumber(MediaFormat.KEY_FRAME_RATE, -1).floatValue();
        if (media.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
            format.colorInfo = new ColorInfo(media.getInteger(MediaFormat.KEY_COLOR_TRANSFER));
        }
        String mime = String.valueOf(format.sampleMimeType);
        // Any type but video or audio counts as text here, a null MIME type included, since
        // String.valueOf gives "null"; Media3's MimeTypes.getTrackType also yields image, metadata
        // and unknown types.
        int type = mime.startsWith("video/") ? C.TRACK_TYPE_VIDEO
                : mime.startsWith("audio/") ? C.TRACK_TYPE_AUDIO : C.TRACK_TYPE_TEXT;
        source.groups.add(new TrackGroup(String.valueOf(source.groups.size()), type, format));
        if (media.containsKey(MediaFormat.KEY_DURATION)) {
            source.durationMs = Math.max(source.durationMs, media.getLong(MediaFormat.KEY_DURATION) / 1000);
        }
        if (type == C.TRACK_TYPE_VIDEO && source.videoSize.width <= 0 && format.width > 0) {
            source.videoSize = new VideoSize(format.width, format.height);
        }
    }

    private void fail(PlaybackException error) {
        // Media3 also keeps the error for getPlayerError and calls onPlayerErrorChanged.
        setState(STATE_IDLE);
        announce(listener -> listener.onPlayerError(error));
    }

    /** Keeps the effects, and prepares their shader programs for the current video. */
    public void setVideoEffects(List<Effect> videoEffects) {
        effects = new ArrayList<>(videoEffects);
        pipeline = null;
        preparePipeline();
    }

    /** The effects last set, as a renderer would apply them to each frame. */
    public List<Effect> getVideoEffects() { return Collections.unmodifiableList(effects); }

    /** Makes the programs anew when the effects, the video size or HDR change. */
    private void preparePipeline() {
        VideoSize size = getVideoSize();
        boolean hdr = hdr();
        String wanted = size.width + "x" + size.height + (hdr ? " HDR" : "");
        if (wanted.equals(pipeline)) return;
        releasePrograms();
        pipeline = wanted;
        if (size.width <= 0 || size.height <= 0) return;
        try {
            for (Effect effect : effects) {
                if (!(effect instanceof GlEffect) || ((GlEffect) effect).isNoOp(size.width, size.height)) continue;
                GlShaderProgram program = ((GlEffect) effect).toGlShaderProgram(context, hdr);
                programs.add(program);
                if (program instanceof BaseGlShaderProgram) {
                    ((BaseGlShaderProgram) program).configure(size.width, size.height);
                }
            }
        } catch (VideoFrameProcessingException error) {
            fail(new PlaybackException("Video effects failed", error,
                    PlaybackException.ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED));
        }
    }

    private boolean hdr() {
        for (Tracks.Group group : getCurrentTracks().getGroups()) {
            for (int i = 0; i < group.length; i++) {
                ColorInfo color = group.getTrackFormat(i).colorInfo;
                if (group.getType() == C.TRACK_TYPE_VIDEO && group.isTrackSelected(i) && color != null
                        && (color.colorTransfer == C.COLOR_TRANSFER_HLG
                                || color.colorTransfer == C.COLOR_TRANSFER_ST2084)) return true;
            }
        }
        return false;
    }

    private void releasePrograms() {
        for (GlShaderProgram program : programs) {
            try {
                program.release();
            } catch (VideoFrameProcessingException ignored) {
                // A program that fails to release holds nothing more that could be freed.
            }
        }
        programs.clear();
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        releasePrograms();
        listeners.clear();
        state = STATE_IDLE;
    }
}
