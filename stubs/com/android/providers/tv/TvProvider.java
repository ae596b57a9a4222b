package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the system's TV provider (authority android.media.tv), which is part of the device:
 * channels, preview programs and watch-next programs, kept in an in-memory database. Runs and tests
 * register it; the app does not.
 */
public class TvProvider extends ContentProvider {

    private static final String COLUMNS = "type, display_name, app_link_intent_uri, browsable, channel_id, "
            + "title, short_description, poster_art_uri, intent_uri, internal_provider_id, watch_next_type, "
            + "last_engagement_time_utc_millis";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[] { "channel", "preview_program", "watch_next_program" }) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + COLUMNS + ")");
        }
        return true;
    }

    /** The table that a TvContract URI names: its first path segment. */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public void shutdown() {
        db.close();
    }
}
