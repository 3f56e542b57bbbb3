// Stand-in for Media3's BaseGlShaderProgram (androidx.media3 is not served here). A pipeline
// calls configure with the input size before the first frame, then drawFrame with each frame's
// texture into the bound output framebuffer; this stand-in's player draws no frames.
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.Size;

public abstract class BaseGlShaderProgram implements GlShaderProgram {
    /**
     * Both arguments are ignored; Media3 uses them to set up the output texture pool.
     */
    protected BaseGlShaderProgram(boolean useHighPrecisionColorComponents, int texturePoolCapacity) {}

    /** Returns the output size for frames of this input size. */
    public abstract Size configure(int inputWidth, int inputHeight) throws VideoFrameProcessingException;

    public abstract void drawFrame(int inputTexId, long presentationTimeUs)
            throws VideoFrameProcessingException;

    @Override public void release() throws VideoFrameProcessingException {}
}
