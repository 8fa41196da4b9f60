/*
 * STUB (replacement of a library): com.github.piasy.audio_mixer is not served by any registry this
 * build can use, so this folder holds a small working replacement written for this project. It
 * mixes and resamples 16-bit little-endian PCM in plain Java, with only the members the app calls.
 * It is not the library's code.
 */
package com.github.piasy.audio_mixer;

/**
 * PCM bytes with the number of valid bytes from the start of the array.
 */
public final class AudioBuffer {
    public final byte[] buffer;
    public int size;

    public AudioBuffer(byte[] buffer, int size) {
        this.buffer = buffer;
        this.size = size;
    }
}
