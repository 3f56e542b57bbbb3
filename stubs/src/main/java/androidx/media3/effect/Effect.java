// Stand-in for Media3's Effect (androidx.media3 is not served here).
package androidx.media3.effect;

/** A change to each video frame. */
public interface Effect {
}
