// Stand-in for Media3's TrackSelectionOverride (androidx.media3 is not served here).
package androidx.media3.common;

public final class TrackSelectionOverride {
    public final TrackGroup mediaTrackGroup;
    /**
     * Media3 holds trackIndices, a list, instead.
     */
    public final int trackIndex;

    public TrackSelectionOverride(TrackGroup mediaTrackGroup, int trackIndex) {
        this.mediaTrackGroup = mediaTrackGroup;
        this.trackIndex = trackIndex;
    }

    public int getType() { return mediaTrackGroup.type; }
}
