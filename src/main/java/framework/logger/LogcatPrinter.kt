/*
 * A lambda forwarding a priority, tag and message to Android's Log.println.
 */
package framework.logger

import android.util.Log

val logcatPrinter: (Int, String, String) -> Unit = { int: Int, logtag: String, message: String ->
    Log.println(
        int,
        logtag,
        message,
    )
}
