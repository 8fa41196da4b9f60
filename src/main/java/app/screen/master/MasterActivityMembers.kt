package app.screen.master

import app.interactor.ActivityInteractor
import domain.source.SourceApi
import org.koin.core.context.GlobalContext

/** The studio's interactor, under the names the studio's code uses. */
val MasterActivity.appInteractor: ActivityInteractor get() = interactor
/**
 * The same interactor as appInteractor.
 */
val MasterActivity.runtimeInteractors: ActivityInteractor get() = interactor

/**
 * The studio's audio: the sources' audio system, opened (microphone) once the audio permission is
 * granted and released when the studio finishes.
 */
class StudioAudio(private val sources: SourceApi) {
    val player: StudioAudio get() = this

    /** Opens the microphone input of the mix, now that recording audio is allowed. */
    fun reopen() {
        // Reading the property opens the microphone input, and the value itself is not used.
        sources.microphone
    }

    fun release() = sources.release()
}

/**
 * A new StudioAudio is built on every read, taking SourceApi from the global Koin container.
 */
val MasterActivity.audioContext: StudioAudio get() = StudioAudio(GlobalContext.get().get())
