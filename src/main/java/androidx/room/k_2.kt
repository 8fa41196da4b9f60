/*
 * Runs one of three tasks on the slots s, u and x, chosen by d: a Room callback, a login result,
 * or handing a task to a Firebase executor.
 */
package androidx.room

import android.os.Bundle
import app.screen.master.control.TaskRunnable
import com.facebook.FacebookException
import com.facebook.login.LoginClient
import login.LoginResultHandler
import sqlite.SqlQuery

class k_2(
    @JvmField val s: Any?,
    @JvmField val u: Any?,
    @JvmField val x: Any?,
    @JvmField val d: Int
) : Runnable {

    override fun run() {
        when (d) {
            0 -> {
                val m = s as m_2
                val query = u as SqlQuery
                val n = x as n_2
                val callback = m.d
                query.sql()
                n.d
                // Reads query.sql() and n.d, then invokes only the callback taken from m.d.
                callback.a()
            }
            1 -> {
                val fragment = s as LoginResultHandler
                val request = u as LoginClient.d_2
                val extras = x as Bundle
                try {
                    // If either call throws FacebookException, complete runs again with null
                    // extras and the exception, so complete can be reached twice.
                    fragment.processResult(request, extras)
                    fragment.complete(request, extras, null)
                } catch (e: FacebookException) {
                    fragment.complete(request, null, e)
                }
            }
            else -> {
                val executor = s as com.google.firebase.concurrent.g_2
                val task = u as Runnable
                val completer = x as com.google.firebase.concurrent.h_2.b_2
                // Wraps the task and its completer in a TaskRunnable with 5, and runs it on the
                // executor's d.
                executor.d.execute(TaskRunnable(task, completer, 5))
            }
        }
    }
}
