package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.util.MimeTypes;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2.x's MappingTrackSelector: it maps the media's tracks, one group each, to
 * the player's renderers by track type.
 */
public abstract class MappingTrackSelector {

    private MappedTrackInfo currentMappedTrackInfo;

    public final MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    /** Called by the stand-in player once it has read the media's tracks. */
    public final void onTracksRead(int[] rendererTypes, List<Format> formats) {
        TrackGroupArray[] trackGroups = new TrackGroupArray[rendererTypes.length];
        for (int renderer = 0; renderer < rendererTypes.length; renderer++) {
            List<TrackGroup> groups = new ArrayList<>();
            // A track goes to every renderer of its type here; ExoPlayer maps each group to one
            // renderer, chosen by the format support renderers report.
            for (Format format : formats) {
                if (MimeTypes.getTrackType(format.sampleMimeType) == rendererTypes[renderer]) {
                    groups.add(new TrackGroup(format));
                }
            }
            trackGroups[renderer] = new TrackGroupArray(groups.toArray(new TrackGroup[0]));
        }
        currentMappedTrackInfo = new MappedTrackInfo(rendererTypes, trackGroups);
    }

    public static final class MappedTrackInfo {

        private final int[] rendererTrackTypes;
        private final TrackGroupArray[] trackGroups;

        MappedTrackInfo(int[] rendererTrackTypes, TrackGroupArray[] trackGroups) {
            this.rendererTrackTypes = rendererTrackTypes;
            this.trackGroups = trackGroups;
        }

        public int getRendererCount() {
            return rendererTrackTypes.length;
        }

        public int getRendererType(int rendererIndex) {
            return rendererTrackTypes[rendererIndex];
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }
}
