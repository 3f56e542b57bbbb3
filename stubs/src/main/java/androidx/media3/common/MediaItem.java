// Stand-in for Media3's MediaItem (androidx.media3 is not served here): what this app builds and
// what the stand-in player reads back.
package androidx.media3.common;

import android.net.Uri;

import java.util.Collections;
import java.util.List;

public final class MediaItem {
    public final String mediaId;
    public final MediaMetadata mediaMetadata;
    /** Null when the item has no URI. */
    public final LocalConfiguration localConfiguration;

    private MediaItem(Builder builder) {
        mediaId = builder.mediaId;
        mediaMetadata = builder.mediaMetadata;
        localConfiguration = builder.uri == null ? null
                : new LocalConfiguration(builder.uri, builder.subtitleConfigurations);
    }

    public Builder buildUpon() {
        Builder builder = new Builder().setMediaId(mediaId).setMediaMetadata(mediaMetadata);
        if (localConfiguration != null) {
            builder.uri = localConfiguration.uri;
            builder.subtitleConfigurations = localConfiguration.subtitleConfigurations;
        }
        return builder;
    }

    public static final class Builder {
        private String mediaId = "";
        private MediaMetadata mediaMetadata = MediaMetadata.EMPTY;
        private Uri uri;
        private List<SubtitleConfiguration> subtitleConfigurations = Collections.emptyList();

        public Builder setUri(String uri) { this.uri = uri == null ? null : Uri.parse(uri); return this; }
        /**
         * A null media ID is stored as given here. Media3's builder rejects null.
         */
        public Builder setMediaId(String mediaId) { this.mediaId = mediaId; return this; }
        public Builder setMediaMetadata(MediaMetadata metadata) { mediaMetadata = metadata; return this; }
        /**
         * The caller's list is kept as passed here. Media3 copies it into an immutable list.
         */
        public Builder setSubtitleConfigurations(List<SubtitleConfiguration> configurations) {
            subtitleConfigurations = configurations;
            return this;
        }
        public MediaItem build() { return new MediaItem(this); }
    }

    public static final class LocalConfiguration {
        public final Uri uri;
        public final List<SubtitleConfiguration> subtitleConfigurations;

        LocalConfiguration(Uri uri, List<SubtitleConfiguration> subtitleConfigurations) {
            this.uri = uri;
            this.subtitleConfigurations = subtitleConfigurations;
        }
    }

    public static final class SubtitleConfiguration {
        public final Uri uri;
        public final String mimeType;
        public final String label;
        public final int selectionFlags;

        private SubtitleConfiguration(Builder builder) {
            uri = builder.uri;
            mimeType = builder.mimeType;
            label = builder.label;
            selectionFlags = builder.selectionFlags;
        }

        public static final class Builder {
            private final Uri uri;
            private String mimeType;
            private String label;
            private int selectionFlags;

            public Builder(Uri uri) { this.uri = uri; }
            public Builder setMimeType(String mimeType) { this.mimeType = mimeType; return this; }
            public Builder setLabel(String label) { this.label = label; return this; }
            public Builder setSelectionFlags(int flags) { selectionFlags = flags; return this; }
            public SubtitleConfiguration build() { return new SubtitleConfiguration(this); }
        }
    }
}
