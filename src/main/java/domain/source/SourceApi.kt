package domain.source

import domain.model.SourceInfo

/**
 * Creates and keeps the sources of the open project, and the audio around them.
 */
interface SourceApi {
    /** The device microphone. */
    val microphone: AudioSource

    /** The mix of all sources, as sent to the stream. */
    val audio: AudioSource

    /** The local playout of the mix. */
    val mixer: PlayoutSink

    /**
     * The result is nullable, so callers must handle a source that is not made.
     */
    fun createSource(sourceInfo: SourceInfo, width: Int, height: Int): Source?

    fun getSource(sourceId: String): Source?

    fun removeSource(sourceId: String)

    /**
     * delete and removeSource are one operation; override removeSource only.
     */
    fun delete(sourceId: String) = removeSource(sourceId)

    fun release()
}
