/*
 * Keeps the session and cloud-token data as Gson JSON strings in a private shared preferences
 * file, one key per entry. Both token accessors hand out the same entry, and the cleaner empties
 * the whole file.
 */
package notifications

import android.content.Context
import cache.AppCache
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import domain.model.CloudTokenData
import domain.model.SessionData
import framework.logger.Logger

/**
 * The AppCache the app module binds: each entry is one JSON string in the "app_cache" shared
 * preferences file.
 */
class NotificationChannelManager(context: Context, private val logger: Logger) : AppCache {
    private val prefs = context.getSharedPreferences("app_cache", Context.MODE_PRIVATE)
    private val gson = Gson()

    private val session = PrefsEntry("sessionData", SessionData::class.java)
    private val cloudToken = PrefsEntry("cloudTokenData", CloudTokenData::class.java)

    override fun sessionData(): AppCache.Entry<SessionData> = session

    override fun cloudTokenData(): AppCache.Entry<CloudTokenData> = cloudToken

    /**
     * Same entry as cloudTokenData, so a save through either is seen by loads through the other.
     */
    override fun tokenStore(): AppCache.Entry<CloudTokenData> = cloudToken

    /**
     * Clears every key in the file. The callback runs as soon as apply is queued, before the disk
     * write.
     */
    override fun cleaner() = AppCache.Cleaner { callback ->
        prefs.edit().clear().apply()
        callback?.invoke()
    }

    private inner class PrefsEntry<T>(private val key: String, private val type: Class<T>) : AppCache.Entry<T> {
        /**
         * An unreadable stored value is logged and loads as null.
         */
        override fun load(callback: (T?) -> Unit) {
            // A missing key gives null without calling Gson; only malformed JSON is caught.
            val value = prefs.getString(key, null)?.let { json ->
                try {
                    gson.fromJson(json, type)
                } catch (e: JsonSyntaxException) {
                    logger.error(e)
                    null
                }
            }
            callback(value)
        }

        override fun save(value: T?, callback: (() -> Unit)?) {
            val editor = prefs.edit()
            // Saving null removes the key, so later loads report null, as for an entry that was
            // never saved.
            if (value == null) editor.remove(key) else editor.putString(key, gson.toJson(value))
            editor.apply()
            callback?.invoke()
        }
    }
}
