package com.evtara.crazyvocabularies.stubs;

import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the microphone: Robolectric's MediaRecorder writes no file, so when recording stops
 * this shadow writes what a silent room gives, the recorded time as 8 kHz 8-bit mono WAV, into the
 * output file. Stopped before one encoder frame is captured, it fails, as a device's recorder
 * does. Apply it with @Config(shadows = ShadowMicrophone.class).
 */
@Implements(MediaRecorder.class)
public class ShadowMicrophone extends ShadowMediaRecorder {
    private static final int SAMPLE_RATE = 8000;
    /** One AAC frame, the least an encoder writes: 128 ms at this rate. */
    private static final int FRAME_SAMPLES = 1024;
    private long startTime;

    @Override
    @Implementation
    protected void start() {
        super.start();
        startTime = SystemClock.uptimeMillis();
    }

    @Override
    @Implementation
    protected void stop() {
        int samples = (int) ((SystemClock.uptimeMillis() - startTime) * SAMPLE_RATE / 1000);
        if (samples < FRAME_SAMPLES) {
            throw new RuntimeException("stop failed: no audio frame captured");
        }
        super.stop();
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + samples).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE)
                .putInt(SAMPLE_RATE).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(samples);
        while (wav.hasRemaining()) {
            wav.put((byte) 128);
        }
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(wav.array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
