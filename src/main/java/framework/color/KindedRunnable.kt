/*
 * Runs one of several deferred actions chosen by kind, casting first and second to the types that
 * action needs. If kind and argument types disagree, run throws a ClassCastException. Kinds 2 and
 * 3 are guarded by CrashShield: they do nothing once the owning class is flagged as crashing, and
 * they route thrown errors to it instead of propagating them. Any kind outside 0 to 5 runs the
 * video decoder branch.
 */
package framework.color

import android.graphics.Typeface
import android.os.SystemClock
import android.util.Log
import androidx.fragment.app.strictmode.FragmentStrictMode
import app.shake.IndexingScheduler
import com.facebook.appevents.AppEvent
import com.facebook.appevents.ondeviceprocessing.RemoteServiceWrapper
import com.facebook.internal.FetchedAppSettingsManager
import com.google.firebase.concurrent.h_2
import com.google.firebase.concurrent.`h_2$a`
import crash.CrashShield
import domain.streaming.codec.VideoDecoder
import eventsender.AppEventsSender
import font.TypefaceCallback
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Callable
import localvideo.FileVideoSource
import util.ListUtils

/**
 * first and second are untyped; their meaning depends only on kind.
 */
class KindedRunnable(private val first: Any?, private val second: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (first as TypefaceCallback).onFontLoaded(second as Typeface)
            1 -> (first as FragmentStrictMode.b_2).b.a()
            2 -> {
                val scheduler = first as IndexingScheduler
                val indexingTask = second as TimerTask
                // The inner catch logs ordinary exceptions, and the outer catch hands any other
                // Throwable to CrashShield.
                if (!CrashShield.isCrashing(IndexingScheduler::class.java)) {
                    try {
                        try {
                            // Cancels any earlier timer and clears previousState, so only one
                            // schedule runs. The new timer runs the task at once and then every
                            // 1000 ms.
                            scheduler.timer?.cancel()
                            scheduler.previousState = null
                            val timer = Timer()
                            timer.scheduleAtFixedRate(indexingTask, 0L, 1000L)
                            scheduler.timer = timer
                        } catch (e: Exception) {
                            Log.e(IndexingScheduler.TAG, "Error scheduling indexing job", e)
                        }
                    } catch (e: Throwable) {
                        CrashShield.handleThrowable(e, IndexingScheduler::class.java)
                    }
                }
            }
            3 -> {
                val applicationId = first as String
                val event = second as AppEvent
                if (!CrashShield.isCrashing(AppEventsSender::class.java)) {
                    try {
                        // Wraps the single event in a list and sends it as CUSTOM_APP_EVENTS for
                        // the given application id, with a second CrashShield guard on the wrapper
                        // class.
                        val remoteServiceWrapper = RemoteServiceWrapper.a
                        val events = ListUtils.listOf(event)
                        if (!CrashShield.isCrashing(RemoteServiceWrapper::class.java)) {
                            try {
                                remoteServiceWrapper.b(RemoteServiceWrapper.EventType.CUSTOM_APP_EVENTS, applicationId, events)
                            } catch (e: Throwable) {
                                CrashShield.handleThrowable(e, RemoteServiceWrapper::class.java)
                            }
                        }
                    } catch (e: Throwable) {
                        CrashShield.handleThrowable(e, AppEventsSender::class.java)
                    }
                }
            }
            4 -> (first as FetchedAppSettingsManager.a_2).b()
            5 -> {
                val callable = first as Callable<*>
                val completer = second as h_2.b_2
                // The callable's result goes to the completer's a, and any Exception it throws
                // goes to b, so the failure never escapes run.
                try {
                    val result = callable.call()
                    (completer as `h_2$a`).a(result)
                } catch (e: Exception) {
                    (completer as `h_2$a`).b(e)
                }
            }
            else -> {
                val decoder = first as VideoDecoder
                val source = second as FileVideoSource
                // After starting, this thread blocks, polling every 5 ms, until the decoder
                // reports 10 rendered frames or the thread is interrupted.
                decoder.start2()
                // Wait until the first frames are rendered or the thread is interrupted
                while (decoder.renderedFrames < 10L && !Thread.currentThread().isInterrupted) {
                    SystemClock.sleep(5L)
                }
                // Marks the decoder finished if playback has not started while a codec exists.
                // debugEnabled is set in either case.
                if (!source.playing.value && decoder.videoCodec != null) {
                    decoder.finished = true
                }
                source.debugEnabled = true
            }
        }
    }
}
