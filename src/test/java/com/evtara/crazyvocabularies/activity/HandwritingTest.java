/*
 * Covers the handwriting flow and the grid's spacing. The form's handwriting box opens
 * HandwritingActivity, and the canvas returns its drawing as image bytes that the form accepts.
 * Item offsets are checked both on the main grid and on a standalone GridSpacingItemDecoration.
 * HandwritingImageGenerator writes nothing for a word without a drawing, and writes one picture
 * once two drawn words exist and the review is opened.
 */
package com.evtara.crazyvocabularies.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtara.crazyvocabularies.AppTest;
import com.evtara.crazyvocabularies.MainActivity;
import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.dao.WordDao;
import com.evtara.crazyvocabularies.model.Word;
import com.evtara.crazyvocabularies.util.HandwritingImageGenerator;
import com.evtara.crazyvocabularies.view.GridSpacingItemDecoration;
import com.evtara.crazyvocabularies.view.HandwritingView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class HandwritingTest extends AppTest {
    /**
     * Sends one down, move and up sequence from (10,10) through (60,40) to (90,40), so the canvas
     * holds a single stroke.
     */
    private static void stroke(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 40, 0));
    }

    @Test
    public void handwritingBoxOpensCanvasWhoseDrawingReturnsToTheForm() {
        Activity form = Robolectric.buildActivity(HandleWordActivity.class,
                new Intent(app, HandleWordActivity.class).putExtra("mode", 1)).setup().get();
        form.findViewById(R.id.ivHandwriting).performClick();
        Intent open = shadowOf(form).getNextStartedActivity();
        Activity canvas = Robolectric.buildActivity(HandwritingActivity.class, open).setup().get();
        HandwritingView view = canvas.findViewById(R.id.handwritingView);

        // An empty canvas refuses to confirm: it shows a toast and stays open.
        canvas.findViewById(R.id.btnConfirm).performClick();
        assertEquals(canvas.getString(R.string.error_no_handwriting), ShadowToast.getTextOfLatestToast());
        assertFalse(canvas.isFinishing());

        stroke(view);
        assertFalse(view.isEmpty());
        canvas.findViewById(R.id.btnClear).performClick();
        assertTrue(view.isEmpty());
        stroke(view);
        canvas.findViewById(R.id.btnConfirm).performClick();
        assertTrue(canvas.isFinishing());
        Intent result = shadowOf(canvas).getResultIntent();
        byte[] data = result.getByteArrayExtra("handwriting_data");
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        // The returned bytes decode to a bitmap as wide as the drawing view.
        assertEquals(view.getWidth(), bitmap.getWidth());

        // Handing the canvas result back to the form changes its status to show that a drawing is
        // present.
        shadowOf(form).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals(form.getString(R.string.status_has_handwriting),
                ((TextView) form.findViewById(R.id.tvHandwritingStatus)).getText().toString());
    }

    @Test
    public void gridGapsAreEqualBetweenColumnsAndAtTheEdges() {
        addWord("a", 0);
        addWord("b", 0);
        MainActivity main = startAgreed().get();
        RecyclerView grid = list(main, 4);
        clickItem(grid, 2);
        // The grid is expected to use two columns with edge spacing: outer edges get the full
        // spacing, and the gap between columns is split so the two halves add up to one spacing.
        int spacing = main.getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        GridLayoutManager layout = (GridLayoutManager) grid.getLayoutManager();
        View left = grid.findViewHolderForAdapterPosition(0).itemView;
        View right = grid.findViewHolderForAdapterPosition(1).itemView;
        View below = grid.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(spacing, layout.getLeftDecorationWidth(left));
        assertEquals(spacing, layout.getRightDecorationWidth(left) + layout.getLeftDecorationWidth(right));
        assertEquals(spacing, layout.getRightDecorationWidth(right));
        // Only the first row gets top spacing, while each row carries bottom spacing, so rows sit
        // one spacing apart.
        assertEquals(spacing, layout.getTopDecorationHeight(left));
        assertEquals(0, layout.getTopDecorationHeight(below));
        assertEquals(spacing, layout.getBottomDecorationHeight(left));

        // Without edges and with 10 px spacing, the inner gap splits into 5 and 5, outer sides get
        // 0, and the second row takes the 10 on its top.
        GridSpacingItemDecoration inner = new GridSpacingItemDecoration(2, 10, false);
        Rect first = new Rect();
        Rect second = new Rect();
        Rect third = new Rect();
        inner.getItemOffsets(first, left, grid, new RecyclerView.State());
        inner.getItemOffsets(second, right, grid, new RecyclerView.State());
        inner.getItemOffsets(third, below, grid, new RecyclerView.State());
        assertEquals(new Rect(0, 0, 5, 0), first);
        assertEquals(new Rect(5, 0, 0, 0), second);
        assertEquals(new Rect(0, 10, 5, 0), third);
    }

    @Test
    public void startingReviewSavesOneImageOfTheStoredDrawings() {
        File image = new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                HandwritingImageGenerator.FILE_NAME);
        addWord("plain", 0);
        // A word without a drawing gives the generator nothing to draw, so no file is written.
        new HandwritingImageGenerator(app).generateAndSave();
        assertFalse(image.exists());

        WordDao dao = new WordDao(app);
        dao.open();
        // Two words, each with a 40 by 30 drawing, are inserted directly through the DAO.
        for (Word word : new Word[]{new Word(), new Word()}) {
            word.setWord("drawn");
            word.setHandwritingData(png(40, 30));
            dao.insertWord(word);
        }
        dao.close();
        // Opening the review in mode 3 starts generation in the background, so the file is polled
        // until it decodes.
        Robolectric.buildActivity(HandleWordActivity.class,
                new Intent(app, HandleWordActivity.class).putExtra("mode", 3)).setup();
        waitFor(() -> BitmapFactory.decodeFile(image.getPath()) != null);
        Bitmap saved = BitmapFactory.decodeFile(image.getPath());
        // At least 60 high and 40 wide fits the two 30-pixel drawings being stacked one above the
        // other.
        assertTrue(saved.getHeight() >= 60);
        assertTrue(saved.getWidth() >= 40);
    }
}
