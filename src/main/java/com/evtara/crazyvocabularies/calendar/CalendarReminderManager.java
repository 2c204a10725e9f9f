/*
 * Adds one repeating daily event with an alert reminder to the first calendar the provider lists,
 * unless an undeleted event with the same description is already there. checkAndCreateReminders
 * runs in a fixed order: check both permissions, look for an existing event by the localized
 * description string, pick a calendar, insert the event, then insert a reminder tied to the new
 * event's id. A null cursor, a missing calendar or a failed event insert ends the method quietly,
 * and nothing after that step is written.
 */
package com.evtara.crazyvocabularies.calendar;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import com.evtara.crazyvocabularies.R;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Puts a daily review event with a reminder alert into the device calendar, once.
 */
public class CalendarReminderManager {
    private static final String TAG = "CalendarReminderManager";
    /**
     * Hour of day on the 24-hour clock at which each occurrence starts, so 20 means 8 pm local
     * time.
     */
    private static final int REMINDER_HOUR = 20;

    private final Context context;

    public CalendarReminderManager(Context context) {
        this.context = context;
    }

    /**
     * True only when both permissions are granted: the event lookup needs read access and the two
     * inserts need write access.
     */
    public boolean hasCalendarPermissions() {
        return context.checkSelfPermission(Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    public void checkAndCreateReminders() {
        if (!hasCalendarPermissions()) {
            return;
        }
        ContentResolver resolver = context.getContentResolver();
        String description = context.getString(R.string.calendar_reminder_description);
        // The description text is the only key used to find the app's event, so changing that
        // string in resources stops the lookup from matching an event made earlier, and a new one
        // is added. DELETED = 0 skips rows the provider has marked deleted but not yet purged, so
        // an event the user deleted is created again.
        try (Cursor events = resolver.query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID},
                CalendarContract.Events.DESCRIPTION + " = ? AND " + CalendarContract.Events.DELETED + " = 0",
                new String[]{description}, null)) {
            // A null cursor is handled like a match, so nothing is inserted when the provider
            // cannot be queried.
            if (events == null || events.getCount() > 0) {
                return;
            }
        }

        long calendarId;
        // There is no selection or sort order, so the event goes into whichever calendar row the
        // provider returns first.
        try (Cursor calendars = resolver.query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID}, null, null, null)) {
            if (calendars == null || !calendars.moveToFirst()) {
                Log.w(TAG, "No calendar to put the reminders in");
                return;
            }
            calendarId = calendars.getLong(0);
        }

        // Today at 20:00:00.000 in the default time zone. If that time has already passed, the
        // first occurrence lies in the past and the daily rule repeats from there.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, REMINDER_HOUR);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        ContentValues event = new ContentValues();
        event.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        event.put(CalendarContract.Events.TITLE, context.getString(R.string.app_name));
        event.put(CalendarContract.Events.DESCRIPTION, description);
        event.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
        // Recurring events take a DURATION instead of DTEND; PT15M is a 15-minute duration in RFC
        // 5545 form.
        event.put(CalendarContract.Events.DURATION, "PT15M");
        event.put(CalendarContract.Events.RRULE, "FREQ=DAILY");
        // The provider expands the daily rule in this zone, so occurrences stay at 20:00 local
        // time.
        event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        event.put(CalendarContract.Events.HAS_ALARM, 1);
        Uri eventUri = resolver.insert(CalendarContract.Events.CONTENT_URI, event);
        // A null URI means the event was not stored, so no reminder is added for it.
        if (eventUri == null) {
            return;
        }

        ContentValues reminder = new ContentValues();
        // The reminder is linked by the numeric row id, which is the last path segment of the
        // returned event URI.
        reminder.put(CalendarContract.Reminders.EVENT_ID, ContentUris.parseId(eventUri));
        // Zero minutes, so the alert fires at the start time of each occurrence.
        reminder.put(CalendarContract.Reminders.MINUTES, 0);
        reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        resolver.insert(CalendarContract.Reminders.CONTENT_URI, reminder);
    }
}
