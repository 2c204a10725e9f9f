/*
 * Drives the app's services, and the screens that start them, under Robolectric, with words seeded
 * through AppTest. ReminderService posts one review notification and stops. MainActivity's
 * remembered count asks once for the notification permission and opens AllRememberedActivity,
 * whose two-words-per-row list pages in more words at its end and whose play button starts
 * WordPlaybackService. FloatingWordService shows an overlay card for unmatured words.
 * CalendarReminderManager writes its event and reminder through the calendar content provider only
 * when both calendar permissions are granted.
 */
package com.evtara.crazyvocabularies.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evtara.crazyvocabularies.AppTest;
import com.evtara.crazyvocabularies.MainActivity;
import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.activity.AllRememberedActivity;
import com.evtara.crazyvocabularies.activity.HandleWordActivity;
import com.evtara.crazyvocabularies.calendar.CalendarReminderManager;
import com.evtara.crazyvocabularies.dao.WordDao;
import com.evtara.crazyvocabularies.model.Word;
import com.evtara.crazyvocabularies.stubs.Media;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class ServicesTest extends AppTest {
    @Test
    public void reminderPostsAMessageFromTheArrayThatOpensReview() {
        // The review_reminder channel is expected to exist once MainActivity has been started
        // through startAgreed.
        startAgreed();
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("review_reminder"));
        // startCommand(0, 1) delivers one start with start id 1. Within that call the service
        // posts its notification and stops itself.
        ReminderService service = Robolectric.buildService(ReminderService.class).create().startCommand(0, 1).get();
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals(app.getString(R.string.notification_title),
                notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is picked from notification_messages, so the test checks only that it is one of
        // the entries, not which one.
        assertTrue(Arrays.asList(app.getResources().getStringArray(R.array.notification_messages))
                .contains(notification.extras.getString(Notification.EXTRA_TEXT)));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(HandleWordActivity.class.getName(), tap.getComponent().getClassName());
        // Tapping the notification opens HandleWordActivity with the mode extra set to 3.
        assertEquals(3, tap.getIntExtra("mode", 0));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void rememberedCountAsksNotificationsOnceThenOpensListAndPlaysAll() {
        // Maturities 100, 101 and 100 count as remembered and the word at 5 does not, so three
        // words are listed.
        addWord("one", 100);
        addWord("two", 101);
        addWord("three", 100);
        addWord("learning", 5);
        MainActivity main = startAgreed().get();
        main.findViewById(R.id.tvRememberedCount).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // -1 is PackageManager.PERMISSION_DENIED. After the denial no service is started, yet the
        // list activity still opens.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1});
        assertNull(shadowOf(app).getNextStartedService());
        Intent list = shadowOf(main).getNextStartedActivity();
        assertEquals(AllRememberedActivity.class.getName(), list.getComponent().getClassName());
        // The second click makes no new permission request, since the last request is the same
        // object, and this time ReminderService is started.
        main.findViewById(R.id.tvRememberedCount).performClick();
        assertTrue(request == shadowOf(main).getLastRequestedPermission());
        assertEquals(ReminderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        AllRememberedActivity remembered = Robolectric.buildActivity(AllRememberedActivity.class, list).setup().get();
        // The helper is given 2, the number of rows that three words take at two words per row.
        RecyclerView rows = list(remembered, 2);
        clickItem(rows, 1);
        // Row 1 holds only the third word, on its left, and its right half is INVISIBLE.
        View halfRow = rows.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("three", ((TextView) halfRow.findViewById(R.id.tvWord1)).getText().toString());
        assertEquals(View.INVISIBLE, halfRow.findViewById(R.id.rightContainer).getVisibility());

        View play = remembered.findViewById(R.id.fab_play);
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        Intent playback = shadowOf(app).getNextStartedService();
        assertEquals(WordPlaybackService.class.getName(), playback.getComponent().getClassName());

        int[] players = {0};
        // Counts every MediaPlayer that gets created, so the number of words played can be read
        // off.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players[0]++);
        ServiceController<WordPlaybackService> controller =
                Robolectric.buildService(WordPlaybackService.class, playback).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        assertEquals(1, players[0]);
        // Media makes each source play for DURATION_MS (1000 ms). Advancing 3100 ms lets all three
        // words finish, with the second and third players created as the earlier ones complete,
        // after which the service stops itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3 * Media.DURATION_MS + 100));
        assertEquals(3, players[0]);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Destroying the controller ends the service's lifecycle after the checks.
        controller.destroy();
    }

    @Test
    public void rememberedListLoadsNextPageAtTheEnd() {
        WordDao dao = new WordDao(app);
        dao.open();
        // All 150 words are at maturity 100. At two words per row, the first page of 50 rows holds
        // 100 of them.
        for (int i = 0; i < 150; i++) {
            Word word = new Word();
            word.setWord("w" + i);
            word.setMaturity(100);
            dao.insertWord(word);
        }
        dao.close();
        AllRememberedActivity remembered = Robolectric.buildActivity(AllRememberedActivity.class).setup().get();
        RecyclerView rows = list(remembered, 50);
        // Giving the list a height through the layout helper lets the RecyclerView bind rows, so
        // the scroll can reach the end and trigger the next page.
        layout(rows, 800);
        rows.scrollBy(0, 100000);
        // 75 rows hold all 150 words, so the wait ends once the second page has been appended.
        waitFor(() -> rows.getAdapter().getItemCount() == 75);
        layout(rows, 800);
        // A second layout and scroll bring the newly added last row, which holds w149, into view.
        rows.scrollBy(0, 100000);
        assertTrue(showsText(rows, "w149"));
    }

    @Test
    public void listWithoutRememberedWordsHidesPlay() {
        AllRememberedActivity remembered = Robolectric.buildActivity(AllRememberedActivity.class).setup().get();
        // With no remembered words the play button is GONE.
        assertEquals(View.GONE, remembered.findViewById(R.id.fab_play).getVisibility());
    }

    @Test
    public void floatingWindowShowsWordRevealsTranslationMovesOnAndCloses() {
        // Only cat (0) and dog (3) are unmatured, so done, at 100, is never shown on the card.
        addWord("cat", 0);
        addWord("dog", 3);
        addWord("done", 100);
        // With overlay drawing allowed, starting MainActivity starts FloatingWordService, which is
        // the next started service.
        ShadowSettings.setCanDrawOverlays(true);
        startAgreed();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWordService.class.getName(), start.getComponent().getClassName());

        ServiceController<FloatingWordService> controller =
                Robolectric.buildService(FloatingWordService.class, start).create().startCommand(0, 1);
        assertNotNull(shadowOf(controller.get()).getLastForegroundNotification());
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        // The card is the view most recently added to the window manager.
        View window = windows.getViews().get(windows.getViews().size() - 1);
        TextView word = window.findViewById(R.id.tvWord);
        TextView translation = window.findViewById(R.id.tvTranslation);
        String first = word.getText().toString();
        // Which unmatured word is shown first is not fixed, so either one is accepted.
        assertTrue(first.equals("cat") || first.equals("dog"));
        assertEquals(View.GONE, translation.getVisibility());
        window.findViewById(R.id.btnUnknown).performClick();
        assertEquals(View.VISIBLE, translation.getVisibility());
        assertEquals(first + " translation", translation.getText().toString());
        // With only two candidates, Know must move to the other word, and the translation is
        // hidden again for it.
        window.findViewById(R.id.btnKnow).performClick();
        assertFalse(first.equals(word.getText().toString()));
        assertEquals(View.GONE, translation.getVisibility());

        window.findViewById(R.id.ivClose).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Destroying the service removes its overlay view from the window manager.
        controller.destroy();
        assertFalse(windows.getViews().contains(window));
    }

    @Test
    public void floatingServiceStopsWithNoWordToShow() {
        // With an empty database there is no word to show, so the service stops itself during its
        // first start.
        FloatingWordService service = Robolectric.buildService(FloatingWordService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void remindersAreCreatedOnceAndNotWithoutPermissions() {
        CalendarReminderManager manager = new CalendarReminderManager(app);
        // With no calendar permission the call writes nothing.
        manager.checkAndCreateReminders();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        // Read permission alone is not enough, because both read and write are required.
        assertFalse(manager.hasCalendarPermissions());
        manager.checkAndCreateReminders();
        assertEquals(0, count(CalendarContract.Events.CONTENT_URI));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR);
        // Calling twice with both permissions still leaves exactly one event, with one reminder
        // that uses the alert method.
        manager.checkAndCreateReminders();
        manager.checkAndCreateReminders();
        assertEquals(1, count(CalendarContract.Events.CONTENT_URI));
        try (Cursor reminder = app.getContentResolver().query(CalendarContract.Reminders.CONTENT_URI,
                null, null, null, null)) {
            assertEquals(1, reminder.getCount());
            reminder.moveToFirst();
            assertEquals(CalendarContract.Reminders.METHOD_ALERT,
                    reminder.getInt(reminder.getColumnIndexOrThrow(CalendarContract.Reminders.METHOD)));
        }
    }

    /**
     * Counts all rows the content resolver returns for the URI. The cursor is closed before
     * returning.
     */
    private int count(android.net.Uri uri) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }
}
