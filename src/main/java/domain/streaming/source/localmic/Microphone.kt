/*
 * Wraps an AudioRecord with its audio effects and a dedicated handler thread, and pumps recorded
 * bytes to a frame listener. loop runs on that thread for as long as recording is true.
 * LocalMicrophone sets the listener, starts the recorder and posts loop.
 */
package domain.streaming.source.localmic

import android.media.AudioRecord
import android.media.audiofx.AudioEffect
import android.os.HandlerThread
import media.Frame
import framework.logger.Logger
import java.nio.ByteBuffer

class Microphone(
    val loggerOld: Logger,
    val recorder: AudioRecord,
    bufferSize: Int,
    vararg effectFactories: (Int) -> AudioEffect,
) {
    private val tag = "Microphone"

    var frameListener: ((Frame) -> Unit)? = null

    val buffer: ByteBuffer = ByteBuffer.allocateDirect(bufferSize)
    val scratch = ByteArray(bufferSize)

    /**
     * Each factory gets the recorder's session id. Factories that throw or return null are
     * dropped, and the rest are enabled.
     */
    val effects = effectFactories.mapNotNull { factory ->
        runCatching {
            factory(recorder.audioSessionId).apply { enabled = true }
        }.getOrNull()
    }

    @Volatile
    var recording: Boolean = false

    val handlerThread = lazy { HandlerThread(tag).apply { start() } }

    // Reads PCM data while recording and hands each chunk to the frame listener.
    fun loop() {
        while (recording) {
            buffer.clear()
            val read = recorder.read(buffer, buffer.capacity())
            if (read > 0) {
                buffer.get(scratch, 0, read)
                frameListener?.invoke(Frame(scratch, 0, read, System.nanoTime() / 1000))
            }
        }
    }
}
