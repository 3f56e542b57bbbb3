// Stand-in for Media3's MediaMetadata (androidx.media3 is not served here).
package androidx.media3.common;

/**
 * With no equals override, metadata with the same title and artist are unequal here, unlike in
 * Media3, which compares the fields.
 */
public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new Builder().build();

    public final CharSequence title;
    public final CharSequence artist;

    private MediaMetadata(Builder builder) {
        title = builder.title;
        artist = builder.artist;
    }

    public static final class Builder {
        private CharSequence title;
        private CharSequence artist;

        public Builder setTitle(CharSequence title) { this.title = title; return this; }
        public Builder setArtist(CharSequence artist) { this.artist = artist; return this; }
        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
