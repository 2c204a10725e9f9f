/*
 * Plain mutable holder for one row of the words table, with one getter and one setter per column
 * and no checks on any value. Being Serializable, a whole Word can travel in an Intent or Bundle,
 * its recording and handwriting bytes included.
 */
package com.evtara.crazyvocabularies.model;

import java.io.Serializable;

/**
 * A word with its translation, example, recording and handwriting. Maturity is the number of
 * review days, 100 once mastered and 101 once marked as remembered.
 */
public class Word implements Serializable {
    /**
     * Stays 0 until the word has been stored; WordDao fills it in from the row when reading.
     */
    private long id;
    private String word;
    private String translation;
    private String example;
    /**
     * Raw recording bytes, which WordPlaybackService plays from memory; may be null.
     */
    private byte[] audioData;
    /**
     * PNG bytes as produced by HandwritingView.getHandwritingData; may be null, and
     * HandwritingImageGenerator skips it then.
     */
    private byte[] handwritingData;
    private int maturity;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public String getTranslation() {
        return translation;
    }

    public void setTranslation(String translation) {
        this.translation = translation;
    }

    public String getExample() {
        return example;
    }

    public void setExample(String example) {
        this.example = example;
    }

    public byte[] getAudioData() {
        return audioData;
    }

    public void setAudioData(byte[] audioData) {
        this.audioData = audioData;
    }

    public byte[] getHandwritingData() {
        return handwritingData;
    }

    public void setHandwritingData(byte[] handwritingData) {
        this.handwritingData = handwritingData;
    }

    public int getMaturity() {
        return maturity;
    }

    public void setMaturity(int maturity) {
        this.maturity = maturity;
    }
}
