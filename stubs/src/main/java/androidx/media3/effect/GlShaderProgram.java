// Stand-in for Media3's GlShaderProgram (androidx.media3 is not served here).
package androidx.media3.effect;

import androidx.media3.common.VideoFrameProcessingException;

/** A program that a video pipeline runs on each frame, and releases when it is done. */
public interface GlShaderProgram {
    void release() throws VideoFrameProcessingException;
}
