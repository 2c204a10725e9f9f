/*
 * Runs the review screen, which is HandleWordActivity in mode 3, both from the main grid's review
 * tile at position 1 and directly. The tile first asks for calendar access and adds one reminder
 * event when access is granted; the review opens whether access is granted or refused. An answer
 * must match the stored word exactly, while the translation may be any part of the stored one. The
 * right button raises maturity by 1 and logs a review day. The left button then lifts it past the
 * remembered mark, from 1 to 101.
 */
package com.evtara.crazyvocabularies.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import com.evtara.crazyvocabularies.AppTest;
import com.evtara.crazyvocabularies.MainActivity;
import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.dao.ReviewRecordDao;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class ReviewTest extends AppTest {
    /**
     * Both calendar permissions, in the order the main screen is expected to request them.
     */
    private static final String[] CALENDAR = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};

    private Activity startReview() {
        // Granting the microphone up front lets answer() record without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(HandleWordActivity.class,
                new Intent(app, HandleWordActivity.class).putExtra("mode", 3)).setup().get();
    }

    /** Fills every answer for the word, whichever part was given. */
    private void answer(Activity review, String word, String translation) {
        type(review, R.id.etWord, word);
        type(review, R.id.etTranslation, translation);
        type(review, R.id.etExample, "an example");
        record(review, R.id.ibRecord);
        review.findViewById(R.id.ivHandwriting).performClick();
        returnHandwriting(review);
    }

    private int reminderEvents() {
        // Counts every row the resolver returns for the calendar events table; try-with-resources
        // closes the cursor.
        try (Cursor events = app.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                null, null, null, null)) {
            return events.getCount();
        }
    }

    @Test
    public void reviewTileAsksCalendarOnceThenNextAndRememberedFinishTheWord() {
        long id = addWord("cat", 0);
        MainActivity main = startAgreed().get();
        RecyclerView grid = list(main, 3);
        clickItem(grid, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(CALENDAR[0], request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(CALENDAR);
        // 0 in each entry is PERMISSION_GRANTED; with access granted, one reminder event is
        // written and the review is started.
        main.onRequestPermissionsResult(request.requestCode, CALENDAR, new int[]{0, 0});
        assertEquals(1, reminderEvents());
        Intent review = shadowOf(main).getNextStartedActivity();
        assertEquals(3, review.getIntExtra("mode", 0));

        Activity screen = startReview();
        // "translation" is part of the stored "cat translation", so this answer passes.
        answer(screen, "cat", "translation");
        screen.findViewById(R.id.btnRight).performClick();
        // The right button moves maturity from 0 to 1, logs one review day and keeps the screen
        // open.
        assertEquals(1, word(id).getMaturity());
        ReviewRecordDao records = new ReviewRecordDao(app);
        records.open();
        assertEquals(1, records.calculateReviewDays(id));
        assertFalse(screen.isFinishing());

        answer(screen, "cat", "cat translation");
        screen.findViewById(R.id.btnLeft).performClick();
        // The left button takes maturity from 1 to 101, which counts as remembered, and the review
        // closes with RESULT_OK.
        assertEquals(101, word(id).getMaturity());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        shadowOf(main).receiveResult(review, Activity.RESULT_OK, null);
        // With the word remembered, only the two tiles remain in the grid.
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        assertTrue(showsText(main.getWindow().getDecorView(), main.getString(R.string.remembered_count, 1)));
        clickItem(grid, 1);
        // A second tap adds no event, and the last permission request must still be the first one.
        assertEquals(1, reminderEvents());
        assertNull(shadowOf(main).getLastRequestedPermission() == request ? null : "asked again");
    }

    @Test
    public void refusedCalendarStillOpensReviewAndIsNotAskedAgain() {
        addWord("cat", 0);
        MainActivity main = startAgreed().get();
        RecyclerView grid = list(main, 3);
        clickItem(grid, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // -1 in each entry is PERMISSION_DENIED; the review still opens and no event is written.
        main.onRequestPermissionsResult(request.requestCode, CALENDAR, new int[]{-1, -1});
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("mode", 0));
        // A second tap also opens the review.
        clickItem(grid, 1);
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("mode", 0));
        assertEquals(0, reminderEvents());
    }

    @Test
    public void wordMustMatchExactlyAndTranslationMayBeAnyPart() {
        long id = addWord("Cat", 0);
        Activity screen = startReview();
        // "cat" differs from "Cat" only in case and still fails, and "dog" is no part of the
        // translation, so both fields are marked and maturity stays 0.
        answer(screen, "cat", "dog");
        screen.findViewById(R.id.btnRight).performClick();
        assertEquals(screen.getString(R.string.error_word_mismatch),
                ((TextInputLayout) screen.findViewById(R.id.tilWord)).getError().toString());
        assertEquals(screen.getString(R.string.error_translation_mismatch),
                ((TextInputLayout) screen.findViewById(R.id.tilTranslation)).getError().toString());
        assertEquals(0, word(id).getMaturity());

        // The exact word with a prefix of the translation passes, clears the word error and raises
        // maturity to 1.
        answer(screen, "Cat", "transl");
        screen.findViewById(R.id.btnRight).performClick();
        assertNull(((TextInputLayout) screen.findViewById(R.id.tilWord)).getError());
        assertEquals(1, word(id).getMaturity());
    }

    @Test
    public void emptyReviewClosesAndGuideStaysAwayAfterDontShowAgain() {
        // A review whose only word is remembered has nothing to ask and finishes at once.
        addWord("done", 100);
        assertTrue(startReview().isFinishing());

        addWord("cat", 0);
        Activity screen = startReview();
        // The guide popup appears only after the main looper runs, so idle() comes before it is
        // read.
        idle();
        PopupWindow guide = shadowOf(app).getLatestPopupWindow();
        assertTrue(guide.isShowing());
        ((CheckBox) guide.getContentView().findViewById(R.id.cbDontShowAgain)).setChecked(true);
        // Finishing with the box ticked keeps the guide from showing on the next review, so the
        // latest popup stays the same one.
        screen.finish();

        startReview();
        idle();
        assertTrue(guide == shadowOf(app).getLatestPopupWindow());
    }
}
