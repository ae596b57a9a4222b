package com.quaradex.androidtv.recommendations;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvContract.Channels;
import android.media.tv.TvContract.PreviewPrograms;
import android.net.Uri;

import eu.evnotra.androidtv.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's preview channel on the TV home screen, with the programs of the saved feed.
 */
public final class PreviewChannelHelper {

    private PreviewChannelHelper() {
    }

    /**
     * Makes the channel unless it exists, and has the feed loaded at time.
     */
    public static void createPreviewChannel(Context context, String feedUrl, long time) {
        channelId(context);
        schedule(context, feedUrl, time);
    }

    /**
     * Replaces the channel's programs with those of the saved feed, and has the feed loaded again at
     * expiration.
     */
    public static void update(Context context, String feedUrl, long expiration) {
        String channelId = String.valueOf(channelId(context));
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(PreviewPrograms.CONTENT_URI, PreviewPrograms.COLUMN_CHANNEL_ID + " = ?", new String[] { channelId });
        JSONArray programs = FeedStore.programs(context);
        for (int i = 0; i < programs.length(); i++) {
            ContentValues values = programValues(context, programs.optJSONObject(i));
            values.put(PreviewPrograms.COLUMN_CHANNEL_ID, channelId);
            resolver.insert(PreviewPrograms.CONTENT_URI, values);
        }
        schedule(context, feedUrl, expiration);
    }

    /**
     * A feed program as the TV provider keeps it; it opens the app with its link as the intent's data.
     */
    static ContentValues programValues(Context context, JSONObject program) {
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .setData(Uri.parse(program.optString("link")));
        ContentValues values = new ContentValues();
        values.put(PreviewPrograms.COLUMN_TYPE, PreviewPrograms.TYPE_MOVIE);
        values.put(PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, program.optString("id"));
        values.put(PreviewPrograms.COLUMN_TITLE, program.optString("title"));
        values.put(PreviewPrograms.COLUMN_SHORT_DESCRIPTION, program.optString("description"));
        values.put(PreviewPrograms.COLUMN_POSTER_ART_URI, program.optString("image"));
        values.put(PreviewPrograms.COLUMN_INTENT_URI, open.toUri(Intent.URI_INTENT_SCHEME));
        return values;
    }

    /**
     * The id of the app's preview channel, which is made, and asked to be browsable, the first time.
     */
    private static long channelId(Context context) {
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(Channels.CONTENT_URI, new String[] { Channels._ID },
                Channels.COLUMN_TYPE + " = ?", new String[] { Channels.TYPE_PREVIEW }, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        ContentValues values = new ContentValues();
        values.put(Channels.COLUMN_TYPE, Channels.TYPE_PREVIEW);
        values.put(Channels.COLUMN_DISPLAY_NAME, context.getString(R.string.app_name));
        values.put(Channels.COLUMN_APP_LINK_INTENT_URI, context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName()).toUri(Intent.URI_INTENT_SCHEME));
        long channelId = ContentUris.parseId(resolver.insert(Channels.CONTENT_URI, values));
        TvContract.requestChannelBrowsable(context, channelId);
        return channelId;
    }

    /**
     * An alarm at time starts RecommendationsService with the feed; it replaces the one set before.
     */
    private static void schedule(Context context, String feedUrl, long time) {
        PendingIntent load = PendingIntent.getForegroundService(context, 0, FeedStore.loadIntent(context, feedUrl),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, time, load);
    }
}
