// Stand-in for Media3's MatrixTransformation (androidx.media3 is not served here). The renderer
// is not rebuilt, so its program hands frames on unchanged; the matrix stays readable.
package androidx.media3.effect;

import android.content.Context;
import android.graphics.Matrix;

/** A geometric effect: a matrix applied to each frame's normalized coordinates. */
public interface MatrixTransformation extends GlEffect {
    Matrix getMatrix(long presentationTimeUs);

    @Override default GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) {
        return new PassthroughShaderProgram();
    }
}
