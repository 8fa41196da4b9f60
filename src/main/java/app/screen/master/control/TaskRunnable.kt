package app.screen.master.control

import android.app.job.JobParameters
import android.os.Process
import android.os.StrictMode
import b3.a0_2
import c3.j_2
import com.facebook.appevents.AccessTokenAppIdPair
import com.facebook.appevents.AppEvent
import com.facebook.appevents.AppEventsLogger
import com.facebook.appevents.FlushReason
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.concurrent.`h_2$a`
import com.google.firebase.concurrent.h_2
import domain.streaming.source.remotecamera.RemoteCameraSource
import domain.streaming.source.remotecamera.network.model.RemoteMessage
import java.util.concurrent.TimeUnit
import o2.p

// Runs one of several deferred tasks, chosen by [kind], on the two captured values.
class TaskRunnable(private val first: Any, private val second: Any, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val presenter = first as RecordControlPresenter
                val actionAfter = second as () -> Unit
                // The presenter's pending action always runs before the supplied follow-up.
                presenter.pendingAction()
                actionAfter()
            }
            1 -> (first as a0_2.b_2).a()
            2 -> {
                val accessTokenAppId = first as AccessTokenAppIdPair
                val appEvent = second as AppEvent
                // The whole step is skipped when that check on c3.f_2 is true.
                if (!u3.a_2.b(c3.f_2::class.java)) {
                    try {
                        val collection: p = c3.f_2.b
                        // The collection is shared, so the add is done while holding its lock.
                        synchronized(collection) {
                            collection.k(accessTokenAppId)?.a(appEvent)
                        }
                        // Flushes right away once more than 100 events are queued, unless flushing
                        // is explicit-only.
                        if (j_2.c.b() != AppEventsLogger.FlushBehavior.EXPLICIT_ONLY && c3.f_2.b.j() > 100) {
                            c3.f_2.d(FlushReason.EVENT_THRESHOLD)
                        } else if (c3.f_2.d == null) {
                            c3.f_2.d = c3.f_2.c.schedule(c3.f_2.e, 15L, TimeUnit.SECONDS)
                        }
                    } catch (e: Throwable) {
                        // Any failure is passed on to u3.a_2 instead of being thrown out of run.
                        u3.a_2.a(e, c3.f_2::class.java)
                    }
                }
            }
            // Passing false tells the job scheduler not to reschedule this job.
            3 -> (first as JobInfoSchedulerService).jobFinished(second as JobParameters, false)
            4 -> {
                val threadFactory = first as com.google.firebase.concurrent.a_2
                val task = second as Runnable
                // Thread priority and the optional StrictMode policy are applied before the task
                // runs, so the task runs under them.
                Process.setThreadPriority(threadFactory.u)
                val policy = threadFactory.x
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                task.run()
            }
            5 -> {
                val task = first as Runnable
                val completer = second as h_2.b_2
                try {
                    task.run()
                } catch (e: Exception) {
                    (completer as `h_2$a`).b(e)
                }
            }
            else -> {
                // Every kind above 5, or below 0, ends up here.
                val source = first as RemoteCameraSource
                val storageSpace = second as RemoteMessage.StorageSpace
                source.onStorageSpace?.invoke(storageSpace.free, storageSpace.total)
            }
        }
    }
}
