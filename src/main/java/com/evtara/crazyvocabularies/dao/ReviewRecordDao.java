/*
 * Writes one timestamped row per review of a word and counts on how many calendar days a word was
 * reviewed. Call open first, because both methods use the connection it sets.
 */
package com.evtara.crazyvocabularies.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class ReviewRecordDao {
    private final DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public ReviewRecordDao(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /** Records a review of the word now. */
    public void insertReviewRecord(long wordId) {
        ContentValues values = new ContentValues();
        values.put("word_id", wordId);
        values.put("review_time", System.currentTimeMillis());
        database.insert(DatabaseHelper.TABLE_REVIEW_RECORDS, null, values);
    }

    /** The number of distinct local days on which the word was reviewed. */
    public int calculateReviewDays(long wordId) {
        // review_time is in milliseconds, so dividing by 1000 gives the seconds that 'unixepoch'
        // expects. 'localtime' then shifts the value into the device zone before date() drops the
        // time of day. Example: reviews at 23:50 and 00:10 local time count as 2 days, while three
        // reviews on one afternoon count as 1.
        return (int) DatabaseUtils.longForQuery(database,
                "SELECT COUNT(DISTINCT date(review_time / 1000, 'unixepoch', 'localtime')) "
                        + "FROM review_records WHERE word_id = ?",
                new String[]{String.valueOf(wordId)});
    }
}
