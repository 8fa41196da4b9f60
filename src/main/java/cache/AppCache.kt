package cache

import domain.model.CloudTokenData
import domain.model.SessionData

/**
 * Small persistent app state kept apart from the user preferences. Each entry answers at once, on
 * the calling thread.
 */
interface AppCache {
    /**
     * A login session cached by earlier app versions; DI.initialize moves it into the preferences
     * and then clears it.
     */
    fun sessionData(): Entry<SessionData>

    /**
     * The cloud messaging token last sent to the backend.
     */
    fun cloudTokenData(): Entry<CloudTokenData>

    /**
     * The same entry as cloudTokenData, under the read/write names the logout uses.
     */
    fun tokenStore(): Entry<CloudTokenData>

    /**
     * Empties every entry (logout).
     */
    fun cleaner(): Cleaner

    interface Entry<T> {
        fun load(callback: (T?) -> Unit)

        /**
         * Null removes the entry.
         */
        fun save(value: T?, callback: (() -> Unit)? = null)

        fun read(callback: (T?) -> Unit) = load(callback)

        fun write(value: T?) = save(value)
    }

    fun interface Cleaner {
        fun clear(callback: (() -> Unit)?)
    }
}
