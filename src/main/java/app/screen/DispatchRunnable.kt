package app.screen

import android.content.Context
import android.os.Bundle
import b3.f_2
import b3.u_2
import b7.m_2
import c3.j_2
import com.google.android.material.navigation.NavigationView
import com.google.firebase.concurrent.h_2
import com.recngo.release.R

/**
 * kind picks both the action and the required types of first and second; a mismatch throws
 * ClassCastException.
 */
class DispatchRunnable(private val first: Any, private val second: Any, private val kind: Int) : Runnable{
    override fun run() {
        when (kind) {
            0 -> {
                val navigationView = first as NavigationView
                val activity = second as NavDrawerActivity
                // The two Facebook items are kept opposite, so only one shows at a time.
                navigationView.menu.findItem(R.id.login_facebook).setVisible(!activity.services.isLoggedIn())
                navigationView.menu.findItem(R.id.logout_facebook).setVisible(activity.services.isLoggedIn())
            }
            1 -> {
                val callback = first as f_2
                val data = second as b3.a_2.a_3
                callback.a(data)
            }
            2 -> {
                val eventName = first as String
                val params = second as Bundle
                // A true result skips the call entirely; any failure inside is handed to u3.a_2.a
                // instead of propagating.
                if (u3.a_2.b(e3.a_2::class.java)) {
                    return
                }
                try {
                    val context: Context = u_2.a()
                    j_2(context, null).d(eventName, params)
                } catch (th: Throwable) {
                    u3.a_2.a(th, e3.a_2::class.java)
                }
            }
            3 -> {
                val target = first as y3.n_2
                val heartbeatParams = second as Bundle
                if (u3.a_2.b(y3.n_2::class.java)) {
                    return
                }
                try {
                    target.b.a("fb_mobile_login_heartbeat", heartbeatParams)
                } catch (th: Throwable) {
                    u3.a_2.a(th, y3.n_2::class.java)
                }
            }
            4 -> {
                val holder = first as m_2
                val result = second as y7.b_2
                synchronized(holder) {
                    // Until holder.b is set, results queue in holder.a; afterwards each is
                    // unwrapped with get() and added directly. The lock keeps the two paths from
                    // racing.
                    if (holder.b == null) {
                        holder.a.add(result)
                    } else {
                        holder.b!!.add(result.get())
                    }
                }
            }
            else -> {
                val runnable = first as Runnable
                val resolver = second as h_2.b_2<Any?>
                try {
                    runnable.run()
                    resolver.a(null)
                } catch (e: Exception) {
                    resolver.b(e)
                }
            }
        }


    }
}
