// Stand-in for Media3's Format (androidx.media3 is not served here): the fields this app reads.
package androidx.media3.common;

/** A track's format. Fields that a source does not state keep -1, or null for text. */
public final class Format {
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
}
