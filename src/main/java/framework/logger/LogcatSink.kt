/*
 * Writes each dispatched line to Logcat at info level, with tags appended.
 */
package framework.logger

import android.util.Log

class LogcatSink : LogDispatcher.LogSink {
    override fun handle(tag: String, message: String, tags: Map<*, *>?, highlighted: Boolean) {
        Log.i(tag, "$message | $tags")
    }
}
