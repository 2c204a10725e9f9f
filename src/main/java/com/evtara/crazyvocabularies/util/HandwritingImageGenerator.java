/*
 * Loads every word below the mastered maturity, decodes each one's handwriting PNG and draws the
 * results top to bottom on a white canvas with GAP pixels of margin around and between them. The
 * canvas is as wide as the widest drawing plus two margins, and as tall as all the drawings plus
 * one margin per drawing and one more. When no word has decodable handwriting nothing is written,
 * so any earlier file stays in place.
 */
package com.evtara.crazyvocabularies.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.util.Log;

import com.evtara.crazyvocabularies.activity.HandleWordActivity;
import com.evtara.crazyvocabularies.dao.WordDao;
import com.evtara.crazyvocabularies.model.Word;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stacks the handwriting of the words not yet mastered into one image and saves it as
 * handwriting.png in the app's pictures folder, replacing the last one.
 */
public class HandwritingImageGenerator {
    private static final String TAG = "HandwritingImageGenerator";
    public static final String FILE_NAME = "handwriting.png";
    /**
     * Margin in pixels at each side of the canvas and between drawings.
     */
    private static final int GAP = 10;

    private final Context context;

    public HandwritingImageGenerator(Context context) {
        this.context = context.getApplicationContext();
    }

    public void generateAndSave() {
        WordDao wordDao = new WordDao(context);
        wordDao.open();
        List<Word> words = wordDao.getUnMatureWords(0, -1, HandleWordActivity.MATURITY_MASTERED);
        wordDao.close();

        List<Bitmap> drawings = new ArrayList<>();
        int width = 0;
        int height = GAP;
        for (Word word : words) {
            byte[] data = word.getHandwritingData();
            // Null handwriting, and bytes that do not decode, are skipped.
            Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null) {
                drawings.add(bitmap);
                width = Math.max(width, bitmap.getWidth());
                // Example: drawings 200x100 and 150x50 give a width of 200 and a height of 10 +
                // 110 + 60 = 180, so the canvas is 220 by 180.
                height += bitmap.getHeight() + GAP;
            }
        }
        if (drawings.isEmpty()) {
            return;
        }

        Bitmap image = Bitmap.createBitmap(width + 2 * GAP, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);
        int top = GAP;
        for (Bitmap drawing : drawings) {
            canvas.drawBitmap(drawing, GAP, top, null);
            top += drawing.getHeight() + GAP;
            // Each decoded bitmap is freed as soon as it has been drawn.
            drawing.recycle();
        }

        // App-specific external pictures folder; the same name is used each time, so the new image
        // overwrites the old.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), FILE_NAME);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Error saving the handwriting image", e);
        } finally {
            // Runs whether the write succeeded or failed.
            image.recycle();
        }
    }
}
