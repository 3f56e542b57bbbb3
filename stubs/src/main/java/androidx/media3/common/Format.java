// Stand-in for Media3's Format (androidx.media3 is not served here): the fields this app reads.
package androidx.media3.common;

import java.util.Objects;

/** A track's format. Fields that a source does not state keep -1, or null for text. */
public final class Format {
    /**
     * These fields are public and writable here. In Media3 they are final and set through
     * Format.Builder.
     */
    public int width = -1;
    public int height = -1;
    public String language;
    public String label;
    public int channelCount = -1;
    public String sampleMimeType;
    public String codecs;
    public float frameRate = -1;
    public int bitrate = -1;
    public int sampleRate = -1;
    public ColorInfo colorInfo;
    public int selectionFlags;

    /** Equal when every field is, as Media3 compares formats. */
    @Override public boolean equals(Object other) {
        if (!(other instanceof Format)) return false;
        Format that = (Format) other;
        return width == that.width && height == that.height && channelCount == that.channelCount
                && Float.compare(frameRate, that.frameRate) == 0 && bitrate == that.bitrate
                && sampleRate == that.sampleRate && selectionFlags == that.selectionFlags
                && Objects.equals(language, that.language) && Objects.equals(label, that.label)
                && Objects.equals(sampleMimeType, that.sampleMimeType)
                && Objects.equals(codecs, that.codecs) && Objects.equals(colorInfo, that.colorInfo);
    }

    @Override public int hashCode() { return Objects.hash(sampleMimeType, language, label, width, height); }
}
