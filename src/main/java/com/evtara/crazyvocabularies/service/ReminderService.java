/*
 * Started service that posts one review reminder through NotificationHelper and stops itself
 * within the same call.
 */
package com.evtara.crazyvocabularies.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.evtara.crazyvocabularies.notification.NotificationHelper;

/** Posts the review reminder, then stops. */
public class ReminderService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new NotificationHelper(this).showReminderNotification();
        // stopSelf(startId) stops the service only if no later start request has arrived in the
        // meantime.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
