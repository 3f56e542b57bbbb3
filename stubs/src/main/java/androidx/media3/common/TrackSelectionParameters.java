// Stand-in for Media3's TrackSelectionParameters (androidx.media3 is not served here): disabled
// track types and one override per type.
package androidx.media3.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public final Set<Integer> disabledTrackTypes;
    /** Keyed by track type. */
    public final Map<Integer, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Builder builder) {
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(builder.disabled));
        overrides = Collections.unmodifiableMap(new HashMap<>(builder.overrides));
    }

    public Builder buildUpon() {
        Builder builder = new Builder();
        builder.disabled.addAll(disabledTrackTypes);
        builder.overrides.putAll(overrides);
        return builder;
    }

    public static final class Builder {
        private final Set<Integer> disabled = new HashSet<>();
        private final Map<Integer, TrackSelectionOverride> overrides = new HashMap<>();

        public Builder clearOverridesOfType(int trackType) {
            overrides.remove(trackType);
            return this;
        }

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) this.disabled.add(trackType); else this.disabled.remove(trackType);
            return this;
        }

        public Builder setOverrideForType(TrackSelectionOverride override) {
            // Keyed by type here; Media3 keys overrides by TrackGroup, after clearing others of
            // that type, so its map gives nothing by type.
            overrides.put(override.getType(), override);
            return this;
        }

        public TrackSelectionParameters build() { return new TrackSelectionParameters(this); }
    }
}
