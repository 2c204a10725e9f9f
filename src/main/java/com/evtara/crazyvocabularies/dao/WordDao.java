/*
 * Stores Word objects in the words table and reads them back. Writes go through toValues, which
 * maps every field except id, so an update overwrites every column of the row with the given id.
 * Reads go through query, which builds one Word per result row from the full set of columns. Call
 * open before any other method; close shuts only this DAO's own helper. The mature and unmature
 * queries split words at HandleWordActivity.MATURITY_MASTERED.
 */
package com.evtara.crazyvocabularies.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evtara.crazyvocabularies.activity.HandleWordActivity;
import com.evtara.crazyvocabularies.model.Word;

import java.util.ArrayList;
import java.util.List;

public class WordDao {
    private final DatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public WordDao(Context context) {
        dbHelper = new DatabaseHelper(context);
    }

    public void open() {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * False before open and after the connection has been closed.
     */
    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    /** Returns the new word's id, or -1 when it could not be stored. */
    public long insertWord(Word word) {
        // id is not among the values, so SQLite's AUTOINCREMENT assigns it and any id already set
        // on the word is ignored.
        return database.insert(DatabaseHelper.TABLE_WORDS, null, toValues(word));
    }

    public boolean updateWord(Word word) {
        // True when a row with the word's id changed. A Word that was never stored has id 0, which
        // matches no row because AUTOINCREMENT ids start at 1.
        return database.update(DatabaseHelper.TABLE_WORDS, toValues(word), "id = ?",
                new String[]{String.valueOf(word.getId())}) > 0;
    }

    public boolean deleteWord(long id) {
        return database.delete(DatabaseHelper.TABLE_WORDS, "id = ?",
                new String[]{String.valueOf(id)}) > 0;
    }

    public Word getWordById(long id) {
        List<Word> words = query("SELECT * FROM words WHERE id = ?", String.valueOf(id));
        return words.isEmpty() ? null : words.get(0);
    }

    /** Words whose maturity is below the given one, a page at a time; limit -1 means all. */
    public List<Word> getUnMatureWords(int offset, int limit, int maturity) {
        // SQLite treats a negative LIMIT as no upper bound, so limit -1 with offset 0 returns
        // every matching row. ORDER BY id keeps pages stable from one call to the next. Example:
        // offset 20, limit 10 and maturity 100 give the 21st to 30th qualifying words by id.
        return query("SELECT * FROM words WHERE maturity < ? ORDER BY id LIMIT ? OFFSET ?",
                String.valueOf(maturity), String.valueOf(limit), String.valueOf(offset));
    }

    /** Mastered words (maturity 100) and remembered ones (101), a page at a time. */
    public List<Word> getMatureWords(int offset, int limit) {
        // Any maturity at or above MATURITY_MASTERED counts as mature, so a value above 101 would
        // also be returned here.
        return query("SELECT * FROM words WHERE maturity >= ? ORDER BY id LIMIT ? OFFSET ?",
                String.valueOf(HandleWordActivity.MATURITY_MASTERED), String.valueOf(limit),
                String.valueOf(offset));
    }

    public int getMatureWordsCount() {
        // Uses the same condition as getMatureWords, so it equals the size of getMatureWords(0,
        // -1).
        return (int) DatabaseUtils.queryNumEntries(database, DatabaseHelper.TABLE_WORDS,
                "maturity >= ?", new String[]{String.valueOf(HandleWordActivity.MATURITY_MASTERED)});
    }

    /** Words still new: not reviewed on any day yet, at maturity 0. */
    public int getNewWordsCount() {
        return (int) DatabaseUtils.queryNumEntries(database, DatabaseHelper.TABLE_WORDS,
                "maturity = ?", new String[]{"0"});
    }

    /**
     * Runs the SQL with every argument bound as a string and maps each row to a Word.
     * Try-with-resources closes the cursor even when a column lookup throws. Columns are found by
     * name, so the query must return all seven columns, as SELECT * does; a missing column throws
     * IllegalArgumentException.
     */
    private List<Word> query(String sql, String... args) {
        List<Word> words = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                Word word = new Word();
                word.setId(cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                word.setWord(cursor.getString(cursor.getColumnIndexOrThrow("word")));
                word.setTranslation(cursor.getString(cursor.getColumnIndexOrThrow("translation")));
                word.setExample(cursor.getString(cursor.getColumnIndexOrThrow("example")));
                word.setAudioData(cursor.getBlob(cursor.getColumnIndexOrThrow("audio_data")));
                word.setHandwritingData(cursor.getBlob(cursor.getColumnIndexOrThrow("handwriting_data")));
                word.setMaturity(cursor.getInt(cursor.getColumnIndexOrThrow("maturity")));
                words.add(word);
            }
        }
        return words;
    }

    private ContentValues toValues(Word word) {
        // id is left out, so insert lets SQLite choose it and update never changes it. Null text
        // or blob fields are stored as NULL.
        ContentValues values = new ContentValues();
        values.put("word", word.getWord());
        values.put("translation", word.getTranslation());
        values.put("example", word.getExample());
        values.put("audio_data", word.getAudioData());
        values.put("handwriting_data", word.getHandwritingData());
        values.put("maturity", word.getMaturity());
        return values;
    }
}
