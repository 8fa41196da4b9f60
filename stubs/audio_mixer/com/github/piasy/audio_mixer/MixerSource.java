/*
 * STUB (replacement of a library): part of the plain-Java replacement of
 * com.github.piasy.audio_mixer, see AudioBuffer.java.
 */
package com.github.piasy.audio_mixer;

/**
 * One input of an AudioMixer: its id (ssrc), start volume and PCM format. type and path are kept
 * for the library's signature (type 2 = fed with recorded data); only fed inputs are supported.
 */
public final class MixerSource {
    public final int mType;
    public final int mSsrc;
    public final float mVolume;
    public final String mPath;
    public final int mSampleRate;
    public final int mChannelNum;

    public MixerSource(int type, int ssrc, float volume, String path, int sampleRate, int channelNum) {
        mType = type;
        mSsrc = ssrc;
        mVolume = volume;
        mPath = path;
        mSampleRate = sampleRate;
        mChannelNum = channelNum;
    }

    @Override
    public String toString() {
        return "MixerSource{ssrc=" + mSsrc + ",volume=" + mVolume + ",sampleRate=" + mSampleRate
                + ",channels=" + mChannelNum + "}";
    }
}
