package com.sellavo.seqvence.audioprocess;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Takes the short blocks the playback thread writes, as a device plays them, and keeps their
 * count and loudest sample. Registered for every test in robolectric.properties, so all tests
 * share one sandbox (the JNI library binds to one class loader).
 */
@Implements(AudioTrack.class)
public class ShadowCapturingAudioTrack extends ShadowAudioTrack {

    private static volatile long written;
    private static volatile int peak;

    @Implementation
    protected int write(short[] audioData, int offsetInShorts, int sizeInShorts) {
        int max = peak;
        for (int i = offsetInShorts; i < offsetInShorts + sizeInShorts; i++) {
            max = Math.max(max, Math.abs(audioData[i]));
        }
        peak = max;
        written += sizeInShorts;
        return sizeInShorts;
    }

    public static void reset() {
        written = 0;
        peak = 0;
    }

    /** Shorts written since the last reset. */
    public static long written() {
        return written;
    }

    /** Loudest absolute sample written since the last reset. */
    public static int peak() {
        return peak;
    }
}
