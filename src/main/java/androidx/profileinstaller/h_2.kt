/*
 * Runs one of four jobs, chosen by d, using the untyped slots s and u. Job 0 posts a delayed task
 * on the main looper. Job 1 calls a Room callback. Job 2 posts a mobile-install event for an
 * application id, at most once per stored ping. Any other d forwards a bitrate change to a remote
 * camera source's listener. Each branch casts s and u to the types it needs, so the slots must
 * match d or the cast throws.
 */
package androidx.profileinstaller

import android.content.Context
import androidx.activity.d_2
import androidx.room.RoomDatabase
import androidx.room.m_2
import callbacks.SourceUpdateCallback
import com.facebook.FacebookException
import domain.streaming.VideoBitrateQuality
import java.util.Arrays
import java.util.Objects
import java.util.Random
import org.json.JSONException
import org.json.JSONObject
import safety.CrashGuard
import sdk.ApiRequest
import sdk.SdkSettings
import sdkutil.AttributionIds

class h_2(
    @JvmField public val s: Any?,
    @JvmField public val u: Any?,
    @JvmField public val d: Int
) : Runnable {

    /**
     * The arguments are swapped on the way in: s holds applicationId and u holds context, and d is
     * fixed at 2, which is the branch that reads them in that order.
     */
    public constructor(context: Context, applicationId: String) : this(applicationId, context, 2)

    public override fun run() {
        when (d) {
            0 -> {
                val initializer: ProfileInstallerInitializer = s as ProfileInstallerInitializer
                val context: Context = u as Context
                Objects.requireNonNull(initializer)
                val handler: android.os.Handler
                // On API 28 and above the handler comes from the initializer's nested helper;
                // older versions build a plain Handler on the main looper.
                if (android.os.Build.VERSION.SDK_INT >= 28) {
                    handler = ProfileInstallerInitializer.b_2.a(android.os.Looper.getMainLooper())
                } else {
                    handler = android.os.Handler(android.os.Looper.getMainLooper())
                }
                // Runs the task after 5 seconds plus a random delay of under one second
                val random: Random = Random()
                // Math.max(1000, 1) is 1000, so nextInt returns 0 to 999; a draw of 437 gives a
                // delay of 5437 ms.
                val nextInt: Int = random.nextInt(Math.max(1000, 1))
                handler.postDelayed(d_2(context, 4), (nextInt + 5000).toLong())
            }
            1 -> {
                // The empty list is built and discarded; only the callback held in m.d is invoked.
                val m: m_2 = s as m_2
                java.util.Collections.emptyList<Any>()
                val callback: RoomDatabase.c_2 = m.d
                callback.a()
            }
            2 -> {
                val context: Context = u as Context
                val applicationId: String = s as String
                // When CrashGuard reports SdkSettings as disabled, the branch returns without
                // touching preferences or the network.
                if (CrashGuard.isDisabled(SdkSettings)) {
                    return
                }
                try {
                    val attributionIdentifiers = AttributionIds.fromContext(context)
                    val sharedPreferences: android.content.SharedPreferences =
                        context.getSharedPreferences("com.facebook.sdk.attributionTracking", 0)
                    // The key is the application id followed by "ping", and 0 means no publish has
                    // been recorded.
                    val lastPingTime: Long = sharedPreferences.getLong(applicationId + "ping", 0)
                    val payload: JSONObject

                    try {
                        payload = com.facebook.appevents.internal.AppEventsLoggerUtility.a(
                            com.facebook.appevents.internal.AppEventsLoggerUtility.GraphAPIActivityType.MOBILE_INSTALL_EVENT,
                            attributionIdentifiers,
                            com.facebook.appevents.AppEventsLogger.a.a(context),
                            SdkSettings.limitEventUsage(context),
                            context
                        )
                    } catch (e: JSONException) {
                        // This FacebookException is an Exception, so the outer catch below also
                        // swallows it and nothing reaches the caller.
                        throw FacebookException("An error occurred while publishing install.", e)
                    }

                    // The path becomes "<applicationId>/activities"; Arrays.copyOf only copies the
                    // one-element argument array.
                    val format: String = String.format("%s/activities", *Arrays.copyOf(arrayOf(applicationId), 1))
                    // The request is always built, but because && short-circuits, executeAndWait
                    // runs only while the stored time is 0, so a saved ping skips the network
                    // entirely.
                    val request = ApiRequest.newPostRequest(null, format, payload, null)

                    // The first successful publish is remembered so it is not repeated
                    if (lastPingTime == 0L && request.executeAndWait().error == null) {
                        // apply writes the timestamp asynchronously; a failed request leaves it at
                        // 0, so the next run retries.
                        val editor = sharedPreferences.edit()
                        editor.putLong(applicationId + "ping", System.currentTimeMillis())
                        editor.apply()
                    }
                } catch (e: Exception) {
                    // failures while publishing the install are ignored
                } catch (e2: Throwable) {
                    // Only non-Exception throwables, such as Errors, reach CrashGuard.
                    CrashGuard.handleThrowable(e2, SdkSettings)
                }
            }
            else -> {
                // Every d other than 0, 1 and 2 lands here.
                val source: domain.streaming.source.remotecamera.RemoteCameraSource =
                    s as domain.streaming.source.remotecamera.RemoteCameraSource
                val bitrateQuality: VideoBitrateQuality = u as VideoBitrateQuality
                val callback: SourceUpdateCallback? = source.onBitrateChanged
                // With no callback registered, the new quality is dropped.
                if (callback != null) {
                    callback.accept(bitrateQuality)
                }
            }
        }
    }
}
