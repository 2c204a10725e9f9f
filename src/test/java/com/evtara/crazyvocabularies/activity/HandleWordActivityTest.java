/*
 * Exercises HandleWordActivity as reached from MainActivity's grid, where the "mode" extra picks
 * its role: 1 adds a word and 2 edits the tapped card. Position 0 of the grid is the add tile and
 * position 2 is the first word card. Each test launches the form with the intent the main screen
 * started, then fills it through shared helpers and presses its buttons. It reads the stored row
 * back with word(id) to see what was saved, updated or deleted. The main screen is then handed the
 * result to check that the grid reloads.
 */
package com.evtara.crazyvocabularies.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtara.crazyvocabularies.AppTest;
import com.evtara.crazyvocabularies.MainActivity;
import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.model.Word;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class HandleWordActivityTest extends AppTest {
    @Test
    public void addTileAsksOverlayOnceThenSavedWordShowsInGrid() {
        MainActivity main = startAgreed().get();
        RecyclerView grid = main.findViewById(R.id.recyclerView);
        // The first tap on the add tile shows an overlay guide dialog; dismissing it with the
        // negative button still goes on to start the add form.
        clickItem(grid, 0);
        AlertDialog guide = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(guide.isShowing());
        guide.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The dialog's dismiss is posted to the main looper, so idle() runs it before the started
        // activity is read.
        idle();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(1, add.getIntExtra("mode", 0));

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Activity form = Robolectric.buildActivity(HandleWordActivity.class, add).setup().get();
        // Surrounding spaces are trimmed before saving, so " cat " is stored as "cat".
        type(form, R.id.etWord, " cat ");
        type(form, R.id.etTranslation, "a small animal");
        type(form, R.id.etExample, "The cat sleeps.");
        record(form, R.id.ibRecord);
        assertEquals(form.getString(R.string.status_recorded),
                ((TextView) form.findViewById(R.id.tvRecordStatus)).getText().toString());
        form.findViewById(R.id.ivHandwriting).performClick();
        returnHandwriting(form);
        // In add mode the centre button saves the word and closes the form.
        form.findViewById(R.id.btnCenter).performClick();
        assertTrue(form.isFinishing());

        // The first insert into the fresh database gets id 1, and a new word starts at maturity 0.
        Word saved = word(1);
        assertEquals("cat", saved.getWord());
        assertEquals("a small animal", saved.getTranslation());
        assertEquals("The cat sleeps.", saved.getExample());
        assertTrue(saved.getAudioData().length > 44);
        assertTrue(saved.getHandwritingData().length > 0);
        assertEquals(0, saved.getMaturity());

        // RESULT_OK makes the main screen reload its words asynchronously, so the count is polled
        // until it reaches 2 tiles + 1 card = 3.
        shadowOf(main).receiveResult(add, Activity.RESULT_OK, null);
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        assertTrue(showsText(grid, "cat"));

        clickItem(grid, 0);
        // A second tap shows no new guide dialog and opens the add form directly.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog() != guide);
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra("mode", 0));
    }

    @Test
    public void addIsRefusedAtTwentyNewWords() {
        for (int i = 0; i < 20; i++) {
            addWord("w" + i, 0);
        }
        // Marking the overlay request as already made skips the guide dialog, so the tap reaches
        // the limit check.
        app.getSharedPreferences("app_settings", 0).edit()
                .putBoolean("overlay_permission_requested", true).apply();
        MainActivity main = startAgreed().get();
        // 20 words at maturity 0 fill the grid to 22 items, so another add is refused with a toast
        // and no activity is started.
        clickItem(list(main, 22), 0);
        assertEquals(main.getString(R.string.error_too_many_new_words, 20), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void saveWithEmptyFormShowsEveryErrorAndStoresNothing() {
        Activity form = Robolectric.buildActivity(HandleWordActivity.class,
                new Intent(app, HandleWordActivity.class).putExtra("mode", 1)).setup().get();
        form.findViewById(R.id.btnCenter).performClick();
        assertEquals(form.getString(R.string.error_word_required),
                ((TextInputLayout) form.findViewById(R.id.tilWord)).getError().toString());
        assertEquals(form.getString(R.string.error_translation_required),
                ((TextInputLayout) form.findViewById(R.id.tilTranslation)).getError().toString());
        assertEquals(form.getString(R.string.error_example_required),
                ((TextInputLayout) form.findViewById(R.id.tilExample)).getError().toString());
        assertEquals(form.getString(R.string.error_handwriting_required), ShadowToast.getTextOfLatestToast());
        // Two toasts are shown in all, the last one for the missing drawing, while the three text
        // errors appear on their fields.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(form.isFinishing());
        assertNull(word(1));
    }

    @Test
    public void wordCardOpensFilledFormThatSavesAndDeletes() {
        // The returned row id is used to read the word back after it is edited and deleted.
        long id = addWord("cat", 2);
        MainActivity main = startAgreed().get();
        RecyclerView grid = list(main, 3);
        // Position 2 is the first card after the two tiles, and tapping it opens the form in edit
        // mode 2.
        clickItem(grid, 2);
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(2, edit.getIntExtra("mode", 0));

        Activity form = Robolectric.buildActivity(HandleWordActivity.class, edit).setup().get();
        TextView etWord = form.findViewById(R.id.etWord);
        assertEquals("cat", etWord.getText().toString());
        // The word itself is locked in edit mode; only its other fields can change.
        assertFalse(etWord.isEnabled());
        assertEquals("cat translation", ((TextView) form.findViewById(R.id.etTranslation)).getText().toString());
        type(form, R.id.etTranslation, "kitten");
        form.findViewById(R.id.ivHandwriting).performClick();
        returnHandwriting(form);
        // In edit mode the right button saves: the translation changes and maturity stays at 2.
        form.findViewById(R.id.btnRight).performClick();
        assertTrue(form.isFinishing());
        assertEquals("kitten", word(id).getTranslation());
        assertEquals(2, word(id).getMaturity());

        // A second form is built from the same edit intent because the first one has already
        // finished.
        form = Robolectric.buildActivity(HandleWordActivity.class, edit).setup().get();
        form.findViewById(R.id.btnLeft).performClick();
        androidx.appcompat.app.AlertDialog confirm =
                (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Deleting asks for confirmation first; the AppCompat dialog's button dismisses through
        // the main looper, so idle() runs before the checks.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
        assertNull(word(id));
    }

    @Test
    public void recordingAsksMicrophoneWithExplanationThenPlaysBack() {
        Activity form = Robolectric.buildActivity(HandleWordActivity.class,
                new Intent(app, HandleWordActivity.class).putExtra("mode", 1)).setup().get();
        // No microphone permission is granted yet, so recording first shows an explanation dialog
        // and requests RECORD_AUDIO.
        form.findViewById(R.id.ibRecord).performClick();
        Dialog explanation = ShadowDialog.getLatestDialog();
        assertEquals(form.getString(R.string.record_audio_permission_explanation_content),
                ((TextView) explanation.findViewById(R.id.tv_content)).getText().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The result is forwarded by hand, with 0 being PERMISSION_GRANTED; recording should start
        // and the explanation should close.
        form.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        assertFalse(explanation.isShowing());
        assertEquals(form.getString(R.string.status_recording),
                ((TextView) form.findViewById(R.id.tvRecordStatus)).getText().toString());
        // Three seconds of looper time with no stop tap still end in the recorded state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(form.getString(R.string.status_recorded),
                ((TextView) form.findViewById(R.id.tvRecordStatus)).getText().toString());

        int[] players = {0};
        // Counting the MediaPlayer instances created shows that playback of the recording began,
        // and no error toast appeared.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        form.findViewById(R.id.ibPlay).performClick();
        assertEquals(1, players[0]);
        assertEquals(0, ShadowToast.shownToastCount());

        // A stop at once captures nothing and fails, yet ends the recording and keeps the last one.
        form.findViewById(R.id.ibRecord).performClick();
        form.findViewById(R.id.ibRecord).performClick();
        assertEquals(form.getString(R.string.status_recorded),
                ((TextView) form.findViewById(R.id.tvRecordStatus)).getText().toString());
        // Another tap after the failed stop starts a fresh recording, so the record button does
        // not stay stuck.
        form.findViewById(R.id.ibRecord).performClick();
        assertEquals(form.getString(R.string.status_recording),
                ((TextView) form.findViewById(R.id.tvRecordStatus)).getText().toString());
    }
}
