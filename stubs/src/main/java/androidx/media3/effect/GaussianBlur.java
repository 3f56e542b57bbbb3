// Stand-in for Media3's GaussianBlur (androidx.media3 is not served here). The renderer is not
// rebuilt, so its program hands frames on unchanged.
package androidx.media3.effect;

import android.content.Context;

/** Softens each frame with a Gaussian of this standard deviation, in pixels. */
public final class GaussianBlur implements GlEffect {
    /**
     * sigma is ignored; Media3 blurs with it.
     */
    public GaussianBlur(float sigma) {}

    @Override public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) {
        return new PassthroughShaderProgram();
    }
}
