/*
 * Serves a byte array to MediaPlayer through random-access reads, reporting the array length as
 * the total size.
 */
package com.evtara.crazyvocabularies.util;

import android.media.MediaDataSource;

/** Lets MediaPlayer play a recording held in memory. */
public class ByteArrayMediaDataSource extends MediaDataSource {
    private final byte[] data;

    public ByteArrayMediaDataSource(byte[] data) {
        this.data = data;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        // -1 tells the player that the end of the data was reached.
        if (position >= data.length) {
            return -1;
        }
        // Reads are cut at the end of the array. Example: with 100 bytes, a 32-byte read at
        // position 90 copies and returns 10.
        int length = (int) Math.min(size, data.length - position);
        System.arraycopy(data, (int) position, buffer, offset, length);
        return length;
    }

    @Override
    public long getSize() {
        return data.length;
    }

    @Override
    public void close() {
    }
}
