/*
 * Lets the user draw on a HandwritingView and hands the drawing back to the activity that started
 * this screen. Confirm checks that something was drawn, reads the drawing as a byte array, returns
 * it under EXTRA_HANDWRITING_DATA with RESULT_OK and closes. Clear wipes the canvas. The toolbar
 * up arrow is routed to the back action, which closes the screen without setting a result, so the
 * caller gets Android's default cancelled result.
 */
package com.evtara.crazyvocabularies.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.view.HandwritingView;

public class HandwritingActivity extends AppCompatActivity {
    /**
     * The caller reads the drawing bytes from the result Intent under this key.
     */
    public static final String EXTRA_HANDWRITING_DATA = "handwriting_data";
    private HandwritingView handwritingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handwriting);
        
        setupToolbar();
        initViews();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.title_handwriting);
        }
    }

    private void initViews() {
        handwritingView = findViewById(R.id.handwritingView);
        Button btnClear = findViewById(R.id.btnClear);
        Button btnConfirm = findViewById(R.id.btnConfirm);

        btnClear.setOnClickListener(v -> handwritingView.clear());
        btnConfirm.setOnClickListener(v -> saveHandwriting());
    }

    /**
     * An empty canvas only shows a toast and keeps the screen open, so the caller never receives
     * an empty drawing through this path.
     */
    private void saveHandwriting() {
        if (handwritingView.isEmpty()) {
            Toast.makeText(this, R.string.error_no_handwriting, Toast.LENGTH_SHORT).show();
            return;
        }

        byte[] handwritingData = handwritingView.getHandwritingData();

        Intent resultIntent = new Intent();
        resultIntent.putExtra(EXTRA_HANDWRITING_DATA, handwritingData);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like back, so it closes the screen without the drawing.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
