// Stand-in for Media3's PlaybackException (androidx.media3 is not served here).
package androidx.media3.common;

public final class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_UNSPECIFIED = 2000;
    public static final int ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003;
    public static final int ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED = 7000;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public String getErrorCodeName() {
        switch (errorCode) {
            case ERROR_CODE_IO_UNSPECIFIED: return "ERROR_CODE_IO_UNSPECIFIED";
            case ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED: return "ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED";
            case ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED: return "ERROR_CODE_VIDEO_FRAME_PROCESSING_FAILED";
            // Other codes give ERROR_CODE_ plus the number; Media3 names them invalid or custom
            // error code.
            default: return "ERROR_CODE_" + errorCode;
        }
    }
}
