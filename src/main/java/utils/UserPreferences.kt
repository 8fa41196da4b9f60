package utils

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

class UserPreferences(context: Context) {
    val prefs: SharedPreferences =
        context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    /**
     * Creates a random identifier once and keeps it. Later calls return the stored value until the
     * preferences are cleared.
     */
    fun getDeviceId(): String {
        var deviceId = prefs.getString("device_id", null)
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString()
            // apply writes in the background, but the in-memory value is updated at once, so the
            // next call sees it.
            prefs.edit().putString("device_id", deviceId).apply()
        }

        return deviceId
    }

    val isEmployee: Boolean get() {
        return prefs.getBoolean("recngoEmployee", false)
    }

    fun getUserStripeId(): String? {
        return prefs.getString("userStripeId", null)
    }

    fun getUserToken(): String? {
        return prefs.getString("userToken", null)
    }

    /**
     * Passing null to putString removes the key, so later reads return their null default.
     */
    fun setUserEmail(email: String?) {
        prefs.edit().putString("userEmail", email).apply()
    }

    fun setUserStripeId(stripeId: String?) {
        prefs.edit().putString("userStripeId", stripeId).apply()
    }

    fun setUserToken(token: String?) {
        prefs.edit().putString("userToken", token).apply()
    }

    // Callers use both the property and the get/set spellings, so the property accessors carry
    // their own JVM names next to the functions above.
    val preferences: SharedPreferences get() = prefs

    val deviceId: String
        @JvmName("deviceIdValue") get() = getDeviceId()

    var userToken: String?
        @JvmName("userTokenValue") get() = getUserToken()
        @JvmName("userTokenUpdate") set(value) = setUserToken(value)

    var userEmail: String?
        @JvmName("userEmailValue") get() = prefs.getString("userEmail", null)
        @JvmName("userEmailUpdate") set(value) = setUserEmail(value)

    var userStripeId: String?
        @JvmName("userStripeIdValue") get() = getUserStripeId()
        @JvmName("userStripeIdUpdate") set(value) = setUserStripeId(value)

    /**
     * The session token the backend issued at login (key "userToken"); present while logged in.
     */
    fun cloudToken(): String? = getUserToken()

    fun setCloudToken(token: String?) = setUserToken(token)

    /**
     * The user's id is the Stripe id the store manager logs in with (key "userStripeId").
     */
    fun setUserId(id: String?) = setUserStripeId(id)
}
