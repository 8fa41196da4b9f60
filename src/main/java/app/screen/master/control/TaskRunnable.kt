/*
 * Deferred work chosen by an integer kind. Kind 0 runs the presenter's pending action and then the
 * supplied callback. Any other kind passes a storage-space message's free and total values to the
 * remote camera source's optional listener, which is skipped when it is null.
 */
package app.screen.master.control

import domain.streaming.source.remotecamera.RemoteCameraSource
import domain.streaming.source.remotecamera.network.model.RemoteMessage

// Runs one of several deferred tasks, chosen by [kind], on the two captured values.
class TaskRunnable(private val first: Any, private val second: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // If the kind does not match the types of the captured values, these casts throw
                // ClassCastException when the task runs.
                val presenter = first as RecordControlPresenter
                val actionAfter = second as () -> Unit
                presenter.pendingAction()
                actionAfter()
            }
            else -> {
                val source = first as RemoteCameraSource
                val storageSpace = second as RemoteMessage.StorageSpace
                source.onStorageSpace?.invoke(storageSpace.free, storageSpace.total)
            }
        }
    }
}
