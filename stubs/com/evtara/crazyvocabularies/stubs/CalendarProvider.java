/*
 * Serves calendars, events and reminders from an in-memory table named by the URI's first path
 * segment. Unlike Android's calendar provider, it checks no calendar permission, ignores any row
 * id in the path and returns null from getType instead of a MIME type.
 */
package com.evtara.crazyvocabularies.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;

import org.robolectric.Robolectric;

/**
 * Stand-in for the device's calendar provider, which Robolectric lacks: it serves
 * CalendarContract's calendars, events and reminders from an in-memory database holding one local
 * calendar, keeps what is inserted and answers queries on it.
 */
public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase database;

    /** Registers a fresh provider on CalendarContract's authority. */
    public static CalendarProvider install() {
        return Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT)");
        database.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                + " description TEXT, dtstart INTEGER, duration TEXT, rrule TEXT, eventTimezone TEXT,"
                + " hasAlarm INTEGER, deleted INTEGER NOT NULL DEFAULT 0)");
        database.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER,"
                + " minutes INTEGER, method INTEGER)");
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Local");
        database.insert("calendars", null, calendar);
        return true;
    }

    private static String table(Uri uri) {
        return uri.getPathSegments().get(0);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return database.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = database.insert(table(uri), null, values);
        return id == -1 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return database.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return database.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
