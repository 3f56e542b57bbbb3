// Stand-in for Media3's TrackGroup (androidx.media3 is not served here): tracks of one type that
// the player chooses among.
package androidx.media3.common;

public final class TrackGroup {
    public final int length;
    public final int type;
    private final Format[] formats;

    public TrackGroup(int type, Format... formats) {
        this.type = type;
        this.formats = formats;
        length = formats.length;
    }

    public Format getFormat(int index) { return formats[index]; }
}
