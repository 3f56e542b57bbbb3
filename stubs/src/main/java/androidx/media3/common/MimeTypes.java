// Stand-in for Media3's MimeTypes (androidx.media3 is not served here): the types this app uses.
package androidx.media3.common;

/**
 * Only three of Media3's constants.
 */
public final class MimeTypes {
    public static final String TEXT_VTT = "text/vtt";
    public static final String TEXT_SSA = "text/x-ssa";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";

    private MimeTypes() {}
}
