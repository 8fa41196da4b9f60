/*
 * STUB (replacement of a library): part of the plain-Java replacement of
 * com.github.piasy.audio_mixer, see AudioBuffer.java.
 */
package com.github.piasy.audio_mixer;

/**
 * Converts 16-bit PCM between sample rates (linear interpolation, continuous across calls) and
 * between mono and stereo (duplicate / average). Callers fill inputBuffer (at most one frame of
 * the given duration) and pass it to resample(); the result buffer is reused by the next call.
 */
public final class AudioResampler {

    public final AudioBuffer inputBuffer;

    private final int inputChannels;
    private final int outputChannels;
    private final double step;
    private final int[] previous;
    private double position = 1.0;
    private AudioBuffer output = new AudioBuffer(new byte[0], 0);

    public AudioResampler(int inputSampleRate, int inputChannels, int outputSampleRate, int outputChannels,
                          int frameDurationMs) {
        this.inputChannels = inputChannels;
        this.outputChannels = outputChannels;
        this.step = (double) inputSampleRate / outputSampleRate;
        this.previous = new int[inputChannels];
        int inputBytes = inputSampleRate * frameDurationMs / 1000 * inputChannels * 2;
        this.inputBuffer = new AudioBuffer(new byte[inputBytes], 0);
    }

    public AudioBuffer resample(AudioBuffer input) {
        int frames = input.size / (2 * inputChannels);
        int maxOut = (int) Math.ceil((frames + 1) / step) + 1;
        int needed = maxOut * outputChannels * 2;
        if (output.buffer.length < needed) {
            output = new AudioBuffer(new byte[needed], 0);
        }
        byte[] in = input.buffer;
        byte[] out = output.buffer;
        int written = 0;
        double x = position - 1.0;
        // Index 0 of the interpolation is the last frame of the previous call, index i + 1 is
        // frame i of this one.
        while (frames > 0 && x < frames - 1) {
            int i0 = (int) Math.floor(x);
            double t = x - i0;
            int left = 0;
            int right = 0;
            for (int c = 0; c < inputChannels; c++) {
                int a = i0 < 0 ? previous[c] : sample(in, i0, c);
                int b = sample(in, i0 + 1, c);
                int value = (int) Math.round(a + (b - a) * t);
                if (c == 0) {
                    left = value;
                }
                right = value;
            }
            if (outputChannels == 1) {
                written = put(out, written, inputChannels == 2 ? (left + right) / 2 : left);
            } else {
                written = put(out, written, left);
                written = put(out, written, inputChannels == 2 ? right : left);
            }
            x += step;
        }
        if (frames > 0) {
            for (int c = 0; c < inputChannels; c++) {
                previous[c] = sample(in, frames - 1, c);
            }
            position = x - frames + 1.0;
        }
        output.size = written;
        return output;
    }

    private int sample(byte[] data, int frame, int channel) {
        int b = (frame * inputChannels + channel) * 2;
        return (short) ((data[b] & 0xff) | (data[b + 1] << 8));
    }

    private static int put(byte[] out, int offset, int value) {
        value = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, value));
        out[offset] = (byte) value;
        out[offset + 1] = (byte) (value >> 8);
        return offset + 2;
    }

    /** The library frees its native state here; nothing to free in this replacement. */
    public void destroy() {
    }
}
