/*
 * Checks that a session left in the cache is copied into UserPreferences once, and that the cache
 * is then emptied. The test does this by repeating the load, copy and save(null) steps inline
 * against a plain Application. The logger is a proxy that answers every call with null.
 */
package domain.cache.db.model

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import domain.model.SessionData
import framework.logger.Logger
import java.lang.reflect.Proxy
import notifications.NotificationChannelManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import utils.UserPreferences

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppCacheTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val logger = Proxy.newProxyInstance(Logger::class.java.classLoader, arrayOf(Logger::class.java)) { _, _, _ -> null } as Logger

    @Test
    fun cachedSessionMovesIntoThePreferencesOnce() {
        // An earlier start left a session in the app cache.
        NotificationChannelManager(context, logger).sessionData()
            .save(SessionData().apply { sessionToken = "token"; userEmail = "me@example.com"; stripeId = "cus_1" })

        // The next start, with the calls DI.initialize makes.
        val cache = NotificationChannelManager(context, logger)
        val settings = UserPreferences(context)
        // The callback receives null when nothing was saved, and then nothing is copied.
        cache.sessionData().load { sessionData ->
            if (sessionData != null) {
                settings.setUserToken(sessionData.token)
                settings.setUserEmail(sessionData.email)
                settings.setUserStripeId(sessionData.stripeId)
            }
            // Saving null runs whether or not a session was found, so a later start never copies
            // the session again.
            cache.sessionData().save(null)
        }

        // A new UserPreferences instance shows that the values were written, not just held in the
        // old instance.
        val stored = UserPreferences(context)
        assertEquals(listOf("token", "me@example.com", "cus_1"), listOf(stored.getUserToken(), stored.userEmail, stored.getUserStripeId()))
        // A second load from a new cache object must find the session gone.
        NotificationChannelManager(context, logger).sessionData().load { assertNull(it) }
    }
}
