// Stand-in for Media3's PlaybackParameters (androidx.media3 is not served here).
package androidx.media3.common;

public final class PlaybackParameters {
    public final float speed;

    public PlaybackParameters(float speed) {
        // Speed unchecked; Media3 asserts it positive.
        this.speed = speed;
    }
}
