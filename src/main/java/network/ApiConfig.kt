package network

import callbacks.ApiCallback
import callbacks.SuccessCallback
import domain.model.ApiError
import domain.model.StudioAddressData

/**
 * The app's backend API (implemented by app.framework.DefaultRecngoApi). Every call answers through its
 * callback, on a background thread.
 */
interface ApiConfig {
    /** The camera PIN the backend gave with the last setStudioIp. */
    var cameraPin: String

    fun logout(pushToken: String?, callback: ApiCallback<ApiError>)
    fun grantPromo(callback: ApiCallback<ApiError>)
    fun changePassword(oldPassword: String, newPassword: String, callback: ApiCallback<ApiError>)
    fun verifyAppVersion(callback: SuccessCallback<Boolean, ApiError>)
    fun requestPasswordReset(email: String, callback: ApiCallback<ApiError>)
    /**
     * Through sendLog, parameters holds only non-null values with their keys turned into strings.
     */
    fun logEvent(name: String, type: String, parameters: Map<String, Any>?, callback: ApiCallback<ApiError>)
    fun getStudioIpByPin(pin: String, callback: SuccessCallback<StudioAddressData, ApiError>)
    fun addNotificationToken(pushToken: String, callback: ApiCallback<ApiError>)
    fun loadNews(callback: SuccessCallback<String, ApiError>)
    fun register(email: String, password: String, newsLetter: Boolean, callback: ApiCallback<ApiError>)
    fun getStudioIp(callback: SuccessCallback<StudioAddressData, ApiError>)
    /**
     * Answers with a string; cameraPin holds the PIN the backend gave.
     */
    fun setStudioIp(ip: String, port: Int, deviceId: String, disableNewPin: Boolean, callback: SuccessCallback<String, ApiError>)
    fun login(email: String, password: String, callback: SuccessCallback<String, ApiError>)

    // The names some callers use for the calls above.

    fun resetPassword(email: String, callback: ApiCallback<ApiError>) = requestPasswordReset(email, callback)

    /**
     * Logout takes the push token, so unregistering from cloud messages and logging out are one
     * call.
     */
    fun unregisterCloud(pushToken: String?, callback: ApiCallback<ApiError>) = logout(pushToken, callback)

    fun sendCloudToken(pushToken: String, callback: ApiCallback<ApiError>) = addNotificationToken(pushToken, callback)

    /** A log line as an event: its message is the event's name, its tag the type, its tags the parameters. */
    fun sendLog(tag: String, message: String, tags: Map<*, *>?, callback: ApiCallback<ApiError>) =
        logEvent(message, tag, tags?.entries?.filter { it.value != null }?.associate { it.key.toString() to it.value!! }, callback)

    /** Grants the promo (7-day gig) to the logged-in user. */
    fun execute(callback: ApiCallback<ApiError>) = grantPromo(callback)

    /**
     * refresh is passed on as setStudioIp's disableNewPin.
     */
    fun createSession(ip: String, port: Int, deviceId: String, refresh: Boolean, callback: SuccessCallback<String, ApiError>) =
        setStudioIp(ip, port, deviceId, refresh, callback)

    /**
     * getStudioAddress and getStudioAddressByPin only forward to getStudioIp and getStudioIpByPin.
     */
    fun getStudioAddress(callback: SuccessCallback<StudioAddressData, ApiError>) = getStudioIp(callback)

    fun getStudioAddressByPin(pin: String, callback: SuccessCallback<StudioAddressData, ApiError>) =
        getStudioIpByPin(pin, callback)
}
