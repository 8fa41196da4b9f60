/*
 * Holds the audio mixer's settings: the source list, output sample rate, output channel count and
 * frame duration in ms. The values are set once in the constructor and read through getters.
 */
package com.github.piasy.audio_mixer;

import java.util.ArrayList;

public final class MixerConfig {
    public final int mFrameDurationMs;
    public final int mOutputChannelNum;
    public final int mOutputSampleRate;
    public final ArrayList<MixerSource> mSources;

    /**
     * The list is stored by reference, not copied. Later changes by the caller show through
     * getSources.
     */
    public MixerConfig(ArrayList<MixerSource> mSources, int mOutputSampleRate, int mOutputChannelNum, int mFrameDurationMs) {
        this.mSources = mSources;
        this.mOutputSampleRate = mOutputSampleRate;
        this.mOutputChannelNum = mOutputChannelNum;
        this.mFrameDurationMs = mFrameDurationMs;
    }

    @Override
    public String toString() {
        // Builds, for example,
        // "MixerConfig{mSources=[...],mOutputSampleRate=48000,mOutputChannelNum=2,mFrameDurationMs=10}",
        // with no spaces after the commas.
        StringBuilder builder = new StringBuilder("MixerConfig{mSources=");
        builder.append(this.mSources);
        builder.append(",");
        builder.append("mOutputSampleRate=");
        builder.append(this.mOutputSampleRate);
        builder.append(",");
        builder.append("mOutputChannelNum=");
        builder.append(this.mOutputChannelNum);
        builder.append(",");
        builder.append("mFrameDurationMs=");
        return builder.append(this.mFrameDurationMs).append("}").toString();
    }

    public int getFrameDurationMs() {
        return this.mFrameDurationMs;
    }

    public int getOutputChannelNum() {
        return this.mOutputChannelNum;
    }

    public int getOutputSampleRate() {
        return this.mOutputSampleRate;
    }

    /**
     * Returns the stored list itself, so callers can change the sources of this config.
     */
    public ArrayList<MixerSource> getSources() {
        return this.mSources;
    }
}
