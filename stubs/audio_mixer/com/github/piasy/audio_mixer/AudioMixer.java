/*
 * STUB (replacement of a library): part of the plain-Java replacement of
 * com.github.piasy.audio_mixer, see AudioBuffer.java.
 */
package com.github.piasy.audio_mixer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mixes fed inputs that are already in the output format (sample rate and channel count of the
 * MixerConfig). Each mix() takes one frame (frame duration of the config) from every input that
 * has a whole frame buffered, scales it by the input's volume, sums and clips to 16 bits. When no
 * input has a whole frame, the result is empty (size 0).
 */
public final class AudioMixer {

    /** At most this many frames wait per input; older bytes are dropped to bound the delay. */
    private static final int MAX_BUFFERED_FRAMES = 50;

    private final int frameBytes;
    private final Map<Integer, Input> inputs = new LinkedHashMap<>();
    private final AudioBuffer output;
    private final int[] sums;

    private static final class Input {
        float volume;
        byte[] data = new byte[0];
        int size;

        Input(float volume) {
            this.volume = volume;
        }

        void append(byte[] bytes, int length, int limit) {
            if (size + length > data.length) {
                byte[] grown = new byte[Math.max(data.length * 2, size + length)];
                System.arraycopy(data, 0, grown, 0, size);
                data = grown;
            }
            System.arraycopy(bytes, 0, data, size, length);
            size += length;
            if (size > limit) {
                int drop = size - limit;
                drop -= drop % 4;
                System.arraycopy(data, drop, data, 0, size - drop);
                size -= drop;
            }
        }

        void consume(int length) {
            System.arraycopy(data, length, data, 0, size - length);
            size -= length;
        }
    }

    public AudioMixer(MixerConfig config) {
        int samples = config.getOutputSampleRate() * config.getFrameDurationMs() / 1000 * config.getOutputChannelNum();
        frameBytes = samples * 2;
        output = new AudioBuffer(new byte[frameBytes], 0);
        sums = new int[samples];
        for (MixerSource source : config.getSources()) {
            addSource(source);
        }
    }

    /** The library loads its native code here; nothing to load in this replacement. */
    public static void globalInitialize() {
    }

    public synchronized boolean addSource(MixerSource source) {
        if (inputs.containsKey(source.mSsrc)) {
            return false;
        }
        inputs.put(source.mSsrc, new Input(source.mVolume));
        return true;
    }

    public synchronized void removeSource(int ssrc) {
        inputs.remove(ssrc);
    }

    public synchronized void updateVolume(int ssrc, float volume) {
        Input input = inputs.get(ssrc);
        if (input != null) {
            input.volume = volume;
        }
    }

    public synchronized void addRecordedData(int ssrc, byte[] data, int size) {
        Input input = inputs.get(ssrc);
        if (input != null && size > 0) {
            input.append(data, size, frameBytes * MAX_BUFFERED_FRAMES);
        }
    }

    /**
     * The returned buffer is reused by the next call.
     */
    public synchronized AudioBuffer mix() {
        java.util.Arrays.fill(sums, 0);
        boolean mixed = false;
        for (Input input : inputs.values()) {
            if (input.size < frameBytes) {
                continue;
            }
            byte[] data = input.data;
            for (int i = 0, b = 0; i < sums.length; i++, b += 2) {
                int sample = (short) ((data[b] & 0xff) | (data[b + 1] << 8));
                sums[i] += Math.round(sample * input.volume);
            }
            input.consume(frameBytes);
            mixed = true;
        }
        if (!mixed) {
            output.size = 0;
            return output;
        }
        byte[] out = output.buffer;
        for (int i = 0, b = 0; i < sums.length; i++, b += 2) {
            int value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, sums[i]));
            out[b] = (byte) value;
            out[b + 1] = (byte) (value >> 8);
        }
        output.size = frameBytes;
        return output;
    }
}
