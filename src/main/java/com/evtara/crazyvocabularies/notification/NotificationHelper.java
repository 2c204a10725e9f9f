/*
 * Registers the review reminder channel and posts the reminder on it. On Android 8 and later a
 * notification is only shown on a channel that exists, so createNotificationChannel has to run
 * before showReminderNotification; registering the same id again leaves the channel as it is.
 * Every reminder uses the same notification id, so a new one replaces the one before.
 */
package com.evtara.crazyvocabularies.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.activity.HandleWordActivity;

import java.util.Random;

/** The review reminder channel and its notification, whose tap opens review. */
public class NotificationHelper {
    /**
     * FloatingWordService also posts its foreground notification on this channel, so it depends on
     * the channel being created here.
     */
    public static final String CHANNEL_ID = "review_reminder";
    public static final int REMINDER_NOTIFICATION_ID = 1;

    private final Context context;
    private final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        this.notificationManager = context.getSystemService(NotificationManager.class);
    }

    public void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                context.getString(R.string.notification_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(context.getString(R.string.notification_channel_description));
        notificationManager.createNotificationChannel(channel);
    }

    public void showReminderNotification() {
        // One message is picked at random on each call. nextInt(0) throws
        // IllegalArgumentException, so the array must hold at least one entry.
        String[] messages = context.getResources().getStringArray(R.array.notification_messages);
        Intent intent = new Intent(context, HandleWordActivity.class);
        intent.putExtra(HandleWordActivity.EXTRA_MODE, HandleWordActivity.MODE_REVIEW);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent and refreshes its
        // extras. Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // A tap opens HandleWordActivity in review mode, and auto-cancel then removes the
        // notification.
        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(context.getString(R.string.notification_title))
                .setContentText(messages[new Random().nextInt(messages.length)])
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        notificationManager.notify(REMINDER_NOTIFICATION_ID, notification);
    }
}
