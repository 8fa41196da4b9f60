package domain.streaming.source.audio

/** The mixer of all sources' audio, as AudioSystem names it. */
typealias MultiSourceMixer = SourceAudioMixer
