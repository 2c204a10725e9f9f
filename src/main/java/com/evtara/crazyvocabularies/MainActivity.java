/*
 * Shows the words not yet mastered in a two-column grid and sends taps to the add, edit and review
 * screens, reloading the grid whenever one of them returns success. Startup is gated: until the
 * bundled privacy policy is accepted, onCreate and onResume skip initializeFeatures, so the
 * adapter, DAO and calendar manager stay null. Words arrive in pages from a background thread. The
 * scroll listener, refreshUI and the load callback share isLoading, hasMoreData and currentPage.
 * Overlay, notification and calendar permissions are each asked at most once, tracked by boolean
 * flags in the app_settings preferences, and every path goes on to its screen whether or not the
 * permission was granted.
 */
package com.evtara.crazyvocabularies;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evtara.crazyvocabularies.activity.AllRememberedActivity;
import com.evtara.crazyvocabularies.activity.HandleWordActivity;
import com.evtara.crazyvocabularies.adapter.WordAdapter;
import com.evtara.crazyvocabularies.calendar.CalendarReminderManager;
import com.evtara.crazyvocabularies.dao.WordDao;
import com.evtara.crazyvocabularies.model.Word;
import com.evtara.crazyvocabularies.notification.NotificationHelper;
import com.evtara.crazyvocabularies.service.FloatingWordService;
import com.evtara.crazyvocabularies.service.ReminderService;
import com.evtara.crazyvocabularies.view.GridSpacingItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Home screen of unmatured words shown as a two-column grid, with paged loading and gates for the
 * privacy policy, overlay, notification and calendar permissions. The database handle is closed in
 * onPause, or when a page load running then ends, and reopened on demand through ensureDbOpen, so
 * every DAO call here must be preceded by ensureDbOpen.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";
    /**
     * Request codes checked in onActivityResult; a RESULT_OK from any of these three reloads the
     * grid from page zero.
     */
    private static final int REQUEST_ADD_WORD = 1;
    private static final int REQUEST_EDIT_WORD = 2;
    private static final int REQUEST_REVIEW_WORDS = 3;
    /**
     * Codes passed to requestPermissions and dispatched in onRequestPermissionsResult.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 100;
    private static final int REQUEST_CALENDAR_PERMISSION = 102;
    /**
     * Also the page-full test: a page returning exactly this many rows means another may follow.
     */
    private static final int PAGE_SIZE = 20; // 每页加载的单词数量
    /**
     * Adding is blocked once getNewWordsCount reaches this value: 19 still opens the add screen,
     * 20 does not.
     */
    private static final int MAX_NEW_WORDS = 20; // 最大新词数量
    /**
     * Keys in the app_settings preferences file; each flag is set before its prompt shows, so the
     * prompt appears at most once.
     */
    private static final String PREF_OVERLAY_PERMISSION_REQUESTED = "overlay_permission_requested";
    private static final String PREF_NOTIFICATION_PERMISSION_REQUESTED = "notification_permission_requested";
    private static final String PREF_CALENDAR_PERMISSION_REQUESTED = "calendar_permission_requested";
    private static final String PREF_STORAGE_PERMISSION_REQUESTED = "storage_permission_requested";
    private static final String PREF_PRIVACY_AGREED = "privacy_agreed";

    private WordAdapter wordAdapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView tvRememberedCount;

    /**
     * Allows one page load at a time; set before the query starts and cleared on the UI thread
     * when its results are applied.
     */
    private boolean isLoading = false;
    /**
     * Becomes false after a page shorter than PAGE_SIZE, which stops scroll-triggered loads until
     * a first load resets it.
     */
    private boolean hasMoreData = true;
    /**
     * Index of the next page to fetch; the query offset is currentPage * PAGE_SIZE.
     */
    private int currentPage = 0;
    private static final int REQUEST_OVERLAY_PERMISSION = 101;
    private static final int REQUEST_STORAGE_PERMISSION = 103;

    private CalendarReminderManager calendarReminderManager;

    private WordDao wordDao; // 声明一个 WordDao 对象
    /**
     * Kept so onRequestPermissionsResult can dismiss it, since it is built non-cancelable.
     */
    private AlertDialog permissionExplanationDialog;

    private PrivacyPolicyManager privacyPolicyManager;
    /**
     * Kept so onDestroy can dismiss a policy dialog that is still showing.
     */
    private AlertDialog privacyDialog;

    /**
     * Runs when the user returns from the system overlay settings screen; the result code is
     * ignored and the permission is read again directly. The requested flag is already set by
     * then, so startAddWordActivity skips the overlay prompt and goes on to the new-word limit
     * check.
     */
    private final ActivityResultLauncher<Intent> overlayPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        Log.d(TAG, "onActivityResult: REQUEST_OVERLAY_PERMISSION");
                        if (Settings.canDrawOverlays(this)) {
                            startFloatingService();
                        }
                        startAddWordActivity();
                    }
            );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        privacyPolicyManager = new PrivacyPolicyManager(this);
        
        // 检查是否需要显示隐私政策
        if (privacyPolicyManager.needsToShowPrivacyPolicy()) {
            // Returning here leaves every feature field null; the agree button in this dialog runs
            // initializeFeatures later.
            showPrivacyPolicyDialog(false);
            return;
        }

        initializeFeatures();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opens the policy in view-only mode, which offers no agree or decline choice.
        if (item.getItemId() == R.id.action_privacy_policy) {
            showPrivacyPolicyDialog(true);
        }
        return super.onOptionsItemSelected(item);
    }

    private void initializeFeatures() {
        // Called from onCreate when the policy is already accepted, or from the agree button after
        // acceptance.
        calendarReminderManager = new CalendarReminderManager(this);
        
        NotificationHelper notificationHelper = new NotificationHelper(this);
        notificationHelper.createNotificationChannel();

        tvRememberedCount = findViewById(R.id.tvRememberedCount);
        // Tapping the remembered count goes through the notification permission gate before
        // opening the remembered-words screen.
        tvRememberedCount.setOnClickListener(v -> checkNotificationPermissionAndStartActivity());
        wordDao = new WordDao(this);

        setupSwipeRefresh();
        setupRecyclerView();
        
        // Without the overlay permission the floating service is not started here; the overlay
        // launcher callback starts it if the permission is granted later.
        if (Settings.canDrawOverlays(this)) {
            startFloatingService();
        }
    }

    private void setupSwipeRefresh() {
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(() -> {

            // A pull only reorders the words already loaded; no query runs and the paging state is
            // unchanged, so later scroll loads still append the next page after them.
            List<Word> words = wordAdapter.getWords();
            Collections.shuffle(words);
            wordAdapter.setWords(words);

            // Refreshing stops at once because the shuffle runs synchronously.
            swipeRefreshLayout.setRefreshing(false);
        });
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.recyclerView);
        // The two columns here must match the span count passed to GridSpacingItemDecoration
        // below.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);

        // 初始化 WordAdapter
        wordAdapter = new WordAdapter(this, new ArrayList<>()); // 使用空列表初始化

        recyclerView.setAdapter(wordAdapter); // 设置适配器

        // 添加间距装饰
        int spacing = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, spacing, true));

        // 设置回调
        wordAdapter.setOnItemClickListener(new WordAdapter.OnItemClickListener() {
            @Override
            public void onAddWordClick() {
                Log.d(TAG, "onAddWordClick");
                startAddWordActivity();
            }

            @Override
            public void onReviewWordsClick() {
                startReviewActivity();
            }

            @Override
            public void onWordClick(Word word) {
                // Edit mode receives only the word id, and a RESULT_OK return reloads the grid.
                Intent intent = new Intent(MainActivity.this, HandleWordActivity.class);
                intent.putExtra(HandleWordActivity.EXTRA_MODE, HandleWordActivity.MODE_EDIT);
                intent.putExtra(HandleWordActivity.EXTRA_WORD_ID, word.getId());
                startActivityForResult(intent, REQUEST_EDIT_WORD);
            }
        });

        // 设置滚动监听器
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A positive dy means the list moved toward its end; movement the other way never
                // starts a load.
                if (dy > 0) { // 只有向上滚动时才加载更多
                    GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    int visibleItemCount = layoutManager.getChildCount();
                    int totalItemCount = layoutManager.getItemCount();
                    int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                    if (!isLoading && hasMoreData) {
                        // Loads when the last visible position reaches the item count: with 20
                        // items, first visible 16 and 4 children, 16 + 4 >= 20 requests the page
                        // at offset 20. The >= 0 test excludes NO_POSITION (-1), reported when
                        // nothing is laid out.
                        if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                                && firstVisibleItemPosition >= 0) {
                            loadWords(false);
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
         // Cancelled results and other request codes leave the grid as it is; onResume still calls
         // refreshUI afterwards, and that page load is skipped if this one is still running.
         if (resultCode == RESULT_OK && 
            (requestCode == REQUEST_ADD_WORD || 
             requestCode == REQUEST_EDIT_WORD || 
             requestCode == REQUEST_REVIEW_WORDS)) {
            refreshUI();
        }
    }

    private void refreshUI() {
        loadWords(true);
        updateAddWordButton();
        updateRememberedCount();
        // Runs before the background load delivers its page, so the words themselves appear later
        // through setWords.
        wordAdapter.notifyDataSetChanged();
    }

    private void loadWords(boolean isFirstLoad) {
        // A call made while a load is running is dropped, including a first load from refreshUI,
        // so no reset happens then.
        if (isLoading) return;

        isLoading = true;
        // Opened on the UI thread before the worker starts, because onPause may have closed the
        // database.
        ensureDbOpen();

        if (isFirstLoad) {
            currentPage = 0;
            hasMoreData = true;
            // 清除旧数据
            wordAdapter.clearWords(); // 清除现有数据
        }

        // Offset example: page 2 reads rows 40 to 59. The worker reads currentPage without a lock,
        // which holds because isLoading keeps any other load from changing it meanwhile.
        new Thread(() -> {
            // 分页加载
            List<Word> words = wordDao.getUnMatureWords(currentPage * PAGE_SIZE, PAGE_SIZE, HandleWordActivity.MATURITY_MASTERED);
            runOnUiThread(() -> {
                // A short page ends paging: 13 rows sets hasMoreData false, while exactly 20 keeps
                // it true and the next load may return an empty page.
                if (isFirstLoad) {
                    wordAdapter.setWords(words); // 新数据直接使用
                } else {
                    wordAdapter.addWords(words); // 追加新数据
                }
                // 更新是否还有更多数据
                hasMoreData = words.size() == PAGE_SIZE;
                currentPage++;
                isLoading = false;
                // A pause or destroy during the query left the database open for it.
                if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                    wordDao.close();
                }
            });
        }).start();
    }

    private void ensureDbOpen() {
        // Does nothing when the handle is already open, or while wordDao is null before the
        // privacy policy is accepted.
        if (wordDao != null && !wordDao.isOpen()) {
            wordDao.open();
        }
    }

    private void startReviewActivity() {
        // Without calendar access the first call asks for it and returns;
        // onRequestPermissionsResult calls this method again, and because the flag is now set that
        // call opens review directly. Later calls without access skip reminder creation.
        if (!calendarReminderManager.hasCalendarPermissions()){

            SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
            boolean calenderPermissionRequested = prefs.getBoolean(PREF_CALENDAR_PERMISSION_REQUESTED, false);

            if (!calenderPermissionRequested) {
                getSharedPreferences("app_settings", MODE_PRIVATE)
                        .edit()
                        .putBoolean(PREF_CALENDAR_PERMISSION_REQUESTED, true)
                        .apply();
                // The explanation dialog stays on screen until the permission result arrives.
                showPermissionExplanationDialog(getString(R.string.calendar_permission_explanation_content));
                // The order here fixes the result indexes: 0 is READ_CALENDAR and 1 is
                // WRITE_CALENDAR.
                requestPermissions(new String[]{Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR}, REQUEST_CALENDAR_PERMISSION);
                return;
            }
        }
        else{
            calendarReminderManager.checkAndCreateReminders();
        }

        Intent intent = new Intent(this, HandleWordActivity.class);
        intent.putExtra(HandleWordActivity.EXTRA_MODE, HandleWordActivity.MODE_REVIEW);
        startActivityForResult(intent, REQUEST_REVIEW_WORDS);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still in flight closes the database itself from its UI callback, since the
        // activity is no longer resumed.
        if (wordDao != null && !isLoading) {
            wordDao.close();
        }
        
        // Dismissing keeps the dialog window from outliving the destroyed activity.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            privacyDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Before acceptance the feature fields are still null, so nothing may be refreshed here.
        if (privacyPolicyManager.needsToShowPrivacyPolicy()) {
            return;
        }

        // Reopens the handle closed in onPause before refreshUI queries counts and starts a first
        // page load.
        ensureDbOpen();
        refreshUI();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Closed on every pause, so any callback that runs while paused must reopen the database
        // first. A page load still querying closes it when it ends instead.
        if (wordDao != null && !isLoading) {
            wordDao.close();
        }
    }

    private void updateAddWordButton() {
        ensureDbOpen();
        // The count is read fresh on each refresh, and only position 0 is rebound after the flag
        // changes.
        int newWordsCount = wordDao.getNewWordsCount();
        boolean canAddNewWord = newWordsCount < MAX_NEW_WORDS;

        Log.d(TAG, "newWordsCount: " + newWordsCount + ", canAddNewWord: " + canAddNewWord);

        wordAdapter.setCanAddNewWord(canAddNewWord);
        wordAdapter.notifyItemChanged(0);
    }

    private void startAddWordActivity() {
        // The overlay prompt appears only when the permission is missing and has never been asked.
        // Both buttons set the flag, so the recursive call after cancel and the launcher callback
        // after confirm skip this block.
        if (!Settings.canDrawOverlays(this) && 
            !getSharedPreferences("app_settings", MODE_PRIVATE)
                .getBoolean(PREF_OVERLAY_PERMISSION_REQUESTED, false)) {
            final View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission_guide, null);
            TextView tvMessage = dialogView.findViewById(R.id.tv_message);
            tvMessage.setText(R.string.permission_dialog_message_overlay);

            new AlertDialog.Builder(this)
                    .setTitle(R.string.permission_dialog_title_overlay)
                    .setView(dialogView)
                    .setPositiveButton(R.string.dialog_button_confirm, (dialog, which) -> {
                        getSharedPreferences("app_settings", MODE_PRIVATE)
                                .edit()
                                .putBoolean(PREF_OVERLAY_PERMISSION_REQUESTED, true)
                                .apply();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        overlayPermissionLauncher.launch(intent);
                    })
                    .setNegativeButton(R.string.dialog_button_cancel, (dialog, which) -> {
                        getSharedPreferences("app_settings", MODE_PRIVATE)
                                .edit()
                                .putBoolean(PREF_OVERLAY_PERMISSION_REQUESTED, true)
                                .apply();
                        Toast.makeText(this, R.string.overlay_permission_denied_message, Toast.LENGTH_SHORT).show();
                        startAddWordActivity();
                    })
                    .show();
            return;
        }

        // 确保数据库已打开
        ensureDbOpen();
        // Checked at the moment of adding, separately from the flag passed to the adapter.
        int newWordsCount = wordDao.getNewWordsCount();
        if (newWordsCount >= MAX_NEW_WORDS) {
            Toast.makeText(this, getString(R.string.error_too_many_new_words, MAX_NEW_WORDS),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, HandleWordActivity.class);
        intent.putExtra(HandleWordActivity.EXTRA_MODE, HandleWordActivity.MODE_ADD);
        startActivityForResult(intent, REQUEST_ADD_WORD);
    }

    @SuppressLint("StringFormatInvalid")
    private void updateRememberedCount() {
        ensureDbOpen();
        // The mature-word count is formatted into the remembered_count string resource.
        tvRememberedCount.setText(getString(R.string.remembered_count, wordDao.getMatureWordsCount()));
    }

    private void startReminderService() {
        Intent intent = new Intent(this, ReminderService.class);
        startService(intent);
    }

    private void showPermissionExplanationDialog(String content) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_permission_explanation, null);
        TextView tvContent = dialogView.findViewById(R.id.tv_content);
        tvContent.setText(content);
        
        // Non-cancelable, so it closes only when onRequestPermissionsResult dismisses it for the
        // calendar or notification code.
        permissionExplanationDialog = new AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)  // Make dialog non-cancelable
                .create();
                
        Window window = permissionExplanationDialog.getWindow();
        if (window != null) {
            // Width is 67 percent of the screen width in pixels, truncated: a 1080-pixel-wide
            // display gives 723.
            WindowManager.LayoutParams params = window.getAttributes();
            // Set width to 2/3 of screen width
            params.width = (int)(getResources().getDisplayMetrics().widthPixels * 0.67);
            window.setAttributes(params);
            // Set gravity to top
            window.setGravity(Gravity.TOP);
            // Add animation
            window.setWindowAnimations(R.style.DialogAnimation);
        }
        
        permissionExplanationDialog.show();
    }

    private void checkNotificationPermissionAndStartActivity() {
        // Below Android 13 notifications need no runtime permission, so the reminder service and
        // screen start directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                
                SharedPreferences prefs = getSharedPreferences("app_settings", MODE_PRIVATE);
                boolean permissionRequested = prefs.getBoolean(PREF_NOTIFICATION_PERMISSION_REQUESTED, false);
                
                // Asked only once; after that, taps go on even while the permission is denied, and
                // the reminder service is still started.
                if (!permissionRequested) {
                    getSharedPreferences("app_settings", MODE_PRIVATE)
                            .edit()
                            .putBoolean(PREF_NOTIFICATION_PERMISSION_REQUESTED, true)
                            .apply();

                    showPermissionExplanationDialog(getString(R.string.permission_explanation_content));
                    // The result handler opens the remembered-words screen whatever the user
                    // chooses.
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
                    return;
                }
            }
        }

        startReminderService();
        startAllRememberedActivity();
    }

    private void startAllRememberedActivity() {
        Intent intent = new Intent(this, AllRememberedActivity.class);
        startActivity(intent);
    }

    private void startFloatingService() {
        Intent intent = new Intent(this, FloatingWordService.class);
        startForegroundService(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        
        if (requestCode == REQUEST_CALENDAR_PERMISSION) {
            if (permissionExplanationDialog != null && permissionExplanationDialog.isShowing()) {
                permissionExplanationDialog.dismiss();
            }
            
            // An empty result array, as from an interrupted request, counts as denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    calendarReminderManager.checkAndCreateReminders();
                } else {
                    Toast.makeText(this, R.string.calender_permission_denied_message,
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, R.string.calender_permission_denied_message,
                        Toast.LENGTH_SHORT).show();
            }
            // Re-enters the review flow; the requested flag is already set, so this call opens
            // review instead of asking again.
            startReviewActivity();
            return;
        }
        else if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            if (permissionExplanationDialog != null && permissionExplanationDialog.isShowing()) {
                permissionExplanationDialog.dismiss();
            }
            
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startReminderService();
            } else {
                Toast.makeText(this, R.string.notification_permission_denied_message,
                        Toast.LENGTH_SHORT).show();
            }
            // Reopened before leaving because onPause may have closed it while the system prompt
            // was showing.
            ensureDbOpen();
            startAllRememberedActivity();
        }
    }

    private void showPrivacyPolicyDialog(boolean isViewOnly) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_privacy_policy, null);
        builder.setView(dialogView);
        
        AlertDialog dialog = builder.create();
        privacyDialog = dialog;
        dialog.setCancelable(isViewOnly); // 查看时可取消，强制阅读时不可取消
        
        // The WebView shows the same bundled asset whose version meta tag PrivacyPolicyManager
        // reads.
        WebView webView = dialogView.findViewById(R.id.webView);
        Button btnAgree = dialogView.findViewById(R.id.btn_agree);
        Button btnDisagree = dialogView.findViewById(R.id.btn_disagree);
        
        // 加载隐私政策内容
        webView.loadUrl("file:///android_asset/privacy_crazyvocabularies.html");
        
        if (isViewOnly) {
            // 查看模式，只显示确定按钮
            btnAgree.setVisibility(View.GONE);
            btnDisagree.setVisibility(View.GONE);
            // View mode uses the dialog's own positive button instead of the buttons in the
            // layout.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm),
                    (d, w) -> dialog.dismiss());
        } else {
            // 强制阅读模式
            btnAgree.setOnClickListener(v -> {
                // Stores the asset's version date. onResume already ran and returned early, so
                // features are initialized and the grid refreshed here.
                privacyPolicyManager.saveAgreedVersion();
                dialog.dismiss();
                initializeFeatures();
                ensureDbOpen();
                refreshUI();
            });
            
            btnDisagree.setOnClickListener(v -> {
                dialog.dismiss();
                finish(); // 不同意则关闭应用
            });
        }
        
        dialog.show();
    }
}
