package com.google.android.exoplayer2.trackselection;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * Stand-in for ExoPlayer 2.x's DefaultTrackSelector: it keeps the parameters that are set on it (a
 * renderer disabled, a selection override) and reads them back.
 */
public class DefaultTrackSelector extends MappingTrackSelector {

    private final SparseBooleanArray rendererDisabled = new SparseBooleanArray();
    private final SparseArray<SelectionOverride> selectionOverrides = new SparseArray<>();

    public final void setRendererDisabled(int rendererIndex, boolean disabled) {
        rendererDisabled.put(rendererIndex, disabled);
    }

    public final boolean getRendererDisabled(int rendererIndex) {
        return rendererDisabled.get(rendererIndex);
    }

    public final void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
        selectionOverrides.put(rendererIndex, override);
    }

    /** The override of the renderer, where it still names one of these groups. */
    public final SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
        SelectionOverride override = selectionOverrides.get(rendererIndex);
        return override != null && override.groupIndex < groups.length ? override : null;
    }

    public static final class SelectionOverride {

        public final int groupIndex;
        public final int[] tracks;

        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }
}
