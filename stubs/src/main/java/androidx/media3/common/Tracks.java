// Stand-in for Media3's Tracks (androidx.media3 is not served here): the current item's track
// groups with what the player supports and selected.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = groups;
    }

    public List<Group> getGroups() { return groups; }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final boolean[] supported;
        private final boolean[] selected;

        /**
         * Media3 takes an adaptive flag and int support levels, not booleans, and checks the
         * arrays match the group's length.
         */
        public Group(TrackGroup mediaTrackGroup, boolean[] supported, boolean[] selected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.supported = supported;
            this.selected = selected;
            length = mediaTrackGroup.length;
        }

        public int getType() { return mediaTrackGroup.type; }
        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
        public Format getTrackFormat(int index) { return mediaTrackGroup.getFormat(index); }
        public boolean isTrackSupported(int index) { return supported[index]; }
        public boolean isTrackSelected(int index) { return selected[index]; }
    }
}
