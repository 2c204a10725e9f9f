/*
 * Checks AddWordActivity's form. Saving with nothing filled marks each required field and keeps
 * the screen open. A complete form with a recording and a drawing finishes with RESULT_OK and
 * returns the entered Word in the "word" extra. A second test covers the record button acting as a
 * start and stop toggle.
 */
package com.evtara.crazyvocabularies.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.evtara.crazyvocabularies.AppTest;
import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.model.Word;
import com.evtara.crazyvocabularies.stubs.Media;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class AddWordActivityTest extends AppTest {
    @Test
    public void checksEveryFieldThenReturnsTheEnteredWord() {
        Activity form = Robolectric.buildActivity(AddWordActivity.class).setup().get();
        // Nothing is entered yet, so each of the three text fields must carry the required-field
        // error.
        form.findViewById(R.id.btnSave).performClick();
        for (int field : new int[]{R.id.tilWord, R.id.tilTranslation, R.id.tilExample}) {
            assertEquals(form.getString(R.string.error_field_required),
                    ((TextInputLayout) form.findViewById(field)).getError().toString());
        }
        assertFalse(form.isFinishing());

        // Granting the microphone first lets the record button capture without a permission
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        type(form, R.id.etWord, "cat");
        type(form, R.id.etTranslation, "kitten");
        type(form, R.id.etExample, "The cat sleeps.");
        record(form, R.id.btnRecord);
        // Play is disabled while playback runs and is enabled again once Media.DURATION_MS has
        // elapsed on the main looper.
        form.findViewById(R.id.btnPlay).performClick();
        idle();
        assertFalse(form.findViewById(R.id.btnPlay).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Media.DURATION_MS + 100));
        assertTrue(form.findViewById(R.id.btnPlay).isEnabled());
        form.findViewById(R.id.ivHandwriting).performClick();
        returnHandwriting(form);
        form.findViewById(R.id.btnSave).performClick();

        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Word word = (Word) shadowOf(form).getResultIntent().getSerializableExtra("word");
        assertEquals("cat", word.getWord());
        assertEquals("kitten", word.getTranslation());
        assertEquals("The cat sleeps.", word.getExample());
        // Audio and handwriting must both come back as bytes; the audio must be longer than 44
        // bytes, not merely non-empty.
        assertTrue(word.getAudioData().length > 44);
        assertTrue(word.getHandwritingData().length > 0);
    }

    @Test
    public void recordButtonStopsTheRunningRecordingEvenWhenNothingWasCaptured() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity form = Robolectric.buildActivity(AddWordActivity.class).setup().get();
        TextView status = form.findViewById(R.id.tvRecordStatus);
        // A start followed at once by a stop captures nothing, and the status reports that no
        // audio was recorded.
        form.findViewById(R.id.btnRecord).performClick();
        form.findViewById(R.id.btnRecord).performClick();
        assertEquals(form.getString(R.string.status_no_audio), status.getText().toString());

        form.findViewById(R.id.btnRecord).performClick();
        // One second of looper time between start and stop gives a capture that counts as recorded
        // and reveals the play button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        form.findViewById(R.id.btnRecord).performClick();
        assertEquals(form.getString(R.string.status_recorded), status.getText().toString());
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnPlay).getVisibility());
    }
}
