/*
 * Exercises WordDao and ReviewRecordDao against the app's database, with rows seeded through
 * AppTest's addWord, which takes a word and a maturity and returns the new id. The cases cover
 * paging by offset and limit, the maturity bound that splits unmatured from mature words, and
 * round trips of a word's fields. They also cover the false results from updating or deleting an
 * id with no row, counting distinct review days, and that closing one DAO leaves another usable.
 */
package com.evtara.crazyvocabularies.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.evtara.crazyvocabularies.AppTest;
import com.evtara.crazyvocabularies.model.Word;

import org.junit.Test;

import java.util.List;

public class DaoTest extends AppTest {
    @Test
    public void unmaturedWordsComeInPagesAndLimitMinusOneGivesAll() {
        // Maturities run from 0 to 4, so all five words fall below the bound of 100 used in most
        // calls.
        for (int i = 0; i < 5; i++) {
            addWord("w" + i, i);
        }
        WordDao dao = new WordDao(app);
        dao.open();
        List<Word> first = dao.getUnMatureWords(0, 2, 100);
        assertEquals("w0", first.get(0).getWord());
        assertEquals(2, first.size());
        // Offset 4 with limit 2 reaches past the end and returns a short page holding only w4.
        assertEquals("w4", dao.getUnMatureWords(4, 2, 100).get(0).getWord());
        assertEquals(1, dao.getUnMatureWords(4, 2, 100).size());
        // A limit of -1 returns every match, but the third argument still filters: with a bound of
        // 2, only maturities 0 and 1 (w0 and w1) pass.
        assertEquals(5, dao.getUnMatureWords(0, -1, 100).size());
        assertEquals(2, dao.getUnMatureWords(0, -1, 2).size());
    }

    @Test
    public void maturityBoundsSplitUnmaturedFromMatureAndCountNewWords() {
        addWord("new1", 0);
        addWord("new2", 0);
        addWord("almost", 99);
        addWord("mastered", 100);
        addWord("remembered", 101);
        WordDao dao = new WordDao(app);
        dao.open();
        // 0, 0 and 99 are below 100, while 100 and 101 count as mature, so an unmatured word is
        // one whose maturity is below the bound.
        assertEquals(3, dao.getUnMatureWords(0, -1, 100).size());
        List<Word> mature = dao.getMatureWords(0, 100);
        assertEquals("mastered", mature.get(0).getWord());
        assertEquals("remembered", mature.get(1).getWord());
        assertEquals(2, dao.getMatureWordsCount());
        // With 1 as the first argument, only one of the two mature words is left, as an offset
        // would give.
        assertEquals(1, dao.getMatureWords(1, 100).size());
        // New words are the ones still at maturity 0, here new1 and new2.
        assertEquals(2, dao.getNewWordsCount());
    }

    @Test
    public void wordKeepsAllItsPartsAndUpdateAndDeleteReportAMissingRow() {
        long id = addWord("cat", 3);
        WordDao dao = new WordDao(app);
        dao.open();
        // The fields checked below are what the test expects addWord to have stored for cat: a
        // translation and an example built from the word, and three bytes of audio.
        Word word = dao.getWordById(id);
        assertEquals("cat translation", word.getTranslation());
        assertEquals("cat example", word.getExample());
        assertEquals(3, word.getAudioData().length);
        assertEquals(3, word.getMaturity());

        word.setTranslation("kitten");
        assertTrue(dao.updateWord(word));
        assertEquals("kitten", dao.getWordById(id).getTranslation());
        // An id one past the inserted row names no row, so both update and delete report false.
        word.setId(id + 1);
        assertFalse(dao.updateWord(word));
        assertFalse(dao.deleteWord(id + 1));
        assertTrue(dao.deleteWord(id));
        assertNull(dao.getWordById(id));
    }

    @Test
    public void reviewDaysCountDistinctDays() {
        ReviewRecordDao dao = new ReviewRecordDao(app);
        dao.open();
        // insertReviewRecord takes only a word id. The two records for 7 made today count as one
        // day, and the record for 8 is not counted for 7.
        dao.insertReviewRecord(7);
        dao.insertReviewRecord(7);
        dao.insertReviewRecord(8);
        assertEquals(1, dao.calculateReviewDays(7));

        // A record dated 24 hours back has to be written to the table directly, since
        // insertReviewRecord accepts no time. The L suffix makes the millisecond product long
        // arithmetic.
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        ContentValues yesterday = new ContentValues();
        yesterday.put("word_id", 7);
        yesterday.put("review_time", System.currentTimeMillis() - 24 * 3600 * 1000L);
        db.insert(DatabaseHelper.TABLE_REVIEW_RECORDS, null, yesterday);
        assertEquals(2, dao.calculateReviewDays(7));
        // A word with no records gives 0 days.
        assertEquals(0, dao.calculateReviewDays(9));
    }

    @Test
    public void closingOneDaoLeavesAnotherOpen() {
        addWord("cat", 100);
        // Both DAOs are opened on the same app context. After loader is closed, counter must still
        // be open and still able to count the one mature word.
        WordDao loader = new WordDao(app);
        WordDao counter = new WordDao(app);
        loader.open();
        counter.open();
        loader.close();
        assertTrue(counter.isOpen());
        assertEquals(1, counter.getMatureWordsCount());
    }
}
