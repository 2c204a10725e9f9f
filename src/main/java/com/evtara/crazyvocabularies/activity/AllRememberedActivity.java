/*
 * Lists words from WordDao.getMatureWords in a single-column RecyclerView, fetching them in pages
 * of 100 on a background thread, and uses a floating button to start or stop a foreground playback
 * service. onCreate sets up the list and a scroll listener that asks for the next page near the
 * end. It then loads the first page and shows the button only when the word count is above zero.
 * The isLoading flag is shared by the scroll listener, loadMoreWords and onDestroy, and is cleared
 * only on the main thread after a page has been added.
 */
package com.evtara.crazyvocabularies.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.adapter.RememberedWordAdapter;
import com.evtara.crazyvocabularies.dao.WordDao;
import com.evtara.crazyvocabularies.model.Word;
import com.evtara.crazyvocabularies.service.WordPlaybackService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;

public class AllRememberedActivity extends AppCompatActivity {
    private WordDao wordDao;
    private RecyclerView recyclerView;
    private RememberedWordAdapter adapter;
    /**
     * Together with currentPage this sets the query offset, so page 2 starts at row 200.
     */
    private static final int PAGE_SIZE = 100;
    private int currentPage = 0;
    /**
     * Stops page loads from overlapping. It is set before the worker thread starts and cleared in
     * the UI callback.
     */
    private boolean isLoading = false;
    
    private MediaPlayer mediaPlayer;
    private int currentPlayIndex = 0;

    
    private FloatingActionButton fabPlay;
    private boolean isPlaying = false;

    private List<Word> playList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_remembered);
        setTitle(R.string.remembered_words);
        
        wordDao = new WordDao(this);
        
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        adapter = new RememberedWordAdapter();
        recyclerView.setAdapter(adapter);
        
        // 添加滚动监听
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                
                // The cast works because GridLayoutManager extends LinearLayoutManager. Any other
                // layout manager would throw ClassCastException here.
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                
                if (!isLoading && adapter.hasMoreData()) {
                    // For example, 10 visible children starting at position 90 in a list of 100
                    // items gives 100 >= 100, so the next page loads. A first position of -1 means
                    // nothing is laid out, and the second check skips that case.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                            && firstVisibleItemPosition >= 0) {
                        loadMoreWords();
                    }
                }
            }
        });
        
        // 初始加载数据
        loadMoreWords();
        
        
        // 初始化FAB按钮
        fabPlay = findViewById(R.id.fab_play);
        checkAndShowPlayButton();
        
        // FAB点击事件
        fabPlay.setOnClickListener(v -> {
            if (isPlaying) {
                stopPlaying();
            } else {
                startPlaying();
            }
        });


    }
    
    private void loadMoreWords() {
        if (isLoading) return;
        
        isLoading = true;
        
        // 在后台线程中加载数据
        new Thread(() -> {
            wordDao.open();
            // currentPage is read on the worker but only incremented in the later UI callback.
            // isLoading blocks a second load until then, so each offset is used once.
            int offset = currentPage * PAGE_SIZE;
            List<Word> words = wordDao.getMatureWords(offset, PAGE_SIZE);
            wordDao.close();
            
            // 在主线程中更新UI
            runOnUiThread(() -> {
                adapter.addWords(words);
                currentPage++;
                isLoading = false;
            });
        }).start();
    }

    private void checkAndShowPlayButton() {
        // Uses its own DAO instance for a synchronous count on the main thread, so the shared
        // wordDao that the page loader opens and closes is left alone.
        WordDao dao = new WordDao(this);
        dao.open();
        int count = dao.getMatureWordsCount();
        dao.close();
        
        Log.d("AllRememberedActivity", "count: " + count);
        
        // 只有当有单词时才显示FAB按钮
        fabPlay.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }
    
    private void startPlaying() {
        isPlaying = true;
        fabPlay.setImageResource(R.drawable.ic_stop);
        
        // 启动前台服务来播放音频
        Intent intent = new Intent(this, WordPlaybackService.class);
        // The service is addressed only by its class, so stopPlaying can stop it with an
        // equivalent intent.
        startForegroundService(intent);
    }

    private void stopPlaying() {
        isPlaying = false;
        fabPlay.setImageResource(R.drawable.ic_play);
        
        // 停止前台服务
        Intent intent = new Intent(this, WordPlaybackService.class);
        stopService(intent);
    }

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A page load still running closes the DAO itself once its query ends.
        if (wordDao != null && !isLoading) {
            wordDao.close();
        }
        // Runs whatever the current state, so leaving the screen always stops the playback
        // service.
        stopPlaying();
    }
}
