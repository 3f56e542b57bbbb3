// Stand-in for Media3's SessionResult (androidx.media3 is not served here).
package androidx.media3.session;

/**
 * Carries only a result code; Media3's SessionResult also holds extras and a completion time.
 */
public final class SessionResult {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR_BAD_VALUE = -3;
    public static final int RESULT_ERROR_PERMISSION_DENIED = -4;
    public static final int RESULT_ERROR_NOT_SUPPORTED = -6;

    public final int resultCode;

    public SessionResult(int resultCode) {
        this.resultCode = resultCode;
    }
}
