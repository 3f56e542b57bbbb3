// Stand-in for Media3's GlEffect (androidx.media3 is not served here).
package androidx.media3.effect;

import android.content.Context;

import androidx.media3.common.VideoFrameProcessingException;

/** An effect that a video pipeline runs as a shader program. */
public interface GlEffect extends Effect {
    GlShaderProgram toGlShaderProgram(Context context, boolean useHdr)
            throws VideoFrameProcessingException;

    /** Whether the effect leaves frames of this size unchanged, so no program is needed. */
    default boolean isNoOp(int inputWidth, int inputHeight) {
        return false;
    }
}
