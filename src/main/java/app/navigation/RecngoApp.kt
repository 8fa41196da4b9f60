/*
 * Application startup: registers logging, reads the GMS flag and starts Firebase, Facebook and
 * Koin. It then fills DI from Koin before anything reads DI.framework. It also records first and
 * last launch times, which BootstrapViewModel compares to detect a first start, and reports the
 * launch to analytics.
 */
package app.navigation

import android.app.Application
import android.util.Log
import app.framework.DI
import com.facebook.FacebookSdk
import com.google.firebase.FirebaseApp
import com.recngo.release.R
import framework.logger.LogDispatcher
import framework.logger.LogcatSink
import framework.logger.RemoteLogSink
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import utils.UserPreferences

class RecngoApp : Application() {

    companion object {
        /**
         * Stays true when the hasGms resource cannot be read.
         */
        var gmsAvailable = true
    }

    override fun onCreate() {
        super.onCreate()

        // Logcat output is registered first so that messages from the rest of startup have a sink.
        // The remote sink is added only at the end, once DI holds the API and settings.
        LogDispatcher.add(
            LogcatSink()
        )

        try {
            val hasGms = resources.getBoolean(R.bool.hasGms)
            Log.i("RNG", "Config hasGms=$hasGms")
            gmsAvailable = hasGms
        } catch (e: Exception) {
            // keep the default value
        }

        // The Firebase and Facebook init providers are not merged into this build's manifest, so the
        // app starts both itself (a no-op where a provider already did) before the trackers read them.
        FirebaseApp.initializeApp(this)
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)

        val koin = startKoin {
            androidLogger(Level.INFO)

            //Inject Android context
            androidContext(this@RecngoApp)

            // Modules
            modules(appModule)
        }.koin

        val userPreferences: UserPreferences = koin.get()

        // Must run before any DI.framework access below, since analytics, the Facebook connector,
        // the API and settings are all read from it.
        DI.initialize(
            this@RecngoApp,
            logger = koin.get(),
            storeManager = koin.get(),
            analytics = koin.get(),
            sourceApi = koin.get(),
            playbackBehavior = koin.get(),
            audioObserver = koin.get(),
            appCache = koin.get(),
            facebookConnector = koin.get(),
            apiConfig = koin.get(),
            cloudMessageHandler = koin.get(),
            settings = koin.get()
        )

        // One timestamp serves both keys, so on the first launch firstAppStartAt and
        // lastAppStartAt hold the same value.
        val timeMark = System.currentTimeMillis()
        // A stored 0, the default for a missing key, marks the first launch, which analytics
        // reports as true. Every later launch reports false.
        when (userPreferences.prefs.getLong("firstAppStartAt", 0L)) {
            0L -> {
                userPreferences.prefs.edit()
                    .putLong("firstAppStartAt", timeMark)
                    .apply()

                // First start
                DI.framework.analytics.trackAppStart(
                    true,
                    userPreferences.isEmployee,
                    DI.framework.facebookConnector.isLoggedIn()
                )
            }

            else -> {
                // Usual start
                DI.framework.analytics.trackAppStart(
                   false,
                    userPreferences.isEmployee,
                    DI.framework.facebookConnector.isLoggedIn()
                )
            }
        }
        // Updated on every launch, so from the second launch on it differs from firstAppStartAt.
        userPreferences.prefs.edit()
            .putLong("lastAppStartAt", timeMark)
            .apply()
        DI.framework.apply {
            LogDispatcher.add(RemoteLogSink(api, settings.isEmployee))
        }
    }
}
