/*
 * Runs a single vocabulary screen in one of three modes, add, edit or review, chosen by the
 * intent, where each word has a translation, an example sentence, a short microphone recording and
 * a handwriting image. onCreate must call initViews, initData and setupListeners in that order,
 * since data loading fills the looked-up views and the mode decides which buttons appear and what
 * they do. Recorded audio and handwriting bytes live in shared fields that recording, playback,
 * the drawing screen's result, both validators and saving all read or write. In review mode a
 * shuffled queue of word ids is consumed by showNextWord, which records a review, updates the
 * previous word's maturity and reveals one random part of the next word for the user to answer
 * around. The DAOs opened in initData, and the recorder, player and popups, are released in
 * onDestroy.
 */
package com.evtara.crazyvocabularies.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.dao.ReviewRecordDao;
import com.evtara.crazyvocabularies.dao.WordDao;
import com.evtara.crazyvocabularies.model.Word;
import com.evtara.crazyvocabularies.util.ByteArrayMediaDataSource;
import com.evtara.crazyvocabularies.util.HandwritingImageGenerator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class HandleWordActivity extends AppCompatActivity {
    /**
     * Intent extra keys; EXTRA_MODE carries one of the MODE_ constants, and EXTRA_WORD_ID is read
     * only in edit mode.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_WORD_ID = "word_id";
    public static final String EXTRA_WORD_IDS = "word_ids";
    /**
     * Mode values decide the title in onCreate, the visible buttons in initViews and the click
     * handlers in setupListeners.
     */
    public static final int MODE_ADD = 1;
    public static final int MODE_EDIT = 2;
    public static final int MODE_REVIEW = 3;
    
    // 单词成熟度相关常量
    public static final int MATURITY_MASTERED = 100;
    /**
     * Maturity holds a review-day count below MATURITY_THRESHOLD, MATURITY_MASTERED once that
     * count reaches the threshold, or MATURITY_REMEMBERED after the Remembered button; both 100
     * and 101 are at or above MATURITY_MASTERED, so showNextWord stops recalculating them.
     */
    private static final int MATURITY_REMEMBERED = 101;
    private static final int MATURITY_THRESHOLD = 30;
    
    /**
     * Set once in onCreate and never changed afterwards.
     */
    private int currentMode;
    /**
     * Review queue of word ids, consumed from the front by showNextWord and rebuilt from the DAO
     * when it runs empty; it stays null outside review mode.
     */
    private List<Long> wordIds;
    /**
     * Id of the word being edited or reviewed; in edit mode a value of -1 from the intent ends the
     * screen.
     */
    private long currentWordId;
    
    // UI Components
    private TextInputLayout tilWord, tilTranslation, tilExample;
    private TextInputEditText etWord, etTranslation, etExample;
    private ImageButton ibRecord, ibPlay;
    private TextView tvRecordStatus;
    private ProgressBar recordingProgress;
    private ImageView ivHandwriting;
    private TextView tvHandwritingStatus;
    /**
     * Only btnCenter shows in add mode; btnLeft and btnRight show in edit and review mode, with
     * their labels and actions depending on the mode.
     */
    private Button btnLeft, btnRight, btnCenter;

    // Services
    private WordDao wordDao;
    private ReviewRecordDao reviewRecordDao;

    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    /**
     * True only between a successful recorder start and its stop; both the record button and the
     * auto-stop task read it to decide whether to stop.
     */
    private boolean isRecording = false;
    /**
     * Cache file the recorder writes to; the same path is reused for each take and deleted in
     * onDestroy.
     */
    private File audioFile;
    /**
     * Bytes of the current clip, filled from the recorder file or from a stored word; both
     * validators require it to be non-null and non-empty.
     */
    private byte[] audioData;
    /**
     * Encoded image bytes, set from a stored word or from the drawing screen's result, and decoded
     * to a bitmap only for display.
     */
    private byte[] handwritingData;
    /**
     * Word loaded from the DAO; in review it is the answer the inputs are checked against, and
     * showNextWord writes it back with a new maturity.
     */
    private Word currentWord;

    /**
     * Carries only the recording auto-stop task, so clearing all of its callbacks cancels just
     * that task.
     */
    private Handler handler = new Handler();
    private static final int MAX_RECORD_DURATION = 3000; // 最大录音时间（毫秒）

    /**
     * Kept in a field so onRequestPermissionsResult and onDestroy can dismiss it.
     */
    private AlertDialog permissionExplanationDialog; // 权限说明对话框

    /**
     * Preferences file and key storing the user's choice never to see the review guide popup
     * again.
     */
    private static final String PREF_NAME = "review_guide";
    private static final String PREF_KEY_DONT_SHOW_GUIDE = "dont_show_guide";

    /**
     * Latest guide popup; a new one is created for each shown word and dismissed after
     * GUIDE_DISPLAY_DURATION or in onDestroy.
     */
    private PopupWindow guidePopup;  // 复习引导弹窗
    private static final long GUIDE_DISPLAY_DURATION = 3000; // 引导显示持续时间（3秒）

    /**
     * Matched in onRequestPermissionsResult to resume recording after the microphone grant;
     * distinct from REQUEST_HANDWRITING, which is 1001.
     */
    private static final int PERMISSION_REQUEST_CODE = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_handle_word);

        // A missing mode extra falls back to add mode.
        currentMode = getIntent().getIntExtra(EXTRA_MODE, MODE_ADD);
        switch (currentMode) {
            case MODE_ADD:
                setTitle(R.string.title_add_word);
                break;
            case MODE_EDIT:
                setTitle(R.string.title_edit_word);
                break;
            case MODE_REVIEW:
                setTitle(R.string.title_review_word);
                break;
        }

        // Order matters: initData fills views that initViews looks up, and in review mode it
        // already shows the first word; setupListeners then binds the buttons for the chosen mode.
        initViews();
        initData();
        setupListeners();
        if (currentMode == MODE_REVIEW) {
            // The generator gets its own thread so its work stays off the UI thread; it receives
            // this activity as its context.
            new Thread(() -> {
                new HandwritingImageGenerator(HandleWordActivity.this).generateAndSave();
            }).start();
        }
    }

    /**
     * Looks up every view, resets the audio and handwriting areas to their empty state, and shows
     * the button set for the current mode.
     */
    private void initViews() {
        tilWord = findViewById(R.id.tilWord);
        tilTranslation = findViewById(R.id.tilTranslation);
        tilExample = findViewById(R.id.tilExample);
        etWord = findViewById(R.id.etWord);
        etTranslation = findViewById(R.id.etTranslation);
        etExample = findViewById(R.id.etExample);
        
        ibRecord = findViewById(R.id.ibRecord);
        ibPlay = findViewById(R.id.ibPlay);
        tvRecordStatus = findViewById(R.id.tvRecordStatus);
        recordingProgress = findViewById(R.id.recordingProgress);
        
        ivHandwriting = findViewById(R.id.ivHandwriting);
        tvHandwritingStatus = findViewById(R.id.tvHandwritingStatus);
        
        btnLeft = findViewById(R.id.btnLeft);
        btnRight = findViewById(R.id.btnRight);
        btnCenter = findViewById(R.id.btnCenter);

        // Play stays hidden until audioData holds bytes; updateAudioUI toggles it from then on.
        ibPlay.setVisibility(View.GONE);
        recordingProgress.setVisibility(View.GONE);
        tvRecordStatus.setText(R.string.status_no_audio);
        tvHandwritingStatus.setText(R.string.status_no_handwriting);

        switch (currentMode) {
            case MODE_ADD:
                btnLeft.setVisibility(View.GONE);
                btnRight.setVisibility(View.GONE);
                btnCenter.setVisibility(View.VISIBLE);
                btnCenter.setText(R.string.btn_save);
                break;
            case MODE_EDIT:
                btnCenter.setVisibility(View.GONE);
                btnLeft.setVisibility(View.VISIBLE);
                btnRight.setVisibility(View.VISIBLE);
                btnLeft.setText(R.string.delete);
                btnRight.setText(R.string.btn_save);
                break;
            case MODE_REVIEW:
                btnCenter.setVisibility(View.GONE);
                btnLeft.setVisibility(View.VISIBLE);
                btnRight.setVisibility(View.VISIBLE);
                btnLeft.setText(R.string.remembered);
                btnRight.setText(R.string.next);
                break;
        }
    }

    /**
     * Opens both DAOs before any query; they stay open until onDestroy. Add mode needs nothing
     * loaded, so it has no case here.
     */
    private void initData() {
        wordDao = new WordDao(this);
        reviewRecordDao = new ReviewRecordDao(this);
        wordDao.open();
        reviewRecordDao.open();

        switch (currentMode) {
            case MODE_EDIT:
                // finish only schedules the close, so onCreate still goes on to setupListeners
                // after this return.
                currentWordId = getIntent().getLongExtra(EXTRA_WORD_ID, -1);
                if (currentWordId == -1) {
                    finish();
                    return;
                }
                
                // 加载单词数据，填充表单
                currentWord = wordDao.getWordById(currentWordId);
                // If no word is found for the id, the form simply stays empty.
                if (currentWord != null) {
                    etWord.setText(currentWord.getWord());
                    // The word cannot change in edit mode; saveWord copies it from currentWord
                    // rather than from this field.
                    etWord.setEnabled(false); // 编辑模式下不允许修改单词
                    etTranslation.setText(currentWord.getTranslation());
                    etExample.setText(currentWord.getExample());
                    
                    // 加载音频和手写数据
                    audioData = currentWord.getAudioData();
                    handwritingData = currentWord.getHandwritingData();
                    
                    // 更新UI
                    updateAudioUI();
                    updateHandwritingUI();
                }
                break;
            case MODE_REVIEW:
                // 从头开始获取未掌握的单词ID
                wordIds = getShuffledUnmatureWordIds();
                if (wordIds.isEmpty()) {
                    Toast.makeText(this, R.string.no_words_to_review, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // currentWord is still null here, so this first call writes no review record.
                showNextWord();
                break;
        }
    }

    private void setupListeners() {
        // The same button toggles; startRecording may return early to ask for the microphone
        // permission, in which case isRecording stays false.
        ibRecord.setOnClickListener(v -> {
            if (isRecording) {
                stopRecording();
            } else {
                startRecording();
            }
        });

        ibPlay.setOnClickListener(v -> {
            if (audioData != null) {
                playAudio();
            }
        });

        ivHandwriting.setOnClickListener(v -> {
            Intent intent = new Intent(this, HandwritingActivity.class);
            // Existing handwriting is passed along so the drawing screen can start from it; the
            // result comes back in onActivityResult.
            if (handwritingData != null) {
                intent.putExtra("handwriting_data", handwritingData);
            }
            startActivityForResult(intent, REQUEST_HANDWRITING);
        });

        switch (currentMode) {
            case MODE_ADD:
                btnCenter.setOnClickListener(v -> saveWord());
                break;
            case MODE_EDIT:
                btnLeft.setOnClickListener(v -> {
                    showDeleteConfirmDialog();
                });
                btnRight.setOnClickListener(v -> saveWord());
                break;
            case MODE_REVIEW:
                // Remembered is accepted only after the user's answers pass the same checks as
                // Next.
                btnLeft.setOnClickListener(v -> {
                    if (validateReviewInput()) {
                        markAsRemembered();
                    }
                });
                btnRight.setOnClickListener(v -> {
                    if (validateReviewInput()) {
                        // Clears the user's answers; showNextWord then records the review of
                        // currentWord and clears again after picking the next word.
                        clearAllFields();  // 清除所有字段
                        showNextWord();
                    }
                });
                break;
        }
    }

    /**
     * Checks every required part and reports all failures at once instead of stopping at the
     * first; errors left from an earlier attempt are cleared first. Example: word filled,
     * translation empty and no audio gives an inline translation error, an audio toast, and false.
     */
    private boolean validateSaveInput() {
        String word = etWord.getText().toString().trim();
        String translation = etTranslation.getText().toString().trim();
        String example = etExample.getText().toString().trim();
        boolean isValid = true;

        tilWord.setError(null);
        tilTranslation.setError(null);
        tilExample.setError(null);

        if (word.isEmpty()) {
            tilWord.setError(getString(R.string.error_word_required));
            isValid = false;
        }

        if (translation.isEmpty()) {
            tilTranslation.setError(getString(R.string.error_translation_required));
            isValid = false;
        }

        if (example.isEmpty()) {
            tilExample.setError(getString(R.string.error_example_required));
            isValid = false;
        }

        // Audio and handwriting have no input layout, so their failures show as toasts, and both
        // can appear one after another.
        if (audioData == null || audioData.length == 0) {
            Toast.makeText(this, R.string.error_audio_required, Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        if (handwritingData == null || handwritingData.length == 0) {
            Toast.makeText(this, R.string.error_handwriting_required, Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        return isValid;
    }

    /**
     * Checks the user's answer against currentWord: the word must match exactly after trimming,
     * case included; the translation only has to be a substring of the stored one; the example
     * only has to be non-empty; and a recording and a drawing must exist, which a revealed hint
     * also satisfies.
     */
    private boolean validateReviewInput() {
        String word = etWord.getText().toString().trim();
        String translation = etTranslation.getText().toString().trim();
        String example = etExample.getText().toString().trim();
        boolean isValid = true;

        tilWord.setError(null);
        tilTranslation.setError(null);
        tilExample.setError(null);

        // 检查单词是否正确
        if (!word.equals(currentWord.getWord())) {
            tilWord.setError(getString(R.string.error_word_mismatch));
            isValid = false;
        }

        // 检查翻译是否正确
        if (translation.isEmpty()) {
            tilTranslation.setError(getString(R.string.error_translation_required));
            isValid = false;
        } else if (!currentWord.getTranslation().contains(translation)) {
            tilTranslation.setError(getString(R.string.error_translation_mismatch));
            isValid = false;
        }

        // 检查例句是否填写
        if (example.isEmpty()) {
            tilExample.setError(getString(R.string.error_example_required));
            isValid = false;
        }

        // 检查录音
        if (audioData == null || audioData.length == 0) {
            Toast.makeText(this, R.string.error_audio_required, Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        // 检查手写
        if (handwritingData == null || handwritingData.length == 0) {
            Toast.makeText(this, R.string.error_handwriting_required, Toast.LENGTH_SHORT).show();
            isValid = false;
        }

        return isValid;
    }

    /**
     * First closes out the word on screen, then takes the next id from the queue and reveals one
     * random part of it as a hint. Called from initData, the Next button and markAsRemembered.
     */
    private void showNextWord() {
        // 更新当前单词的状态和复习记录
        if (currentWord != null) {
            // 插入复习记录
            reviewRecordDao.insertReviewRecord(currentWord.getId());
            
            // 如果单词未完全掌握，根据复习天数计算新的状态
            if (currentWord.getMaturity() < MATURITY_MASTERED) {
                // 计算当前单词的复习天数
                int reviewCount = reviewRecordDao.calculateReviewDays(currentWord.getId());
                
                // 如果天数未达到掌握要求，更新天数状态
                if (reviewCount < MATURITY_THRESHOLD) {
                    // 更新单词状态为复习天数
                    currentWord.setMaturity(reviewCount);
                } else {
                    // 达到30天时，标记为已掌握
                    currentWord.setMaturity(MATURITY_MASTERED);
                }
                
                wordDao.updateWord(currentWord);
            }
        }

        // When the queue is drained it is rebuilt from the DAO, so words can return in a new
        // shuffled round; review ends only when the rebuilt list is empty.
        if (wordIds.isEmpty()) {
            wordIds = getShuffledUnmatureWordIds();
            if (wordIds.isEmpty()) {
                Toast.makeText(this, R.string.no_words_to_review, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
                return;
            }
        }

        // 获取下一个单词
        currentWordId = wordIds.remove(0);
        currentWord = wordDao.getWordById(currentWordId);

        // No answer or media from the previous word may remain before the hint is placed.
        clearAllFields();  // 先清除所有字段

        Random random = new Random();
        // nextInt(5) returns 0 to 4 inclusive, each value revealing exactly one part of the word,
        // so the user must supply the other four.
        int testType = random.nextInt(5);  // 5种测试类型 (0-4)
        
        View guideTarget = null;
        switch (testType) {
            case 0:  // 显示单词
                etWord.setText(currentWord.getWord());
                guideTarget = etWord;
                break;
            case 1:  // 显示翻译
                etTranslation.setText(currentWord.getTranslation());
                guideTarget = etTranslation;
                break;
            case 2:  // 显示例句
                etExample.setText(currentWord.getExample());
                guideTarget = etExample;
                break;
            case 3:  // 提供音频
                // A revealed recording or drawing also fills the shared field, so it meets the
                // media checks in validateReviewInput without any user input.
                audioData = currentWord.getAudioData();
                updateAudioUI();
                guideTarget = ibPlay;
                break;
            case 4:  // 显示手写
                handwritingData = currentWord.getHandwritingData();
                updateHandwritingUI();
                guideTarget = ivHandwriting;
                break;
        }

        // The guide points at whichever view now holds the hint.
        if (guideTarget != null) {
            showGuideIfNeeded(guideTarget);
        }
    }

    /**
     * Builds a new Word from the form and the shared media, then inserts it in add mode or updates
     * it by id in edit mode; the screen closes with RESULT_OK only on success and otherwise stays
     * open with a toast.
     */
    private void saveWord() {
        if (!validateSaveInput()) {
            return;
        }

        Word word = new Word();
        
        if (currentMode == MODE_EDIT) {
            // 编辑模式：保持原始ID和单词
            word.setId(currentWordId);
            word.setWord(currentWord.getWord());
            // 保持单词的原有状态
            word.setMaturity(currentWord.getMaturity());
        } else {
            // 新增模式：使用新输入的单词
            word.setWord(etWord.getText().toString().trim());
            // A new word starts at 0 review days, the bottom of the maturity scale.
            word.setMaturity(0);  // 新单词初始状态为0天
        }

        word.setTranslation(etTranslation.getText().toString().trim());
        word.setExample(etExample.getText().toString().trim());
        word.setAudioData(audioData);
        word.setHandwritingData(handwritingData);

        boolean success;
        if (currentMode == MODE_EDIT) {
            success = wordDao.updateWord(word);
        } else {
            long newId = wordDao.insertWord(word);
            Log.d("HandleWordActivity", "newId: " + newId);
            // Only an id of -1 counts as a failed insert here.
            success = newId != -1;
        }

        if (success) {
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.save_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets MATURITY_REMEMBERED and saves before moving on; if the update fails the word stays on
     * screen with a toast. showNextWord then records one more review for it but leaves the new
     * maturity alone, since 101 is not below MATURITY_MASTERED.
     */
    private void markAsRemembered() {
        currentWord.setMaturity(MATURITY_REMEMBERED);
        if (wordDao.updateWord(currentWord)) {
            // 检查是否还有未掌握的单词
            wordIds = getShuffledUnmatureWordIds();
            if (wordIds.isEmpty()) {
                Toast.makeText(this, R.string.no_words_to_review, Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK);
                finish();
            } else {
                clearAllFields();
                showNextWord();
            }
        } else {
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets both text and media, then refreshes the media views so the play button and
     * handwriting image match the cleared fields.
     */
    private void clearAllFields() {
        etWord.setText("");
        etTranslation.setText("");
        etExample.setText("");
        audioData = null;
        handwritingData = null;
        updateAudioUI();
        updateHandwritingUI();
        // 清除错误提示
        tilWord.setError(null);
        tilTranslation.setError(null);
        tilExample.setError(null);
    }

    /**
     * An empty array counts as no audio, the same rule the validators apply.
     */
    private void updateAudioUI() {
        if (audioData != null && audioData.length > 0) {
            ibPlay.setVisibility(View.VISIBLE);
            tvRecordStatus.setText(R.string.status_recorded);
        } else {
            ibPlay.setVisibility(View.GONE);
            tvRecordStatus.setText(R.string.status_no_audio);
        }
    }

    private void updateHandwritingUI() {
        if (handwritingData != null && handwritingData.length > 0) {
            // 将字节数组转换为Bitmap并显示
            Bitmap bitmap = BitmapFactory.decodeByteArray(handwritingData, 0, handwritingData.length);
            ivHandwriting.setScaleType(ImageView.ScaleType.FIT_CENTER);
            ivHandwriting.setImageBitmap(bitmap);
            tvHandwritingStatus.setText(R.string.status_has_handwriting);
        } else {
            ivHandwriting.setScaleType(ImageView.ScaleType.CENTER);
            ivHandwriting.setImageResource(R.drawable.ic_draw);
            tvHandwritingStatus.setText(R.string.status_no_handwriting);
        }
    }

    /**
     * Request code for the drawing screen, compared in onActivityResult.
     */
    private static final int REQUEST_HANDWRITING = 1001;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A cancelled drawing skips this branch and leaves the previous handwriting in place.
        if (resultCode == RESULT_OK && requestCode == REQUEST_HANDWRITING) {
            handwritingData = data.getByteArrayExtra("handwriting_data");
            updateHandwritingUI();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending auto-stop before releasing the recorder and player, closes both
        // DAOs, removes the cached recording, and dismisses any open popup or dialog so no window
        // outlives the activity.
        super.onDestroy();
        // 释放资源
        handler.removeCallbacksAndMessages(null);
        if (wordDao != null) {
            wordDao.close();
        }
        if (reviewRecordDao != null) {
            reviewRecordDao.close();
        }
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        if (audioFile != null && audioFile.exists()) {
            audioFile.delete();
        }
        if (guidePopup != null && guidePopup.isShowing()) {
            guidePopup.dismiss();
            guidePopup = null;
        }
        // 关闭权限说明对话框
        if (permissionExplanationDialog != null && permissionExplanationDialog.isShowing()) {
            permissionExplanationDialog.dismiss();
            permissionExplanationDialog = null;
        }
    }

    // 显示权限说明对话框
    private void showPermissionExplanationDialog(String content) {
        // 使用布局文件
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission_explanation, null);
        // The dialog cannot be cancelled by the user; it is dismissed when the permission result
        // arrives or in onDestroy.
        TextView tvContent = dialogView.findViewById(R.id.tv_content);
        tvContent.setText(content);
        
        // 创建对话框
        permissionExplanationDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create();

        // 设置对话框窗口属性
        Window window = permissionExplanationDialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            Resources resources = getResources();
            DisplayMetrics dm = resources.getDisplayMetrics();
            // 将宽度设置为屏幕的百分之 67
            int width = (int) (dm.widthPixels * 0.67);
            layoutParams.width = width;
            // The changed width only takes effect once the attributes are written back with
            // setAttributes.
            window.setAttributes(layoutParams);
            // 设置对话框位置在顶部
            window.setGravity(Gravity.TOP);
            // 设置窗口动画
            window.setWindowAnimations(R.style.DialogAnimation);
        }

        // 显示对话框
        permissionExplanationDialog.show();
    }

    /**
     * Without the microphone permission it shows an explanation, asks for the permission and
     * returns, and onRequestPermissionsResult calls it again after a grant. Otherwise it records
     * from the microphone into the cache file, beeps, and schedules an automatic stop after
     * MAX_RECORD_DURATION.
     */
    private void startRecording() {
        // 检查录音权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) 
                != PackageManager.PERMISSION_GRANTED) {
            // 显示权限说明对话框
            showPermissionExplanationDialog(getString(R.string.record_audio_permission_explanation_content));
            // 请求权限
            ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.RECORD_AUDIO}, 
                    PERMISSION_REQUEST_CODE);
            return;
        }
        
        try {
            // 创建临时文件
            audioFile = new File(getCacheDir(), "temp_audio.mp3");
            
            // 如果文件已存在，先删除
            if (audioFile.exists()) {
                // Any previous take is removed so the recorder starts from an empty file.
                audioFile.delete();
            }

            // 初始化MediaRecorder
            mediaRecorder = new MediaRecorder();
            // MediaRecorder needs this call order: source, output format, encoder and file, then
            // prepare and start.
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(audioFile.getAbsolutePath());

            // 准备录音
            mediaRecorder.prepare();
            mediaRecorder.start();
            
            // Recording state and UI change only after start succeeds; a thrown IOException skips
            // them.
            isRecording = true;
            ibRecord.setImageResource(R.drawable.ic_stop);
            recordingProgress.setVisibility(View.VISIBLE);
            tvRecordStatus.setText(R.string.status_recording);
            // Play is hidden while recording, even if an earlier clip is still in audioData.
            ibPlay.setVisibility(View.GONE);

            // 播放开始录音提示音
            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
            toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP);
            // The beep plays on after startTone returns, so the generator is released once it ends.
            new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 500L);

            // 设置最大录音时长，先取消上一次录音遗留的自动停止任务
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When the 3000 ms delay ends, the task stops only a recording that is still
                    // running, so an earlier manual stop turns it into a no-op.
                    if (isRecording) {
                        stopRecording();
                    }
                }
            }, MAX_RECORD_DURATION);

        } catch (IOException e) {
            e.printStackTrace();
            // The recorder is released and cleared so the next tap builds a fresh one; isRecording
            // was never set.
            mediaRecorder.release();
            mediaRecorder = null;
            Toast.makeText(this, R.string.error_recording_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stops and frees the recorder, then reads the whole cache file into audioData so the clip
     * lives in memory for playback and saving. It does nothing when no recorder exists, so the
     * auto-stop and a manual tap cannot both stop the same recording.
     */
    private void stopRecording() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
                mediaRecorder.release();
                mediaRecorder = null;
                // The file is read only after stop has finished writing it, so its length is
                // final.
                isRecording = false;

                // 读取录音文件为字节数组
                FileInputStream fis = new FileInputStream(audioFile);
                // The buffer is sized from the file length after stop, cast to int.
                byte[] audioBuffer = new byte[(int) audioFile.length()];
                fis.read(audioBuffer);
                fis.close();

                // 更新UI
                audioData = audioBuffer;
                ibRecord.setImageResource(R.drawable.ic_mic);
                recordingProgress.setVisibility(View.GONE);
                updateAudioUI();

                // 播放结束录音提示音
                ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
                toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP2);
                new Handler(Looper.getMainLooper()).postDelayed(toneGenerator::release, 500L);

            } catch (Exception e) {
                e.printStackTrace();
                // A stop that fails, e.g. right after start with no audio yet, still ends the
                // recording.
                if (mediaRecorder != null) {
                    mediaRecorder.release();
                    mediaRecorder = null;
                    isRecording = false;
                    ibRecord.setImageResource(R.drawable.ic_mic);
                    recordingProgress.setVisibility(View.GONE);
                    updateAudioUI();
                }
                Toast.makeText(this, R.string.error_recording_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Plays audioData straight from memory through ByteArrayMediaDataSource, so no file is needed;
     * an earlier player is released first so only one plays at a time.
     */
    private void playAudio() {
        if (audioData == null || audioData.length == 0) {
            return;
        }

        try {
            // 确保之前的MediaPlayer已释放
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(new ByteArrayMediaDataSource(audioData));

            mediaPlayer.prepare();
            mediaPlayer.start();

            // The player releases itself when playback ends and clears the field, so a later tap
            // or onDestroy does not release it twice.
            mediaPlayer.setOnCompletionListener(mp -> {
                mp.release();
                mediaPlayer = null;
            });

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_playback_failed, Toast.LENGTH_SHORT).show();
            // On failure the partly set-up player is released and cleared.
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    // 权限请求结果回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the microphone request is handled; an empty grantResults, as when the request is
        // interrupted, counts as a denial.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 关闭权限说明对话框
            if (permissionExplanationDialog != null && permissionExplanationDialog.isShowing()) {
                permissionExplanationDialog.dismiss();
            }
            
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // After a grant, startRecording passes the permission check and records right
                // away.
                startRecording();
            } else {
                Toast.makeText(this, R.string.error_permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletion runs only from the positive button; cancel just closes the dialog.
     */
    private void showDeleteConfirmDialog() {
        new AlertDialog.Builder(this)
            .setTitle(R.string.confirm_delete)
            .setMessage(R.string.confirm_delete_message)
            .setPositiveButton(R.string.delete, (dialog, which) -> {
                deleteWord();
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void deleteWord() {
        // Deletes by the id taken from the intent; a false result keeps the screen open.
        if (wordDao.deleteWord(currentWordId)) {
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.delete_failed, Toast.LENGTH_SHORT).show();
        }
    }

    // 获取随机排序的未掌握单词ID列表
    private List<Long> getShuffledUnmatureWordIds() {
        // Passes 0, -1 and MATURITY_MASTERED to the DAO query as they stand, keeps only the ids
        // and shuffles them, so each round visits the returned words in a new random order; an
        // empty result gives an empty list. The local list shadows the field, and callers assign
        // the result themselves.
        List<Word> unmatureWords = wordDao.getUnMatureWords(0, -1, MATURITY_MASTERED);
        List<Long> wordIds = new ArrayList<>();
        for (Word word : unmatureWords) {
            wordIds.add(word.getId());
        }
        Collections.shuffle(wordIds);  // 随机打乱顺序
        return wordIds;
    }

    /**
     * Shows a short-lived pointer popup next to the hint view unless the user has chosen never to
     * see it again.
     */
    private void showGuideIfNeeded(View anchorView) {
        // 检查是否已选择不再显示
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean dontShow = preferences.getBoolean(PREF_KEY_DONT_SHOW_GUIDE, false);
        
        if (dontShow) {
            return;
        }

        // 确保 view 已布局完成
        anchorView.post(() -> {
            // 创建弹出视图
            View popupView = getLayoutInflater().inflate(R.layout.popup_review_guide, null);
            
            // 创建 PopupWindow
            guidePopup = new PopupWindow(
                popupView,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            );
            
            // 设置弹出窗口背景
            guidePopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Below, showAsDropDown shifts the popup right by a quarter of the anchor width plus
            // 10 and up by the anchor height minus 15, overlapping the anchor: a 400 by 120 anchor
            // gives x = 110 and y = -105.
            guidePopup.setAnimationStyle(android.R.style.Animation_Dialog);

            // 设置不再显示引导的选项
            CheckBox cbDontShowAgain = popupView.findViewById(R.id.cbDontShowAgain);
            // Checking the box saves the choice at once with apply; unchecking writes nothing, and
            // the popup already shown stays up until its timer ends.
            cbDontShowAgain.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean(PREF_KEY_DONT_SHOW_GUIDE, true)
                        .apply();
                }
            });

            // 显示弹出窗口
            guidePopup.showAsDropDown(anchorView,
                anchorView.getWidth() / 4 + 10,  // x偏移
                -anchorView.getHeight() + 15  // y偏移
            );

            // 3 秒后自动隐藏
            new Handler().postDelayed(() -> {
                // The field is read when the timer fires, so a popup that is already gone is left
                // alone.
                if (guidePopup != null && guidePopup.isShowing()) {
                    guidePopup.dismiss();
                }
            }, GUIDE_DISPLAY_DURATION); // 3秒后隐藏引导
        });
    }
}
