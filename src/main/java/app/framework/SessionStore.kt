package app.framework

import utils.UserPreferences

// The session fields of UserPreferences as properties, the way DefaultRecngoApi reads and writes them.

var UserPreferences.userToken: String?
    get() = getUserToken()
    set(value) = setUserToken(value)

var UserPreferences.userEmail: String?
    get() = prefs.getString("userEmail", null)
    set(value) = setUserEmail(value)

var UserPreferences.userStripeId: String?
    get() = getUserStripeId()
    set(value) = setUserStripeId(value)

val UserPreferences.deviceId: String
    get() = getDeviceId()
