/*
 * Plays the video source on true and pauses it on false; a value that is not a Boolean throws at
 * the cast.
 */
package app.screen.master.sourcesettings

import domain.source.VideoSource

internal class VideoSettingsPlayPauseLambda2(private val source: VideoSource) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        if (p1 as Boolean) {
            source.play()
        } else {
            source.pause()
        }
    }
}
