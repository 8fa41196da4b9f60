/*
 * When the outer server has an inner server, this timer task takes one timestamp per run and runs
 * a status check for every remote camera descriptor in the AUTHENTICATED state. Descriptors in
 * other states are skipped.
 */
package domain.streaming

import domain.streaming.source.remotecamera.RemoteCameraSourceDescriptor
import java.util.TimerTask

class StatusCheckTask(
    private val server: DefaultRemoteServer
) : TimerTask() {
    override fun run() {
        server.server?.let { server ->
            val now = System.currentTimeMillis()
            server.descriptors.values.forEach { descriptor ->
                if (descriptor.state == RemoteCameraSourceDescriptor.State.AUTHENTICATED) {
                    // Inside let, server means the inner server, while this.server is the outer
                    // DefaultRemoteServer. All checks in one run share the same now.
                    this.server.withSource(this.server.server!!, descriptor.id, checkStatusCallback(now))
                }
            }
        }
    }
}
