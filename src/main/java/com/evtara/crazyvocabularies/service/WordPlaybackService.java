/*
 * Foreground service that collects the non-empty recordings of every mature word and plays them in
 * order, using one MediaPlayer per recording. playNext acts as the loop: onStartCommand runs it
 * first, then each player's completion callback runs it again. It advances index, skips recordings
 * that fail to load and stops the service after the last one. At most one player exists at a time,
 * and releasePlayer frees it between recordings and in onDestroy.
 */
package com.evtara.crazyvocabularies.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.dao.WordDao;
import com.evtara.crazyvocabularies.model.Word;
import com.evtara.crazyvocabularies.util.ByteArrayMediaDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Plays the recordings of the mastered words one after another, then stops. */
public class WordPlaybackService extends Service {
    private static final String TAG = "WordPlaybackService";
    private static final String CHANNEL_ID = "word_playback";
    private static final int NOTIFICATION_ID = 3;

    private final List<byte[]> recordings = new ArrayList<>();
    private MediaPlayer mediaPlayer;
    private int index;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not reset it, so doing this on every start
        // is harmless. IMPORTANCE_LOW makes the notification silent.
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.word_playback_channel_name), NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.word_playback_notification_title))
                .setContentText(getString(R.string.word_playback_notification_text))
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // A player exists while playback runs, so a repeated start neither reloads the recordings
        // nor starts again from the first one.
        if (mediaPlayer != null) {
            return START_NOT_STICKY;
        }

        WordDao wordDao = new WordDao(this);
        wordDao.open();
        for (Word word : wordDao.getMatureWords(0, -1)) {
            // Words without audio are skipped, so index counts recordings, not words.
            if (word.getAudioData() != null && word.getAudioData().length > 0) {
                recordings.add(word.getAudioData());
            }
        }
        wordDao.close();
        index = 0;
        playNext();
        return START_NOT_STICKY;
    }

    private void playNext() {
        // Frees the player that has just completed before the next one is created.
        releasePlayer();
        while (index < recordings.size()) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(mp -> playNext());
            try {
                // index++ moves past a recording before it is tried, so a failing one is skipped
                // on the next loop pass instead of being retried forever.
                mediaPlayer.setDataSource(new ByteArrayMediaDataSource(recordings.get(index++)));
                // prepare runs synchronously; the source is an in-memory array.
                mediaPlayer.prepare();
                mediaPlayer.start();
                return;
            } catch (IOException e) {
                Log.e(TAG, "Error playing a recording", e);
                releasePlayer();
            }
        }
        // Reached when the list is empty, when the last recording has finished, or when every
        // remaining recording failed.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops and frees a player that is still playing when the service is stopped from outside.
        releasePlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
