/*
 * Drives MainActivity through the privacy-policy dialog, the paged word grid and the word cards,
 * using words each test seeds beforehand. The grid is expected to open with two fixed tiles ahead
 * of the word cards, so a grid of N items holds N minus 2 words. A word with maturity 100 is left
 * out of the grid and counted as remembered instead. Tests build the activity directly to see the
 * policy dialog, or through startAgreed, after which no policy dialog is expected.
 */
package com.evtara.crazyvocabularies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evtara.crazyvocabularies.adapter.WordAdapter;
import com.evtara.crazyvocabularies.model.Word;
import com.evtara.crazyvocabularies.stubs.Media;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class MainActivityTest extends AppTest {
    @Test
    public void firstStartShowsPolicyAndAgreeOpensHomeGrid() {
        // Maturity 0 keeps apple in the grid, while pear at 100 counts as remembered: two tiles
        // plus one card make three items, and the remembered count is 1.
        addWord("apple", 0);
        addWord("pear", 100);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.webView);
        assertEquals("file:///android_asset/privacy_crazyvocabularies.html",
                shadowOf(webView).getLastLoadedUrl());

        // Agreeing must close the dialog and also store the agreement, since a fresh
        // PrivacyPolicyManager then reads the policy as no longer needed.
        dialog.findViewById(R.id.btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(new PrivacyPolicyManager(app).needsToShowPrivacyPolicy());
        RecyclerView grid = list(activity, 3);
        assertTrue(showsText(grid, "apple"));
        assertTrue(showsText(activity.getWindow().getDecorView(),
                activity.getString(R.string.remembered_count, 1)));
    }

    @Test
    public void newerPolicyShowsAgainSameDoesNotAndDisagreeCloses() {
        // Store an agreed version that the manager does not accept as current, so the dialog must
        // still appear.
        app.getSharedPreferences("privacy_policy_pref", 0).edit()
                .putString("agreed_version", "2020-01-01").apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Disagreeing finishes the activity and stores nothing, so the policy is still required
        // afterwards.
        dialog.findViewById(R.id.btn_disagree).performClick();
        assertTrue(activity.isFinishing());
        assertTrue(new PrivacyPolicyManager(app).needsToShowPrivacyPolicy());

        // After an agreed start the latest dialog is still the one from above, meaning no new
        // policy dialog was shown.
        startAgreed();
        assertTrue(dialog == ShadowDialog.getLatestDialog());
    }

    @Test
    public void menuShowsPolicyReadOnly() {
        MainActivity activity = startAgreed().get();
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_agree).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_disagree).getVisibility());
        assertEquals("file:///android_asset/privacy_crazyvocabularies.html",
                shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());
        // The framework alert dismisses through a message posted to the main looper, so idle()
        // must run it before the dialog can read as closed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void gridLoadsNextPageAtTheEndAndRefreshShuffles() throws Exception {
        // 45 words with maturities 0 to 6, all below the remembered mark, so every one belongs in
        // the grid.
        for (int i = 0; i < 45; i++) {
            addWord("w" + i, i % 7);
        }
        MainActivity activity = startAgreed().get();
        // The first page holds 20 words: 2 tiles + 20 = 22 items.
        RecyclerView grid = list(activity, 22);
        layout(grid, 800);
        // Scrolling far past the end of an 800-pixel grid reaches the last card and is expected to
        // load the next page asynchronously; waitFor polls until there are 2 + 40 = 42 items.
        grid.scrollBy(0, 100000);
        waitFor(() -> grid.getAdapter().getItemCount() == 42);
        assertCardsShowTheirWords(grid);
        layout(grid, 800);
        grid.scrollBy(0, 100000);
        // The third page brings only the 5 remaining words: 2 + 45 = 47.
        waitFor(() -> grid.getAdapter().getItemCount() == 47);
        assertCardsShowTheirWords(grid);
        layout(grid, 800);
        grid.scrollBy(0, 100000);
        assertTrue(showsText(grid, "w44"));

        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipeRefreshLayout);
        // The refresh listener is private to SwipeRefreshLayout, so it is read by reflection and
        // called directly in place of a pull gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        List<String> before = words(grid);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        List<String> after = words(grid);
        // Refresh may reorder the cards but must keep the same 45 words, and the spinner must be
        // cleared afterwards.
        assertEquals(new HashSet<>(before), new HashSet<>(after));
        assertEquals(45, after.size());
        assertFalse(refresh.isRefreshing());
    }

    /**
     * Lays the grid out tall enough for the cards that were on screen and the page that arrived:
     * every card shows the word that the adapter holds at its position - 2.
     */
    private static void assertCardsShowTheirWords(RecyclerView grid) {
        // A tall layout binds enough children to cover both the cards already on screen and the
        // newly appended page.
        layout(grid, 4000);
        List<String> words = words(grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = grid.getChildViewHolder(grid.getChildAt(i));
            int position = holder.getLayoutPosition();
            // Positions 0 and 1 are the fixed tiles and have no word; position 5, for example,
            // must show words.get(3).
            if (position >= 2) {
                assertEquals("position " + position, words.get(position - 2),
                        ((TextView) holder.itemView.findViewById(R.id.tvWord)).getText().toString());
            }
        }
    }

    private static List<String> words(RecyclerView grid) {
        List<String> words = new ArrayList<>();
        // Only the adapter's word list is read, so the tiles are not in it and its indices run two
        // behind the layout positions.
        for (Word word : ((WordAdapter) grid.getAdapter()).getWords()) {
            words.add(word.getWord());
        }
        return words;
    }

    @Test
    public void wordCardColoursByMaturityAndPlaysItsAudio() {
        addWord("new", 0);
        // Maturity 0 is expected to colour the word red, and maturity 7 a light grey.
        addWord("known", 7);
        MainActivity activity = startAgreed().get();
        RecyclerView grid = list(activity, 4);
        clickItem(grid, 0);
        View card = grid.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(Color.RED, ((TextView) card.findViewById(R.id.tvWord)).getCurrentTextColor());
        assertEquals(Color.parseColor("#DDDDDD"), ((TextView) grid.findViewHolderForAdapterPosition(3)
                .itemView.findViewById(R.id.tvWord)).getCurrentTextColor());

        ImageView audio = card.findViewById(R.id.ivAudio);
        // Playing tints the speaker icon; the tint is cleared once Media.DURATION_MS has passed on
        // the main looper, with 100 ms of slack.
        audio.performClick();
        assertNotNull(audio.getColorFilter());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Media.DURATION_MS + 100));
        assertNull(audio.getColorFilter());
    }
}
