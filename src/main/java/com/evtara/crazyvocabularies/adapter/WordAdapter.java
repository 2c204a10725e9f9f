/*
 * Fills a RecyclerView with two fixed action cards followed by one card per word. Position 0 is
 * "add word", position 1 is "review words", and any position p from 2 up shows words.get(p - 2);
 * every index conversion in the class uses that offset. Word cards tint the word by maturity, draw
 * any stored handwriting on a white frame, and play stored audio through one MediaPlayer shared by
 * all cards. Clicks go to an OnItemClickListener, and the player is released when the adapter is
 * detached from its RecyclerView.
 */
package com.evtara.crazyvocabularies.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.model.Word;
import com.evtara.crazyvocabularies.util.ByteArrayMediaDataSource;

import java.util.ArrayList;
import java.util.List;

public class WordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Word> words;
    private Context context;
    private OnItemClickListener listener;
    /**
     * Kept in step with the list by every mutating method; it enables the review card and gates
     * its click.
     */
    private boolean hasWords;
    /**
     * One player for the whole adapter, so starting a clip on any card releases the clip that was
     * playing.
     */
    private MediaPlayer mediaPlayer;
    private static final int TYPE_ACTION = 0;
    private static final int TYPE_WORD = 1;
    /**
     * Only changes how the add card is drawn; the add card's click handler does not read it.
     */
    private boolean canAddNewWord = true;

    public interface OnItemClickListener {
        void onWordClick(Word word);
        void onAddWordClick();
        void onReviewWordsClick();
    }

    public WordAdapter(Context context, List<Word> words) {
        this.context = context;
        this.words = words;
        // The constructor keeps the given list object itself, so addWords and clearWords later
        // change that same list; setWords swaps in its own copy.
        this.hasWords = !words.isEmpty();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void setWords(List<Word> words) {
        this.words = new ArrayList<>(words);
        hasWords = !words.isEmpty();
        notifyDataSetChanged();
    }

    public void addWords(List<Word> newWords) {
        int startPosition = words.size();
        words.addAll(newWords);
        hasWords = !words.isEmpty();
        // The offset of 2 skips the action cards: 3 existing words plus 2 new ones are reported at
        // positions 5 and 6.
        notifyItemRangeInserted(startPosition + 2, newWords.size());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_ACTION) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_action, parent, false);
            return new ActionViewHolder(view);
        } else {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.item_word_card, parent, false);
            return new WordViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ActionViewHolder) {
            ((ActionViewHolder) holder).bind(position == 0);
        } else if (holder instanceof WordViewHolder) {
            ((WordViewHolder) holder).bind(words.get(position - 2));
        }
    }

    @Override
    public int getItemCount() {
        return words.size() + 2; // +2 for action buttons
    }

    @Override
    public int getItemViewType(int position) {
        // Positions 0 and 1 are always action cards, even when the list is empty, so an empty
        // adapter still shows two items.
        return position < 2 ? TYPE_ACTION : TYPE_WORD;
    }

    public void setCanAddNewWord(boolean canAdd) {
        canAddNewWord = canAdd;
        // Only the add card reads this flag, so only position 0 is redrawn.
        notifyItemChanged(0);
    }

    private class ActionViewHolder extends RecyclerView.ViewHolder {
        private ImageView ivAction;
        private TextView tvAction;

        public ActionViewHolder(View itemView) {
            super(itemView);
            ivAction = itemView.findViewById(R.id.ivAction);
            tvAction = itemView.findViewById(R.id.tvAction);
            itemView.setOnClickListener(v -> {
                // NO_POSITION is returned while the item is being removed or the layout is
                // pending, so the click is ignored then.
                int adapterPosition = getAdapterPosition();
                if (adapterPosition != RecyclerView.NO_POSITION && listener != null) {
                    if (adapterPosition == 0) {
                        listener.onAddWordClick();
                    } else if (hasWords) {
                        listener.onReviewWordsClick();
                    }
                }
            });
        }

        /**
         * Action cards are recycled between positions 0 and 1, so each branch sets the icon, text
         * and opacity again; 0.5 alpha marks an unavailable action.
         */
        public void bind(boolean isAddAction) {
            if (isAddAction) {
                ivAction.setImageResource(R.drawable.ic_add);
                tvAction.setText(R.string.add_new_word);
                ivAction.setAlpha(canAddNewWord ? 1.0f : 0.5f);
                tvAction.setAlpha(canAddNewWord ? 1.0f : 0.5f);
            } else {
                ivAction.setImageResource(R.drawable.ic_review);
                tvAction.setText(R.string.review_words);
                itemView.setEnabled(hasWords);
                ivAction.setAlpha(hasWords ? 1.0f : 0.5f);
                tvAction.setAlpha(hasWords ? 1.0f : 0.5f);
            }
        }
    }

    private class WordViewHolder extends RecyclerView.ViewHolder {
        private TextView tvWord, tvTranslation, tvExample;
        private ImageView ivHandwriting, ivAudio;

        public WordViewHolder(View itemView) {
            super(itemView);
            tvWord = itemView.findViewById(R.id.tvWord);
            tvTranslation = itemView.findViewById(R.id.tvTranslation);
            tvExample = itemView.findViewById(R.id.tvExample);
            ivHandwriting = itemView.findViewById(R.id.ivHandwriting);
            ivAudio = itemView.findViewById(R.id.ivAudio);

            ivAudio.setOnClickListener(v -> {
                int adapterPosition = getAdapterPosition();
                // Positions below 2 are action cards and have no entry in words.
                if (adapterPosition != RecyclerView.NO_POSITION && adapterPosition >= 2) {
                    Word word = words.get(adapterPosition - 2);
                    if (word.getAudioData() != null) {
                        playAudio(word.getAudioData());
                    }
                }
            });

            itemView.setOnClickListener(v -> {
                if (listener != null && getAdapterPosition() >= 2) {
                    listener.onWordClick(words.get(getAdapterPosition() - 2));
                }
            });
        }

        private void playAudio(byte[] audioData) {
            // Missing or zero-length audio returns before the current clip is stopped.
            if (audioData == null || audioData.length == 0) return;
            
            try {
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                
                // 启动声音播放动画
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(ivAudio, "scaleX", 1f, 1.2f, 1f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(ivAudio, "scaleY", 1f, 1.2f, 1f);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(scaleX, scaleY);
                animatorSet.setDuration(1000);
                animatorSet.start();
                
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(new ByteArrayMediaDataSource(audioData));
                // prepare() is synchronous, so any failure to read the bytes lands in the catch
                // below before playback starts.
                mediaPlayer.prepare();
                mediaPlayer.start();

                ivAudio.setColorFilter(ContextCompat.getColor(context, R.color.playing_audio));
                
                // Releasing on completion and nulling the field lets the next playAudio or
                // onDetachedFromRecyclerView skip a player that is already released.
                mediaPlayer.setOnCompletionListener(mp -> {
                    mp.release();
                    mediaPlayer = null;
                    ivAudio.clearColorFilter();
                });
                
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.error_playback_failed, Toast.LENGTH_SHORT).show();
                ivAudio.clearColorFilter();
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }

        /**
         * Every view is set on each bind, including visibility, because holders are reused for
         * other words.
         */
        public void bind(Word word) {
            // 根据熟悉度设置颜色
            int wordColor = calculateWordColor(word.getMaturity());
            tvWord.setTextColor(wordColor);
            
            tvWord.setText(word.getWord());
            tvTranslation.setText(word.getTranslation());
            tvExample.setText(word.getExample());
            
            if (word.getHandwritingData() != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(
                    word.getHandwritingData(), 0, word.getHandwritingData().length);
                if (bitmap != null) {
                    // 保持原图尺寸，添加小边框
                    int padding = 10; // 边框宽度
                    // Adds 10 px on each side: a 200x100 drawing becomes a 220x120 bitmap with the
                    // drawing at (10, 10).
                    Bitmap paddedBitmap = Bitmap.createBitmap(
                        bitmap.getWidth() + padding * 2,
                        bitmap.getHeight() + padding * 2,
                        Bitmap.Config.ARGB_8888
                    );
                    // 填充白色背景
                    paddedBitmap.eraseColor(Color.WHITE);  // 白色背景填充
                    // 将原图绘制到中间
                    Canvas canvas = new Canvas(paddedBitmap);
                    canvas.drawBitmap(bitmap, padding, padding, null);
                    ivHandwriting.setImageBitmap(paddedBitmap);
                    ivHandwriting.setVisibility(View.VISIBLE);
                    // The drawing was copied into paddedBitmap, so the decoded original is
                    // recycled once it is drawn.
                    bitmap.recycle();  // 回收原始bitmap
                } else {
                    // Bytes that do not decode as an image hide the view instead of showing the
                    // previous word's drawing.
                    ivHandwriting.setVisibility(View.GONE);
                }
            } else {
                ivHandwriting.setVisibility(View.GONE);
            }
            
            // The play button appears for any non-null audio array; zero-length audio is filtered
            // later in playAudio.
            ivAudio.setVisibility(word.getAudioData() != null ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Maturity 0 or below gives pure red, 7 or above gives a fixed light grey, and 1 to 6 go from
     * dark to light grey.
     */
    private int calculateWordColor(int maturity) {
        if (maturity <= 0) return Color.parseColor("#FF0000");
        if (maturity >= 7) return Color.parseColor("#DDDDDD");
        
        // Maturity 1 gives grey 36 and maturity 6 gives 216, so every step stays inside the 0 to
        // 255 channel range.
        int greyValue = maturity * 36;
        return Color.rgb(greyValue, greyValue, greyValue);
    }

    public void clearWords() {
        // This clears the list the adapter holds, which is the caller's own list when only the
        // constructor has supplied words.
        words.clear();
        hasWords = false;
        notifyDataSetChanged();
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Stops a clip still playing when the list goes away, since the completion listener would
        // not run.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public List<Word> getWords() {
        return new ArrayList<>(words);  // 返回副本以防止外部修改
    }
}
