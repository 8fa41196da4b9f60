package domain.source

import callbacks.ActionSource
import callbacks.BinaryAction
import callbacks.Callback1
import framework.datamodel.event.DataModels

/**
 * A source that plays a video file: play state, looping, the file's own audio track and playback
 * progress.
 */
interface VideoSource : Source {
    fun pause()

    fun resume()

    /**
     * play() is resume(), so overriding resume changes both.
     */
    fun play() = resume()

    fun setLoop(loop: Boolean)

    /** Whether playback starts over at the end. */
    fun isLooping(): Boolean

    /** True while playing; observed by the play/pause control. */
    fun playState(): DataModels.Value<Boolean>

    /**
     * Switches only the file's own audio track. Looping and the play state are not affected.
     */
    fun setAudioEnabled(enabled: Boolean)

    fun isAudioEnabled(): Boolean

    fun observeProgress(
        onProgress: BinaryAction<Float, Float, Unit>,
        onStart: Callback1<Float, Unit>,
        onStop: Callback1<Boolean, Unit>
    ): ActionSource<Unit?>
}
