package com.evtara.crazyvocabularies.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evtara.crazyvocabularies.model.Word;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Screen for entering a new word with its translation, example, a short voice recording and a
 * handwriting image. Nothing is saved here; the result goes back to the caller as a Word extra.
 */
public class AddWordActivity extends AppCompatActivity {
    private static final int PERMISSION_REQUEST_CODE = 123;
    private static final int REQUEST_HANDWRITING = 1001;
    private byte[] audioData;
    private String audioFilePath;
    private ImageButton btnPlay;
    private ImageButton btnRecord;
    private TextInputEditText etExample;
    private TextInputEditText etTranslation;
    private TextInputEditText etWord;
    private byte[] handwritingData;
    private boolean isRecording = false;
    private ImageView ivHandwriting;
    private MediaPlayer mediaPlayer;
    private MediaRecorder mediaRecorder;
    private ProgressBar recordingProgress;
    private TextInputLayout tilExample;
    private TextInputLayout tilTranslation;
    private TextInputLayout tilWord;
    private TextView tvHandwritingStatus;
    private TextView tvRecordStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.evtara.crazyvocabularies.R.layout.activity_add_word);
        setupToolbar();
        initViews();
        setupButtons();
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(com.evtara.crazyvocabularies.R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(com.evtara.crazyvocabularies.R.string.title_add_word);
        }
    }

    private void initViews() {
        this.tilWord = (TextInputLayout) findViewById(com.evtara.crazyvocabularies.R.id.tilWord);
        this.tilTranslation = (TextInputLayout) findViewById(com.evtara.crazyvocabularies.R.id.tilTranslation);
        this.tilExample = (TextInputLayout) findViewById(com.evtara.crazyvocabularies.R.id.tilExample);
        this.etWord = (TextInputEditText) findViewById(com.evtara.crazyvocabularies.R.id.etWord);
        this.etTranslation = (TextInputEditText) findViewById(com.evtara.crazyvocabularies.R.id.etTranslation);
        this.etExample = (TextInputEditText) findViewById(com.evtara.crazyvocabularies.R.id.etExample);
        this.btnRecord = (ImageButton) findViewById(com.evtara.crazyvocabularies.R.id.btnRecord);
        this.btnPlay = (ImageButton) findViewById(com.evtara.crazyvocabularies.R.id.btnPlay);
        this.tvRecordStatus = (TextView) findViewById(com.evtara.crazyvocabularies.R.id.tvRecordStatus);
        this.ivHandwriting = (ImageView) findViewById(com.evtara.crazyvocabularies.R.id.ivHandwriting);
        this.tvHandwritingStatus = (TextView) findViewById(com.evtara.crazyvocabularies.R.id.tvHandwritingStatus);
        this.recordingProgress = (ProgressBar) findViewById(com.evtara.crazyvocabularies.R.id.recordingProgress);
        // 8 is View.GONE: play stays hidden until a recording exists, and the progress bar until
        // recording starts.
        this.btnPlay.setVisibility(8);
        this.recordingProgress.setVisibility(8);
        this.tvRecordStatus.setText(com.evtara.crazyvocabularies.R.string.status_no_audio);
        this.tvHandwritingStatus.setText(com.evtara.crazyvocabularies.R.string.status_no_handwriting);
    }

    private void setupButtons() {
        setupRecordButton();
        setupPlayButton();
        setupHandwritingButton();
        findViewById(com.evtara.crazyvocabularies.R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AddWordActivity.this.saveWord();
            }
        });
    }

    private void setupRecordButton() {
        this.btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AddWordActivity.this.onRecordButtonClick(view);
            }
        });
    }

    private void onRecordButtonClick(View v) {
        // While recording the button shows stop, so a tap ends the recording.
        if (this.isRecording) {
            stopRecording();
        } else if (checkPermission()) {
            startRecording();
        } else {
            requestPermission();
        }
    }

    private void setupPlayButton() {
        this.btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AddWordActivity.this.onPlayButtonClick(view);
            }
        });
    }

    /**
     * Tapping play does nothing until a recording has been made.
     */
    private void onPlayButtonClick(View v) {
        if (this.audioData != null) {
            playAudio();
        }
    }

    private void setupHandwritingButton() {
        this.ivHandwriting.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AddWordActivity.this.onHandwritingClick(view);
            }
        });
    }

    private void onHandwritingClick(View v) {
        Intent intent = new Intent(this, HandwritingActivity.class);
        startActivityForResult(intent, REQUEST_HANDWRITING);
    }

    /**
     * 0 is PackageManager.PERMISSION_GRANTED.
     */
    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") == 0;
    }

    /**
     * The rationale dialog appears only when the system reports that the user has denied the
     * permission before. Otherwise the system prompt is requested directly.
     */
    private void requestPermission() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.RECORD_AUDIO")) {
            showPermissionExplanationDialog();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"}, 123);
        }
    }

    private void showPermissionExplanationDialog() {
        new AlertDialog.Builder(this).setTitle(com.evtara.crazyvocabularies.R.string.permission_title).setMessage(com.evtara.crazyvocabularies.R.string.permission_record_explanation).setPositiveButton(com.evtara.crazyvocabularies.R.string.btn_request_permission, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                ActivityCompat.requestPermissions(AddWordActivity.this, new String[]{"android.permission.RECORD_AUDIO"}, 123);
            }
        }).setNegativeButton(android.R.string.cancel, (DialogInterface.OnClickListener) null).show();
    }

    private void startRecording() {
        try {
            File cacheDir = getCacheDir();
            // Every recording reuses the same cache file name, so a new recording overwrites the
            // previous file.
            this.audioFilePath = new File(cacheDir, "audio_record.mp3").getAbsolutePath();
            MediaRecorder mediaRecorder = new MediaRecorder();
            this.mediaRecorder = mediaRecorder;
            // The constants are MediaRecorder's AudioSource.MIC (1), OutputFormat.MPEG_4 (2) and
            // AudioEncoder.AAC (3). The order source, format, encoder, output file, prepare is
            // required by MediaRecorder.
            mediaRecorder.setAudioSource(1);
            this.mediaRecorder.setOutputFormat(2);
            this.mediaRecorder.setAudioEncoder(3);
            this.mediaRecorder.setOutputFile(this.audioFilePath);
            this.mediaRecorder.prepare();
            this.mediaRecorder.start();
            this.isRecording = true;
            this.btnRecord.setImageResource(com.evtara.crazyvocabularies.R.drawable.ic_stop);
            this.tvRecordStatus.setText(com.evtara.crazyvocabularies.R.string.status_recording);
            this.btnPlay.setVisibility(8);
            this.recordingProgress.setVisibility(0);
            // Recording stops on its own after three seconds
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    AddWordActivity.this.onRecordingTimeout();
                }
            }, 3000L);
        } catch (IOException e) {
            this.mediaRecorder.release();
            this.mediaRecorder = null;
            Toast.makeText(this, com.evtara.crazyvocabularies.R.string.error_recording_failed, 0).show();
        }
    }

    /**
     * The isRecording check turns a late timer into a no-op if recording already stopped.
     */
    private void onRecordingTimeout() {
        if (this.isRecording) {
            stopRecording();
        }
    }

    /**
     * The recording is read fully into memory and the cache file deleted, so audioData is the only
     * copy that saveWord passes on.
     */
    private void stopRecording() {
        if (!this.isRecording) {
            return;
        }
        try {
            // stop() must come before release(), and both before the file is read, so the recorder
            // has finished writing the file.
            this.mediaRecorder.stop();
            this.mediaRecorder.release();
            this.mediaRecorder = null;
            this.isRecording = false;
            File audioFile = new File(this.audioFilePath);
            byte[] recordedData = new byte[(int) audioFile.length()];
            FileInputStream fis = new FileInputStream(audioFile);
            fis.read(recordedData);
            fis.close();
            this.audioData = recordedData;
            audioFile.delete();
            this.btnRecord.setImageResource(com.evtara.crazyvocabularies.R.drawable.ic_mic);
            this.tvRecordStatus.setText(com.evtara.crazyvocabularies.R.string.status_recorded);
            this.btnPlay.setVisibility(0);
            this.recordingProgress.setVisibility(8);
            // Stream 3 is STREAM_MUSIC at volume 100 (the maximum); tone 24 is TONE_PROP_BEEP,
            // signalling the end of recording.
            ToneGenerator toneGen = new ToneGenerator(3, 100);
            toneGen.startTone(24);
            // The beep plays on after startTone returns, so the generator is released once it ends.
            new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 500L);
        } catch (Exception e) {
            // A stop that fails, e.g. right after start with no audio yet, still ends the recording.
            if (this.mediaRecorder != null) {
                this.mediaRecorder.release();
                this.mediaRecorder = null;
                this.isRecording = false;
                this.btnRecord.setImageResource(com.evtara.crazyvocabularies.R.drawable.ic_mic);
                this.recordingProgress.setVisibility(8);
                this.tvRecordStatus.setText(this.audioData != null ? com.evtara.crazyvocabularies.R.string.status_recorded : com.evtara.crazyvocabularies.R.string.status_no_audio);
                this.btnPlay.setVisibility(this.audioData != null ? 0 : 8);
            }
            Toast.makeText(this, com.evtara.crazyvocabularies.R.string.error_recording_failed, 0).show();
        }
    }

    /**
     * MediaPlayer is given a file path, so the in-memory audio is written to a cache file first.
     * Any earlier player is released so only one plays at a time.
     */
    private void playAudio() {
        if (this.audioData == null) {
            return;
        }
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            File tempFile = new File(getCacheDir(), "temp_audio.mp3");
            FileOutputStream fos = new FileOutputStream(tempFile);
            fos.write(this.audioData);
            fos.close();
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setDataSource(tempFile.getAbsolutePath());
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public final void onCompletion(MediaPlayer mediaPlayer) {
                    AddWordActivity.this.onPlaybackCompletion(tempFile, mediaPlayer);
                }
            });
            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public final void onPrepared(MediaPlayer mediaPlayer) {
                    AddWordActivity.this.onPlaybackPrepared(mediaPlayer);
                }
            });
            this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public final boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                    return AddWordActivity.this.onPlaybackError(tempFile, mediaPlayer, i, i2);
                }
            });
            // Preparation is asynchronous; playback starts in onPlaybackPrepared, and the play
            // button stays disabled until completion or error re-enables it.
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(this, com.evtara.crazyvocabularies.R.string.error_playback_failed, 0).show();
            this.btnPlay.setEnabled(true);
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        }
    }

    /**
     * Releases the player, deletes the temporary file and re-enables the play button.
     */
    private void onPlaybackCompletion(File tempFile, MediaPlayer mp) {
        mp.release();
        this.mediaPlayer = null;
        tempFile.delete();
        this.btnPlay.setEnabled(true);
    }

    private void onPlaybackPrepared(MediaPlayer mp) {
        mp.start();
        this.btnPlay.setEnabled(false);
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener; cleanup here duplicates onPlaybackCompletion.
     */
    private boolean onPlaybackError(File tempFile, MediaPlayer mp, int what, int extra) {
        mp.release();
        this.mediaPlayer = null;
        tempFile.delete();
        this.btnPlay.setEnabled(true);
        Toast.makeText(this, com.evtara.crazyvocabularies.R.string.error_playback_failed, 0).show();
        return true;
    }

    private void saveWord() {
        if (!validateInputs()) {
            return;
        }
        Word word = new Word();
        word.setWord(this.etWord.getText().toString().trim());
        word.setTranslation(this.etTranslation.getText().toString().trim());
        word.setExample(this.etExample.getText().toString().trim());
        word.setAudioData(this.audioData);
        word.setHandwritingData(this.handwritingData);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("word", word);
        // -1 is RESULT_OK; the caller reads the Word from the "word" extra.
        setResult(-1, resultIntent);
        finish();
    }

    /**
     * Every check runs, even after one fails, so all field errors and toasts show together. Text
     * is trimmed first, so whitespace-only input counts as empty.
     */
    private boolean validateInputs() {
        boolean isValid = true;
        String word = this.etWord.getText().toString().trim();
        String translation = this.etTranslation.getText().toString().trim();
        String example = this.etExample.getText().toString().trim();
        if (word.isEmpty()) {
            this.tilWord.setError(getString(com.evtara.crazyvocabularies.R.string.error_field_required));
            isValid = false;
        } else {
            this.tilWord.setError(null);
        }
        if (translation.isEmpty()) {
            this.tilTranslation.setError(getString(com.evtara.crazyvocabularies.R.string.error_field_required));
            isValid = false;
        } else {
            this.tilTranslation.setError(null);
        }
        if (example.isEmpty()) {
            this.tilExample.setError(getString(com.evtara.crazyvocabularies.R.string.error_field_required));
            isValid = false;
        } else {
            this.tilExample.setError(null);
        }
        // Missing audio fails validation, but the handwriting check still runs, so both toasts can
        // appear.
        if (this.audioData == null) {
            Toast.makeText(this, com.evtara.crazyvocabularies.R.string.error_audio_required, 0).show();
            isValid = false;
        }
        // Missing handwriting always fails validation, even when every other check passed.
        if (this.handwritingData != null) {
            return isValid;
        }
        Toast.makeText(this, com.evtara.crazyvocabularies.R.string.error_handwriting_required, 0).show();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result (-1) carrying data replaces the handwriting. The "handwriting_data"
        // extra must be image bytes that BitmapFactory can decode for the preview.
        if (requestCode == REQUEST_HANDWRITING && resultCode == -1 && data != null) {
            this.handwritingData = data.getByteArrayExtra("handwriting_data");
            if (this.handwritingData != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(this.handwritingData, 0, this.handwritingData.length);
                this.ivHandwriting.setImageBitmap(bitmap);
                this.tvHandwritingStatus.setText(com.evtara.crazyvocabularies.R.string.status_has_handwriting);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 123 is the same code passed to requestPermissions; on grant, recording starts at once
        // without another tap.
        if (requestCode == 123) {
            // An empty grantResults array means the request was interrupted, so it counts as a
            // denial; 0 is PERMISSION_GRANTED.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                startRecording();
            } else {
                Toast.makeText(this, com.evtara.crazyvocabularies.R.string.error_permission_denied, 0).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Releases any player or recorder still held so the audio hardware is not kept after the
     * screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
        if (this.mediaRecorder != null) {
            this.mediaRecorder.release();
            this.mediaRecorder = null;
            // The three-second timer then finds nothing to stop.
            this.isRecording = false;
        }
    }
}
