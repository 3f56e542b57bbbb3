// Stand-in for Media3's RgbMatrix (androidx.media3 is not served here). The renderer is not
// rebuilt, so its program hands frames on unchanged; the matrix stays readable.
package androidx.media3.effect;

import android.content.Context;

/** A colour effect: a 4x4 column-major matrix applied to each pixel's RGBA. */
public interface RgbMatrix extends GlEffect {
    float[] getMatrix(long presentationTimeUs, boolean useHdr);

    @Override default GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) {
        return new PassthroughShaderProgram();
    }
}
