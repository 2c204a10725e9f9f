/*
 * Creates the SQLite schema on first open. The words table holds the text fields, two optional
 * binary blobs and a maturity counter that defaults to 0. The review records table holds one row
 * per review, with a word id and a millisecond timestamp.
 */
package com.evtara.crazyvocabularies.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The words database. Each DAO holds its own helper, so closing one DAO leaves another's
 * connection open.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "crazy_vocabularies.db";
    /**
     * onUpgrade is empty, so raising this number by itself changes no tables.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_WORDS = "words";
    public static final String TABLE_REVIEW_RECORDS = "review_records";

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_WORDS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "word TEXT NOT NULL, "
                + "translation TEXT, "
                + "example TEXT, "
                + "audio_data BLOB, "
                + "handwriting_data BLOB, "
                + "maturity INTEGER NOT NULL DEFAULT 0)");
        // word_id is not declared as a foreign key, so review rows stay when their word is
        // deleted. review_time holds milliseconds since the epoch, which is what ReviewRecordDao
        // writes.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_REVIEW_RECORDS + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "word_id INTEGER NOT NULL, "
                + "review_time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
