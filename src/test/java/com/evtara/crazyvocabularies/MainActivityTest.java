package com.evtara.crazyvocabularies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTest {
    @Test
    public void firstStartShowsPolicyAndAgreeOpensHomeGrid() {
        addWord("apple", 0);
        addWord("pear", 100);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launchIntent()).setup().get();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = dialog.findViewById(R.id.webView);
        assertEquals("file:///android_asset/privacy_crazyvocabularies.html",
                shadowOf(webView).getLastLoadedUrl());

        dialog.findViewById(R.id.btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(new PrivacyPolicyManager(app).needsToShowPrivacyPolicy());
        RecyclerView grid = activity.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 3);
        assertTrue(showsText(grid, "apple"));
        assertTrue(showsText(activity.getWindow().getDecorView(),
                activity.getString(R.string.remembered_count, 1)));
    }
}
