// Stand-in for Media3's VideoFrameProcessingException (androidx.media3 is not served here).
package androidx.media3.common;

public final class VideoFrameProcessingException extends Exception {
    public VideoFrameProcessingException(String message) {
        super(message);
    }
}
