/*
 * Connects an AudioSource to level meters, a volume value and a mute button. Each time
 * transitionComplete becomes true, it asks sourceProvider for a source and copies the source's
 * mute and volume into the UI values. It then subscribes to the source's level, volume and mute
 * events. User changes to volume and mute are written back to the source unless transitioning()
 * returns true.
 */
package app.screen.master.audiomix

import app.reactive.ButtonHost
import app.reactive.MutableValue
import app.reactive.Observable
import app.reactive.ObservableValue
import domain.source.AudioSource
import app.ui.base.BasePresenter

class AudioControlPresenter(
    sourceProvider: ((AudioSource?) -> Unit) -> Unit,
    val levels: MutableValue<FloatArray>,
    private val volumeControl: ObservableValue<Float>,
    private val muted: MutableValue<Boolean>,
    private val muteControl: ButtonHost,
    transitionComplete: Observable<Boolean>,
    private val transitioning: () -> Boolean
) : BasePresenter() {

    private var source: AudioSource? = null

    /** Set once the mute click handler has been registered. */
    private var muteClickTracked = false

    init {
        muted.setValue(false)
        // Attach to the source only once the transition has completed.
        track(transitionComplete.observe { complete: Boolean ->
            if (complete) sourceProvider.invoke { newSource: AudioSource? ->
                if (!transitionComplete.value || newSource == null) return@invoke
                source = newSource
                // muted is stored inverted, so it is true while the source is audible. For
                // example, isMuted() returning false sets it to true.
                muted.setValue(!newSource.isMuted())
                volumeControl.setValue(if (newSource.isMuted()) 0f else newSource.getVolume())
                track(newSource.observe(
                    /* level */  { l: Float, r: Float ->
                        levels.setValue(floatArrayOf(l, r))
                    },
                    /* volume */  { v: Float ->
                        if (source != null && !source!!.isMuted()) volumeControl.setValue(v)
                    },
                    /* mute */  { mute: Boolean ->
                        muted.setValue(!mute)
                        volumeControl.setValue(if (!mute && source != null) source!!.getVolume() else 0f)
                        // Unmuting a source whose volume is 0 sets its volume to 1.
                        if (!mute && source?.getVolume() == 0f) source?.setVolume(1f)
                    }
                ))
                // The click handler is registered only once, even though later transitions attach
                // new sources. It reads the source field at click time.
                if (!muteClickTracked) {
                    muteClickTracked = true
                    track(muteControl.onClick {
                        val current = source
                        if (!transitioning() && current != null) current.setMuted(
                            !current.isMuted()
                        )
                    })
                }
                track(volumeControl.onChange { v: Float ->
                    if (!transitioning()) {
                        source!!.setVolume(v)
                        // Volume 0 mutes and any other value unmutes. For example, v=0.3 on a
                        // muted source calls setMuted(false).
                        if (source!!.isMuted() != (v == 0f)) {
                            source!!.setMuted(v == 0f)
                        }
                    }
                })
            }
        })
    }
}
