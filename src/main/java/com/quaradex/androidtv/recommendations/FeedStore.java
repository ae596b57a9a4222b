package com.quaradex.androidtv.recommendations;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract.WatchNextPrograms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the last loaded feed in the app's own storage, and puts its programs into the Watch Next row.
 * Feed: {"expires": seconds since 1970, "programs": [{"id", "title", "description", "image", "link"}]}.
 */
public final class FeedStore {

    private static final String FEED_FILE = "feed.json";

    private FeedStore() {
    }

    public static void save(Context context, String content) throws IOException {
        try (FileOutputStream out = context.openFileOutput(FEED_FILE, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The programs of the last saved feed; none while no feed, or no JSON, is saved.
     */
    static JSONArray programs(Context context) {
        try {
            byte[] content = Files.readAllBytes(context.getFileStreamPath(FEED_FILE).toPath());
            JSONArray programs = new JSONObject(new String(content, StandardCharsets.UTF_8)).optJSONArray("programs");
            return programs != null ? programs : new JSONArray();
        } catch (IOException | JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * The intent that has RecommendationsService load the feed.
     */
    static Intent loadIntent(Context context, String feedUrl) {
        return new Intent(context, RecommendationsService.class).putExtra("feed", feedUrl);
    }

    public static void updateRecommendations(Context context, String feedUrl) {
        context.startForegroundService(loadIntent(context, feedUrl));
    }

    /**
     * Puts the saved feed's program with this id into the Watch Next row; an id that the feed lacks
     * adds nothing.
     */
    public static void addWatchNext(Context context, String contentId) {
        JSONArray programs = programs(context);
        for (int i = 0; i < programs.length(); i++) {
            JSONObject program = programs.optJSONObject(i);
            if (program != null && contentId.equals(program.optString("id"))) {
                removeWatchNext(context, contentId);
                ContentValues values = PreviewChannelHelper.programValues(context, program);
                values.put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, WatchNextPrograms.WATCH_NEXT_TYPE_NEXT);
                values.put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, System.currentTimeMillis());
                context.getContentResolver().insert(WatchNextPrograms.CONTENT_URI, values);
                return;
            }
        }
    }

    public static void removeWatchNext(Context context, String contentId) {
        context.getContentResolver().delete(WatchNextPrograms.CONTENT_URI,
                WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID + " = ?", new String[] { contentId });
    }

    /**
     * The TV provider lets an app see and delete only its own rows.
     */
    public static void removeAllWatchNext(Context context) {
        context.getContentResolver().delete(WatchNextPrograms.CONTENT_URI, null, null);
    }
}
