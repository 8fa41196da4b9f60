package firebase

import com.google.firebase.analytics.FirebaseAnalytics

/**
 * The one FirebaseAnalytics instance the trackers share, created on first use under lock.
 */
object FirebaseHolder {
    val lock = Any()

    /**
     * Volatile, so a thread reading outside the lock sees the instance once set.
     */
    @Volatile
    var analytics: FirebaseAnalytics? = null
}
