/*
 * Foreground service that loads every word below the mastered maturity once, shuffles the list and
 * shows one word at a time in an overlay window at the top right. The button listeners share words
 * and index: know advances index with wrap-around, and showWord redraws the word with its
 * translation hidden again. A second start while the window is up only posts the foreground
 * notification again. onDestroy removes the window, so a later start builds it afresh.
 */
package com.evtara.crazyvocabularies.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.activity.HandleWordActivity;
import com.evtara.crazyvocabularies.dao.WordDao;
import com.evtara.crazyvocabularies.model.Word;
import com.evtara.crazyvocabularies.notification.NotificationHelper;

import java.util.Collections;
import java.util.List;

/**
 * Shows a word not yet mastered in a small window over other apps: "don't know" reveals its
 * translation, "know" moves on to another word, close ends the service.
 */
public class FloatingWordService extends Service {
    /**
     * Kept apart from the reminder id 1 and the playback id 3, so these notifications do not
     * replace one another.
     */
    private static final int NOTIFICATION_ID = 2;

    private WindowManager windowManager;
    private View floatView;
    private List<Word> words;
    private int index;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new Notification.Builder(this, NotificationHelper.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .build();
        // Runs first on every start, so the foreground notification is posted on the paths that
        // return early as well.
        startForeground(NOTIFICATION_ID, notification);
        // floatView is non-null only while the window is attached, so a repeated start keeps the
        // current word and index.
        if (floatView != null) {
            return START_NOT_STICKY;
        }

        WordDao wordDao = new WordDao(this);
        wordDao.open();
        // Limit -1 fetches every word whose maturity is below MATURITY_MASTERED.
        words = wordDao.getUnMatureWords(0, -1, HandleWordActivity.MATURITY_MASTERED);
        wordDao.close();
        // With nothing to show, the service stops without adding a window; onDestroy then skips
        // removeView because floatView is still null.
        if (words.isEmpty()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Collections.shuffle(words);

        floatView = LayoutInflater.from(this).inflate(R.layout.layout_float_word, null);
        floatView.findViewById(R.id.btnUnknown).setOnClickListener(
                v -> floatView.findViewById(R.id.tvTranslation).setVisibility(View.VISIBLE));
        floatView.findViewById(R.id.btnKnow).setOnClickListener(v -> {
            // Wraps to the first word after the last one: with 3 words, index runs 0, 1, 2, 0.
            index = (index + 1) % words.size();
            showWord();
        });
        floatView.findViewById(R.id.ivClose).setOnClickListener(v -> stopSelf());
        showWord();

        // FLAG_NOT_FOCUSABLE sends key input to the app underneath, while taps on this window's
        // buttons still reach it. TYPE_APPLICATION_OVERLAY places the window above other apps.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        windowManager = getSystemService(WindowManager.class);
        windowManager.addView(floatView, params);
        return START_NOT_STICKY;
    }

    private void showWord() {
        Word word = words.get(index);
        ((TextView) floatView.findViewById(R.id.tvWord)).setText(word.getWord());
        TextView tvTranslation = floatView.findViewById(R.id.tvTranslation);
        tvTranslation.setText(word.getTranslation());
        // Hidden again for each word, so the translation appears only after a tap on don't-know.
        tvTranslation.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the window only if it was actually added, since the service can stop before
        // either field is set.
        if (floatView != null && windowManager != null) {
            windowManager.removeView(floatView);
        }
        floatView = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
