/*
 * Runs one of eight tasks on s, chosen by d: Room callbacks, a dot animation, an app indexing
 * session check, a fragment refresh, a posted worker step, a render call, and a reset of audio
 * levels.
 */
package androidx.room

import android.content.Context
import android.os.Build
import android.os.Bundle
import app.components.ui.ThreeDotsView
import domain.streaming.render.DefaultRenderer
import domain.streaming.source.audio.AudioHelperImpl
import indexing.IndexingManager
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import login.PanelFragment
import org.json.JSONArray
import safety.CrashGuard
import sdk.ApiRequest
import sdk.SdkSettings
import sdkutil.AttributionIds
import sdkutil.SdkUtils
import support.GlUtil
import tasks.IndexedRunnable
import worker.QueuedWorker

class j_2(
    @JvmField val s: Any?,
    @JvmField val d: Int
) : Runnable {

    override fun run() {
        when (d) {
            0 -> {
                val m = s as m_2
                Collections.emptyList<Any>()
                m.d.a()
            }
            1 -> {
                val o = s as o_2
                // Invokes the callback held in o.d.
                o.d.a()
            }
            2 -> {
                val dotView = s as ThreeDotsView
                // Starts the second dot's animation.
                dotView.dot2.startAnimation(dotView.dotAnimation2)
            }
            3 -> {
                val applicationId = s as String
                val objectType = IndexingManager::class.java
                // Skips the whole check when CrashGuard reports IndexingManager as disabled.
                if (CrashGuard.isDisabled(objectType)) {
                    return
                }
                try {
                    val bundle = Bundle()
                    var runningOnEmulator = "0"
                    val context: Context = SdkSettings.applicationContext()
                    val attributionIdentifiers = AttributionIds.fromContext(context)
                    val extInfoArray = JSONArray()
                    // The extinfo array is model, attribution id or "", "0", emulator flag, then
                    // language_country; a non-emulator device with no attribution id in en/US
                    // gives [model, "", "0", "0", "en_US"].
                    extInfoArray.put(Build.MODEL ?: "")
                    if (attributionIdentifiers?.attributionId() != null) {
                        extInfoArray.put(attributionIdentifiers.attributionId())
                    } else {
                        extInfoArray.put("")
                    }
                    extInfoArray.put("0")
                    if (GlUtil.isEmulator()) {
                        runningOnEmulator = "1"
                    }
                    extInfoArray.put(runningOnEmulator)
                    val locale = SdkUtils.currentLocale()
                    extInfoArray.put(locale.language + "_" + locale.country)
                    val extInfo = extInfoArray.toString()
                    bundle.putString("device_session_id", IndexingManager.deviceSessionId())
                    bundle.putString("extinfo", extInfo)
                    // Locale.US keeps the formatting of "<applicationId>/app_indexing_session"
                    // independent of the device locale.
                    val format = String.format(Locale.US, "%s/app_indexing_session", *Arrays.copyOf(arrayOf(applicationId), 1))
                    val appIndexingEnabled = ApiRequest.newRequest(format, bundle, null).executeAndWait().jsonObject
                    val indexingEnabled = IndexingManager.indexingEnabled
                    // Indexing is enabled only when a JSON body comes back with
                    // is_app_indexing_enabled true; a null body or a missing key gives false.
                    indexingEnabled.set(appIndexingEnabled != null && appIndexingEnabled.optBoolean("is_app_indexing_enabled", false))
                    // When disabled, the stored session info is cleared; when enabled, the handler
                    // is activated if one is set.
                    if (!indexingEnabled.get()) {
                        IndexingManager.sessionInfo = null
                    } else {
                        IndexingManager.handler?.activate()
                    }
                    // An exception thrown earlier in the block skips this reset and goes straight
                    // to the catch below.
                    IndexingManager.checkingSession = false
                } catch (e : Throwable ) {
                    // Every throwable is passed to CrashGuard under the IndexingManager class.
                    CrashGuard.handleThrowable(e, objectType)
                }
            }
            4 -> {
                val fragment = s as PanelFragment
                fragment.refresh()
            }
            5 -> {
                val presenter = s as QueuedWorker
                // Queues an IndexedRunnable built from the worker and 3 on its dispatcher instead
                // of running it inline.
                presenter.dispatcher.post(IndexedRunnable(presenter, 3))
            }
            6 -> {
                DefaultRenderer.renderFrame(s as DefaultRenderer)
            }
            else -> {
                val helper = s as AudioHelperImpl
                // Sends (0, 0) to every registered level listener.
                for (action in helper.levelListeners) {
                    action.accept(0.0f, 0.0f)
                }
            }
        }
    }
}
