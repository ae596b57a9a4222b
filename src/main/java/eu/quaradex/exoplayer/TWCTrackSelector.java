/*
 * Lists the audio and subtitle tracks of the prepared media, describes them as JSON, and forces a
 * chosen one through selection overrides on a DefaultTrackSelector. collectTracks flattens the
 * selector's mapped track info into two lists of {renderer, group, track} triples, and a triple's
 * list position is the public track index that select, selected and describe use. All of those
 * read the trackInfo that collectTracks stored, so it must run again after each new media is
 * prepared, or indices point at the previous media's groups. Turning subtitles on or off works
 * separately: it toggles a fixed renderer index and does not use the collected lists.
 */
package eu.quaradex.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector.SelectionOverride;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector.MappedTrackInfo;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's track selector, with the audio and subtitle tracks of the media that plays. A track
 * is named by its index in the list of its kind.
 */
public class TWCTrackSelector {

    /** DefaultRenderersFactory builds the video, the audio, then the text renderer. */
    private static final int TEXT_RENDERER = 2;

    private final DefaultTrackSelector trackSelector = new DefaultTrackSelector();
    /** Each track as {renderer, group, track}. */
    private final List<int[]> audioTracks = new ArrayList<>();
    private final List<int[]> subtitleTracks = new ArrayList<>();
    private MappedTrackInfo trackInfo;

    public TWCTrackSelector(Context context, DefaultBandwidthMeter bandwidthMeter) {
    }

    public DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }

    /**
     * Reads the tracks of the media just prepared; called once it is ready.
     */
    public void collectTracks() {
        // Clearing first keeps indices from the previous media out of the new lists.
        audioTracks.clear();
        subtitleTracks.clear();
        trackInfo = trackSelector.getCurrentMappedTrackInfo();
        // A selector that has not yet mapped any tracks returns null here, and both lists then
        // stay empty.
        for (int renderer = 0; trackInfo != null && renderer < trackInfo.getRendererCount(); renderer++) {
            int type = trackInfo.getRendererType(renderer);
            // Only audio and text renderers are listed; video and any other renderer type get null
            // and are skipped.
            List<int[]> tracks = type == C.TRACK_TYPE_AUDIO ? audioTracks : type == C.TRACK_TYPE_TEXT ? subtitleTracks : null;
            TrackGroupArray groups = trackInfo.getTrackGroups(renderer);
            for (int group = 0; tracks != null && group < groups.length; group++) {
                for (int track = 0; track < groups.get(group).length; track++) {
                    // Triples are appended in renderer, group, track order: for one renderer r
                    // whose two groups hold two tracks and one track, the indices run 0={r,0,0},
                    // 1={r,0,1}, 2={r,1,0}.
                    tracks.add(new int[] { renderer, group, track });
                }
            }
        }
    }

    public JSONArray getSubtitleTracks() {
        return describe(subtitleTracks);
    }

    /**
     * The chosen subtitle track; an empty object while none is chosen.
     */
    public JSONObject getSubtitleTrack() {
        return selected(subtitleTracks, false);
    }

    public void setSubtitleTrack(int index) {
        select(subtitleTracks, index);
    }

    public boolean getSubtitleActive() {
        return !trackSelector.getRendererDisabled(TEXT_RENDERER);
    }

    /**
     * Subtitles off disables the text renderer.
     */
    public void setSubtitleActive(boolean active) {
        trackSelector.setRendererDisabled(TEXT_RENDERER, !active);
    }

    public JSONArray getAudioTracks() {
        return describe(audioTracks);
    }

    /**
     * The chosen audio track; the first while none is chosen.
     */
    public JSONObject getAudioTrack() {
        return selected(audioTracks, true);
    }

    public void setAudioTrack(int index) {
        select(audioTracks, index);
    }

    private void select(List<int[]> tracks, int index) {
        // An out-of-range index is ignored, and so is any index while the list is still empty
        // before collectTracks.
        if (index >= 0 && index < tracks.size()) {
            int[] t = tracks.get(index);
            // The override pins one group and one track of that renderer, replacing any earlier
            // override for the same renderer and track groups.
            trackSelector.setSelectionOverride(t[0], trackInfo.getTrackGroups(t[0]), new SelectionOverride(t[1], t[2]));
        }
    }

    private JSONObject selected(List<int[]> tracks, boolean firstByDefault) {
        for (int i = 0; i < tracks.size(); i++) {
            int[] t = tracks.get(i);
            SelectionOverride override = trackSelector.getSelectionOverride(t[0], trackInfo.getTrackGroups(t[0]));
            // Only the override's first track is compared, which is enough because select always
            // sets a single-track override.
            if (override != null && override.groupIndex == t[1] && override.tracks[0] == t[2]) {
                return describe(i, t);
            }
        }
        return firstByDefault && !tracks.isEmpty() ? describe(0, tracks.get(0)) : new JSONObject();
    }

    private JSONArray describe(List<int[]> tracks) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < tracks.size(); i++) {
            result.put(describe(i, tracks.get(i)));
        }
        return result;
    }

    private JSONObject describe(int index, int[] t) {
        // The format is looked up through the stored trackInfo, so the triple must come from the
        // same collectTracks call.
        Format format = trackInfo.getTrackGroups(t[0]).get(t[1]).getFormat(t[2]);
        JSONObject track = new JSONObject();
        try {
            track.put("index", index);
            track.put("id", format.id);
            track.put("language", format.language);
            track.put("mimeType", format.sampleMimeType);
            // Bitrate is left out when the format does not know it.
            if (format.bitrate != Format.NO_VALUE) {
                track.put("bitrate", format.bitrate);
            }
        } catch (JSONException e) {
            // Putting these names and values is not expected to fail, so any failure is rethrown
            // unchecked rather than returned as a partial object.
            throw new IllegalStateException(e);
        }
        return track;
    }
}
