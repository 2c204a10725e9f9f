/*
 * Base for Robolectric tests that drive the app through its real activities and database, with
 * ShadowMicrophone configured for every subclass. Before each test, CalendarProvider and Media
 * from the test package are installed on the application. Words are seeded and read back through
 * WordDao, and screens are started from the launcher intent. Views are measured, laid out and
 * tapped by hand. Asynchronous work is awaited by idling the main looper in a loop until a
 * condition holds.
 */
package com.evtara.crazyvocabularies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtara.crazyvocabularies.activity.HandwritingActivity;
import com.evtara.crazyvocabularies.dao.WordDao;
import com.evtara.crazyvocabularies.model.Word;
import com.evtara.crazyvocabularies.stubs.CalendarProvider;
import com.evtara.crazyvocabularies.stubs.Media;
import com.evtara.crazyvocabularies.stubs.ShadowMicrophone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Shared set-up of the tests: the app as the launcher starts it, with the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMicrophone.class)
public abstract class AppTest {
    /**
     * The Robolectric application, which each test gets afresh.
     */
    protected Application app;

    @Before
    public void installStandIns() {
        app = RuntimeEnvironment.getApplication();
        CalendarProvider.install();
        Media.install();
    }

    /** Runs the main looper until the condition holds, giving background threads time to finish. */
    protected static void waitFor(BooleanSupplier condition) {
        // Five-second limit. Each round idles the main looper so posted callbacks run, then sleeps
        // 10 ms so other threads can progress before the condition is checked again.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // Fails only once the condition has been found false after the deadline.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure instead of ignoring it.
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Stores a word whose translation and example are derived from the text, with a 3-byte
     * recording and no handwriting, and returns its id. For example, addWord("cat", 0) stores the
     * translation "cat translation". The DAO is closed right away, so later reads open their own
     * connection.
     */
    protected long addWord(String text, int maturity) {
        Word word = new Word();
        word.setWord(text);
        word.setTranslation(text + " translation");
        word.setExample(text + " example");
        word.setAudioData(new byte[]{1, 2, 3});
        word.setHandwritingData(null);
        word.setMaturity(maturity);
        WordDao dao = new WordDao(app);
        dao.open();
        long id = dao.insertWord(word);
        dao.close();
        return id;
    }

    /**
     * A fresh read from the database, so it reflects what the app has saved since; null once the
     * word has been deleted.
     */
    protected Word word(long id) {
        WordDao dao = new WordDao(app);
        dao.open();
        Word word = dao.getWordById(id);
        dao.close();
        return word;
    }

    /** Starts the launcher activity and agrees to the privacy policy. */
    protected ActivityController<MainActivity> startAgreed() {
        // The agreement is saved before the activity is built, so it is already stored when the
        // activity is created. setup then drives the activity through creation to resumed and
        // visible.
        new PrivacyPolicyManager(app).saveAgreedVersion();
        return Robolectric.buildActivity(MainActivity.class, launchIntent()).setup();
    }

    protected Intent launchIntent() {
        // The intent a launcher would use for this package, so tests start the activity the app
        // declares as its entry point.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Depth-first search for a TextView with exactly this text. A match counts only if isShown is
     * true, meaning the view and all its ancestors are visible. A hidden match does not end the
     * search, because parents keep checking their other children.
     */
    protected static boolean showsText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view.isShown();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the grid item at the position, laying the grid out first. */
    protected static void clickItem(RecyclerView grid, int position) {
        // Only laid-out items have view holders, so the grid is first measured 4000 pixels tall to
        // bring later rows into range; a null holder at this position would throw.
        layout(grid, 4000);
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    protected static void layout(View view, int height) {
        // Exactly 1080 pixels wide, placed at the origin; a RecyclerView binds its visible items
        // during this layout.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, height);
    }

    /** Taps record and lets the 3 s limit stop the recording. */
    protected static void record(Activity activity, int recordButton) {
        activity.findViewById(recordButton).performClick();
        // Advances the main looper's clock by 3 seconds and runs whatever is due, so a stop posted
        // for that delay fires without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    /** Returns a drawing from the handwriting screen to the form, as HandwritingActivity does. */
    protected static void returnHandwriting(Activity form) {
        // Takes the next started activity, which must be HandwritingActivity, and returns a blank
        // 20x10 PNG to the form as its result.
        Intent started = shadowOf(form).getNextStartedActivity();
        assertEquals(HandwritingActivity.class.getName(), started.getComponent().getClassName());
        shadowOf(form).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(HandwritingActivity.EXTRA_HANDWRITING_DATA, png(20, 10)));
    }

    protected static byte[] png(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A fully transparent ARGB bitmap, losslessly encoded; only its size varies between calls.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** The activity's list once it holds the given number of items. */
    protected static RecyclerView list(Activity activity, int items) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Polls until the adapter reports the expected count, so lists filled off the main thread
        // are awaited. A list whose adapter is never set fails with a NullPointerException.
        waitFor(() -> list.getAdapter().getItemCount() == items);
        return list;
    }

    /**
     * Sets the text directly, without key events or any change of focus.
     */
    protected static void type(Activity activity, int field, String text) {
        ((TextView) activity.findViewById(field)).setText(text);
    }
}
