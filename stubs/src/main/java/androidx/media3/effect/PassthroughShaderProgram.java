// Stand-in for Media3's PassthroughShaderProgram (androidx.media3 is not served here).
package androidx.media3.effect;

/** A program that hands each frame on unchanged. */
public final class PassthroughShaderProgram implements GlShaderProgram {
    @Override public void release() {}
}
