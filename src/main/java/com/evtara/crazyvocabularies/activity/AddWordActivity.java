/*
 * Collects a new vocabulary entry (word, translation, example sentence, a short microphone
 * recording and a handwriting image) and hands it back to the calling activity as a Word in the
 * result intent. A record tap passes through a permission check into startRecording, which writes
 * to a cache file. stopRecording, reached by a second tap or by a three-second timer, reads that
 * file into audioData in memory and deletes it. Playback writes audioData back to another cache
 * file and plays it asynchronously. The handwriting image arrives from HandwritingActivity through
 * onActivityResult, and saveWord returns a result only when validateInputs accepts the fields, the
 * audio and the handwriting.
 */
package com.evtara.crazyvocabularies.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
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

import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.model.Word;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class AddWordActivity extends AppCompatActivity {
    /**
     * Shared by requestPermission and the explanation dialog, so that onRequestPermissionsResult
     * can recognise the answer to either request.
     */
    private static final int PERMISSION_REQUEST_CODE = 123;
    /**
     * Tags the HandwritingActivity launch so that onActivityResult can pick out its result.
     */
    private static final int REQUEST_HANDWRITING = 1001;
    /**
     * The last finished recording, held in memory. It is null until a recording succeeds, and each
     * later successful recording replaces it; play and save both depend on it.
     */
    private byte[] audioData;
    /**
     * Path of the cache file the recorder writes to. stopRecording reads it back and deletes it,
     * so it only points at a file while a recording is under way.
     */
    private String audioFilePath;
    private ImageButton btnPlay;
    private ImageButton btnRecord;
    private TextInputEditText etExample;
    private TextInputEditText etTranslation;
    private TextInputEditText etWord;
    /**
     * Image bytes returned by HandwritingActivity. They stay null until a result arrives, and
     * validateInputs refuses to save without them.
     */
    private byte[] handwritingData;
    /**
     * True from a successful start until a stop, a failed stop or onDestroy. It drives the record
     * button toggle and keeps the timer and a tap from both stopping the same recording.
     */
    private boolean isRecording = false;
    private ImageView ivHandwriting;
    /**
     * Only one player is kept. The previous one is released before each new playback, and
     * completion, error and onDestroy each release it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Non-null only while a recording is running or being torn down.
     */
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
        setContentView(R.layout.activity_add_word);
        setupToolbar();
        initViews();
        // Runs after initViews because the listeners are attached to the views it looks up. Run
        // earlier, these fields would still be null.
        setupButtons();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The Up arrow enabled here is handled in onOptionsItemSelected.
            getSupportActionBar().setTitle(R.string.title_add_word);
        }
    }

    private void initViews() {
        this.tilWord = findViewById(R.id.tilWord);
        this.tilTranslation = findViewById(R.id.tilTranslation);
        this.tilExample = findViewById(R.id.tilExample);
        this.etWord = findViewById(R.id.etWord);
        this.etTranslation = findViewById(R.id.etTranslation);
        this.etExample = findViewById(R.id.etExample);
        this.btnRecord = findViewById(R.id.btnRecord);
        this.btnPlay = findViewById(R.id.btnPlay);
        this.tvRecordStatus = findViewById(R.id.tvRecordStatus);
        this.ivHandwriting = findViewById(R.id.ivHandwriting);
        this.tvHandwritingStatus = findViewById(R.id.tvHandwritingStatus);
        this.recordingProgress = findViewById(R.id.recordingProgress);
        // Play stays hidden until a recording exists, and the progress bar until recording starts.
        this.btnPlay.setVisibility(View.GONE);
        this.recordingProgress.setVisibility(View.GONE);
        this.tvRecordStatus.setText(R.string.status_no_audio);
        this.tvHandwritingStatus.setText(R.string.status_no_handwriting);
    }

    private void setupButtons() {
        setupRecordButton();
        setupPlayButton();
        setupHandwritingButton();
        // A failed validation leaves the activity open, with field errors and toasts shown.
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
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

    private void onPlayButtonClick(View v) {
        // Play is only made visible once audioData is set, and playAudio repeats this check.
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
        // The drawn image comes back in onActivityResult under REQUEST_HANDWRITING.
        startActivityForResult(intent, REQUEST_HANDWRITING);
    }

    private boolean checkPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // The rationale check is true after an earlier denial. The dialog then explains the need
        // before the system prompt, and Cancel starts nothing.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
            showPermissionExplanationDialog();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
        }
    }

    private void showPermissionExplanationDialog() {
        new AlertDialog.Builder(this).setTitle(R.string.permission_title).setMessage(R.string.permission_record_explanation).setPositiveButton(R.string.btn_request_permission, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(AddWordActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE);
            }
        }).setNegativeButton(android.R.string.cancel, null).show();
    }

    private void startRecording() {
        try {
            // Every recording uses the same cache file name, so a new take overwrites whatever
            // file is left there.
            this.audioFilePath = new File(getCacheDir(), "audio_record.mp3").getAbsolutePath();
            this.mediaRecorder = new MediaRecorder();
            // The order source, format, encoder, output file, prepare is required by MediaRecorder.
            this.mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            this.mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            this.mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            this.mediaRecorder.setOutputFile(this.audioFilePath);
            this.mediaRecorder.prepare();
            this.mediaRecorder.start();
            // The flag and the UI switch only after start succeeds. A failed prepare therefore
            // leaves the button offering to record again.
            this.isRecording = true;
            this.btnRecord.setImageResource(R.drawable.ic_stop);
            this.tvRecordStatus.setText(R.string.status_recording);
            this.btnPlay.setVisibility(View.GONE);
            this.recordingProgress.setVisibility(View.VISIBLE);
            // Recording stops on its own after three seconds
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public final void run() {
                    AddWordActivity.this.onRecordingTimeout();
                }
            }, 3000L);
        } catch (IOException e) {
            // The recorder was created before prepare failed, so it is released here. None of the
            // recording UI has been changed yet.
            this.mediaRecorder.release();
            this.mediaRecorder = null;
            Toast.makeText(this, R.string.error_recording_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void onRecordingTimeout() {
        if (this.isRecording) {
            stopRecording();
        }
    }

    private void stopRecording() {
        // A tap and the three-second timer can both land here, and only the first one proceeds.
        if (!this.isRecording) {
            return;
        }
        try {
            // Stopping finalises the file before release. The file is read only after this point,
            // so it holds the complete clip.
            this.mediaRecorder.stop();
            this.mediaRecorder.release();
            this.mediaRecorder = null;
            this.isRecording = false;
            File audioFile = new File(this.audioFilePath);
            // The buffer is sized from the file length. A clip of about three seconds stays far
            // within the int range of this cast.
            byte[] recordedData = new byte[(int) audioFile.length()];
            FileInputStream fis = new FileInputStream(audioFile);
            fis.read(recordedData);
            fis.close();
            // Any earlier take is replaced only after the new file has been read. The file is then
            // deleted because the bytes now live in memory.
            this.audioData = recordedData;
            audioFile.delete();
            this.btnRecord.setImageResource(R.drawable.ic_mic);
            this.tvRecordStatus.setText(R.string.status_recorded);
            this.btnPlay.setVisibility(View.VISIBLE);
            this.recordingProgress.setVisibility(View.GONE);
            // The beep signals the end of recording.
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            toneGen.startTone(ToneGenerator.TONE_PROP_BEEP);
            // The beep plays on after startTone returns, so the generator is released once it ends.
            new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 500L);
        } catch (Exception e) {
            // A stop that fails, e.g. right after start with no audio yet, still ends the recording.
            if (this.mediaRecorder != null) {
                this.mediaRecorder.release();
                this.mediaRecorder = null;
                this.isRecording = false;
                this.btnRecord.setImageResource(R.drawable.ic_mic);
                this.recordingProgress.setVisibility(View.GONE);
                // Status and Play follow whether an earlier take survives. For example, a failed
                // second recording keeps the first one playable.
                this.tvRecordStatus.setText(this.audioData != null ? R.string.status_recorded : R.string.status_no_audio);
                this.btnPlay.setVisibility(this.audioData != null ? View.VISIBLE : View.GONE);
            }
            Toast.makeText(this, R.string.error_recording_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void playAudio() {
        if (this.audioData == null) {
            return;
        }
        try {
            // Releasing the old player first means a repeated tap does not leave two players
            // holding resources.
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            // The in-memory bytes are written back to a file so the player can be given a path.
            // The completion and error callbacks delete this file.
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
                public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    return AddWordActivity.this.onPlaybackError(tempFile, mediaPlayer, what, extra);
                }
            });
            // Returns at once. Playback begins in onPrepared, so the UI thread does not wait for
            // preparation.
            this.mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Toast.makeText(this, R.string.error_playback_failed, Toast.LENGTH_SHORT).show();
            // Play is only disabled once playback starts, so this keeps it usable for another try.
            this.btnPlay.setEnabled(true);
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
        }
    }

    /**
     * Runs when the clip finishes. It frees the player, removes the temporary file and lets Play
     * be tapped again.
     */
    private void onPlaybackCompletion(File tempFile, MediaPlayer mp) {
        mp.release();
        this.mediaPlayer = null;
        tempFile.delete();
        this.btnPlay.setEnabled(true);
    }

    private void onPlaybackPrepared(MediaPlayer mp) {
        mp.start();
        // Disabling Play while the sound runs stops further taps from restarting the clip partway
        // through.
        this.btnPlay.setEnabled(false);
    }

    private boolean onPlaybackError(File tempFile, MediaPlayer mp, int what, int extra) {
        mp.release();
        this.mediaPlayer = null;
        tempFile.delete();
        this.btnPlay.setEnabled(true);
        Toast.makeText(this, R.string.error_playback_failed, Toast.LENGTH_SHORT).show();
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener, which would release the player a second time.
        return true;
    }

    private void saveWord() {
        if (!validateInputs()) {
            return;
        }
        Word word = new Word();
        // The values are trimmed the same way validateInputs trimmed them, so a field that passed
        // as non-empty is stored without surrounding spaces.
        word.setWord(this.etWord.getText().toString().trim());
        word.setTranslation(this.etTranslation.getText().toString().trim());
        word.setExample(this.etExample.getText().toString().trim());
        word.setAudioData(this.audioData);
        word.setHandwritingData(this.handwritingData);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("word", word);
        // The caller reads the Word from the "word" extra.
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    private boolean validateInputs() {
        // Each text field is checked even after an earlier one fails, so every empty field shows
        // its error at once, and a field filled since the last attempt has its error cleared. For
        // example, an empty word with no audio shows the word error plus the audio toast and
        // returns false.
        boolean isValid = true;
        String word = this.etWord.getText().toString().trim();
        String translation = this.etTranslation.getText().toString().trim();
        String example = this.etExample.getText().toString().trim();
        if (word.isEmpty()) {
            this.tilWord.setError(getString(R.string.error_field_required));
            isValid = false;
        } else {
            this.tilWord.setError(null);
        }
        if (translation.isEmpty()) {
            this.tilTranslation.setError(getString(R.string.error_field_required));
            isValid = false;
        } else {
            this.tilTranslation.setError(null);
        }
        if (example.isEmpty()) {
            this.tilExample.setError(getString(R.string.error_field_required));
            isValid = false;
        } else {
            this.tilExample.setError(null);
        }
        if (this.audioData == null) {
            Toast.makeText(this, R.string.error_audio_required, Toast.LENGTH_SHORT).show();
            isValid = false;
        }
        // When handwriting is present, the result of the earlier checks stands. Without it, a
        // toast is shown and false is returned whatever the other fields hold.
        if (this.handwritingData != null) {
            return isValid;
        }
        Toast.makeText(this, R.string.error_handwriting_required, Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result carrying data replaces the handwriting. The EXTRA_HANDWRITING_DATA
        // extra must be image bytes that BitmapFactory can decode for the preview.
        if (requestCode == REQUEST_HANDWRITING && resultCode == RESULT_OK && data != null) {
            // A result without this extra gives null here. In that case the preview and status
            // text are left as they were.
            this.handwritingData = data.getByteArrayExtra(HandwritingActivity.EXTRA_HANDWRITING_DATA);
            if (this.handwritingData != null) {
                // The decoded bitmap is only used for the preview. The raw bytes are what saveWord
                // stores in the Word.
                Bitmap bitmap = BitmapFactory.decodeByteArray(this.handwritingData, 0, this.handwritingData.length);
                this.ivHandwriting.setImageBitmap(bitmap);
                this.tvHandwritingStatus.setText(R.string.status_has_handwriting);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On grant, recording starts at once without another tap.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults array means the request was interrupted, so it counts as a
            // denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                Toast.makeText(this, R.string.error_permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up behaves like Back. No setResult call is made on this path, so the caller receives
            // a cancelled result.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Releases the player and any unfinished recorder. A recording still in progress is
        // dropped without its file being read into audioData.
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
