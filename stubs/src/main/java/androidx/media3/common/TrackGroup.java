// Stand-in for Media3's TrackGroup (androidx.media3 is not served here): tracks of one type that
// the player chooses among.
package androidx.media3.common;

import java.util.Arrays;

public final class TrackGroup {
    public final String id;
    public final int length;
    public final int type;
    private final Format[] formats;

    /**
     * The caller sets the type; Media3 derives it from the formats and requires at least one.
     */
    public TrackGroup(String id, int type, Format... formats) {
        this.id = id;
        this.type = type;
        this.formats = formats;
        length = formats.length;
    }

    public Format getFormat(int index) { return formats[index]; }

    /** Same id and formats, as Media3 compares groups: an override holds for an equal group. */
    @Override public boolean equals(Object other) {
        return other instanceof TrackGroup && id.equals(((TrackGroup) other).id)
                && Arrays.equals(formats, ((TrackGroup) other).formats);
    }

    @Override public int hashCode() { return 31 * id.hashCode() + Arrays.hashCode(formats); }
}
