/*
 * Shows learned words in a RecyclerView, two words per row, with the words loaded in pages through
 * addWords. Row r shows words 2r and 2r+1, and getItemCount rounds up so an odd last word still
 * gets a row. The caller reads hasMoreData after each page to decide whether to load another.
 * clearWords empties the list for a fresh load.
 */
package com.evtara.crazyvocabularies.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evtara.crazyvocabularies.R;
import com.evtara.crazyvocabularies.model.Word;

import java.util.ArrayList;
import java.util.List;

public class RememberedWordAdapter extends RecyclerView.Adapter<RememberedWordAdapter.ViewHolder> {
    private List<Word> words;
    /**
     * Starts true so the caller can ask for the first page before any words arrive.
     */
    private boolean hasMoreData = true;

    public RememberedWordAdapter() {
        this.words = new ArrayList<>();
    }

    public void addWords(List<Word> newWords) {
        // Rows hold two words each, so the insertion is reported in rows.
        int startPosition = getItemCount();
        words.addAll(newWords);
        // Example: 100 words already give 50 rows; adding 100 more gives 100 rows, so 50 rows are
        // reported inserted starting at row 50.
        notifyItemRangeInserted(startPosition, getItemCount() - startPosition);
        // A full batch of exactly 100 words means more may follow; any shorter batch, including an
        // empty one, ends paging.
        hasMoreData = newWords.size() == 100;
    }

    public void clearWords() {
        words.clear();
        notifyDataSetChanged();
    }

    public boolean hasMoreData() {
        return hasMoreData;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_remembered_word, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Example: row 3 shows words 6 and 7; with only 7 words, index 7 is out of range and just the
     * left column is filled.
     */
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // 左列数据
        Word leftWord = words.get(position * 2);
        holder.tvWord1.setText(leftWord.getWord());
        holder.tvTranslation1.setText(leftWord.getTranslation());

        // 右列数据（如果有）
        if (position * 2 + 1 < words.size()) {
            Word rightWord = words.get(position * 2 + 1);
            holder.tvWord2.setText(rightWord.getWord());
            holder.tvTranslation2.setText(rightWord.getTranslation());
            holder.rightContainer.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the right column's space, so a lone last word keeps
            // the same width as the words in full rows.
            holder.rightContainer.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        // Divides the word count by two and rounds up: 5 words need 3 rows, 0 words need 0 rows.
        return (words.size() + 1) / 2;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvWord1, tvTranslation1;
        TextView tvWord2, tvTranslation2;
        View rightContainer;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvWord1 = itemView.findViewById(R.id.tvWord1);
            tvTranslation1 = itemView.findViewById(R.id.tvTranslation1);
            tvWord2 = itemView.findViewById(R.id.tvWord2);
            tvTranslation2 = itemView.findViewById(R.id.tvTranslation2);
            rightContainer = itemView.findViewById(R.id.rightContainer);
        }
    }
}
