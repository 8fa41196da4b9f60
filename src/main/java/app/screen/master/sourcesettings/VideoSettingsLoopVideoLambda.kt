/*
 * Casts the callback value to Boolean and sets looping on the video source.
 */
package app.screen.master.sourcesettings

import domain.source.VideoSource

internal class VideoSettingsLoopVideoLambda(private val source: VideoSource) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        source.setLoop((p1 as Boolean))
    }
}
