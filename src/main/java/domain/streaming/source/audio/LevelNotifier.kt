/*
 * Runnable that hands one level and peak pair to each level listener the helper holds when it
 * runs.
 */
package domain.streaming.source.audio

class LevelNotifier(
    private val helper: AudioHelperImpl,
    private val level: Float,
    private val peakLevel: Float
) : Runnable {
    override fun run() {
        for (listener in helper.levelListeners) {
            listener(level, peakLevel)
        }
    }
}
