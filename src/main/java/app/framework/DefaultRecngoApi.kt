/*
 * Wraps the RECnGO HTTP backend for the app with one method per server action, each running its
 * request inside runInBackground and answering through the caller's callback instead of a return
 * value. Every backend call sends the headers from buildHeaders and passes the response to
 * parseResponse, which yields either a JSON body or an ApiFailure. Each method then maps that
 * pair, plus any thrown exception, onto an ApiError. The session token lives in UserPreferences
 * and is shared with other code: login writes it, and most other calls read it.
 */
package app.framework

import android.content.Context
import android.os.Build
import com.google.gson.Gson
import concurrency.runInBackground
import domain.model.ApiError
import domain.model.StudioAddressData
import framework.logger.Logger
import callbacks.ApiCallback
import callbacks.SuccessCallback
import khttp.delete
import khttp.get
import khttp.post
import khttp.responses.Response
import network.ApiConfig
import org.json.JSONException
import org.json.JSONObject
import utils.UserPreferences

/**
 * Implements ApiConfig on top of the khttp request functions. Each request and callback runs
 * inside runInBackground, so callers get their answers through the callbacks.
 */
class DefaultRecngoApi(
    private val loggerOld: Logger,
    private val sessionStore: UserPreferences,
    private val context: Context
) : ApiConfig {
    // A run can point these at another host (a stand-in backend) with -Drecngo.api.url= / -Drecngo.news.url=
    val baseUrl: String = System.getProperty("recngo.api.url", "https://app.recngo.com/api/v2.5")
    val newsUrl: String = System.getProperty("recngo.news.url", "https://recngo.com/app/news-full/")
    /**
     * Written only by setStudioIp after a successful response and exposed through ApiConfig; it
     * starts empty until then.
     */
    override var cameraPin: String = ""
    /**
     * Guards verifyAppVersion so that only one version request is in flight at a time; it is reset
     * in that method's finally block.
     */
    private var versionCheckInProgress = false

    override fun logout(pushToken: String?, callback: ApiCallback<ApiError>) {
        // The server is contacted only when both a session token and a push token exist. In every
        // path the caller's callback gets onSuccess, never onError.
        if (sessionStore.userToken != null && pushToken != null) {
            // Logging out succeeds even if the push token could not be removed
            val removeTokenCallback = ApiCallback<ApiError>(
                { callback.onSuccess() },
                { error ->
                    loggerOld.e("API Error: $error")
                    callback.onSuccess()
                }
            )
            // The request runs in the background, so the logout callback fires later from
            // removeNotificationToken's block rather than before this method returns.
            removeNotificationToken(pushToken, removeTokenCallback)
        } else {
            callback.onSuccess()
        }
    }

    private fun removeNotificationToken(pushToken: String, callback: ApiCallback<ApiError>) {
        runInBackground {
            try {
                val token = sessionStore.userToken

                // Unlike the form-encoded posts elsewhere, this DELETE sends the session token and
                // push token as a JSON body.
                val response = delete(
                    url = "$baseUrl/removepushtoken",
                    headers = buildHeaders(),
                    json = mapOf(
                        "token" to token,
                        "push_token" to pushToken
                    )
                )

                val (jsonObject, failure) = parseResponse(response)

                // parseResponse always returns exactly one non-null side, so this test amounts to
                // checking for a JSON body.
                if (jsonObject != null && failure == null) {
                    callback.onSuccess()
                } else {
                    callback.onError(ApiError.CommunicationError)
                }

            } catch (e: Exception) {
                callback.onError(ApiError.CommunicationError)
            }
        }
    }

    override fun grantPromo(callback: ApiCallback<ApiError>) {
        runInBackground {
            try {
                val token = sessionStore.userToken
                if (token == null) {
                    callback.onError(ApiError.AuthenticationError.NotLoggedIn)
                    return@runInBackground
                }

                // Sends a fixed entitlement and duration; the caller cannot choose either value.
                val response = post(
                    url = "$baseUrl/revenuecat/grant_promo",
                    headers = buildHeaders(),
                    data = mapOf(
                        "token" to token,
                        "entitlement_identifier" to "7_day_gig",
                        "duration" to "weekly"
                    )
                )

                val (jsonObject, failure) = parseResponse(response)

                if (jsonObject != null && failure == null) {
                    callback.onSuccess()
                } else {
                    callback.onError(ApiError.CommunicationError)
                }

            } catch (e: Exception) {
                callback.onError(ApiError.CommunicationError)
            }
        }
    }

    override fun changePassword(
        oldPassword: String,
        newPassword: String,
        callback: ApiCallback<ApiError>
    ) {
        runInBackground {
            try {
                val token = sessionStore.userToken

                val response = post(
                    url = "$baseUrl/pwdchange",
                    headers = buildHeaders(),
                    data = mapOf(
                        "token" to token,
                        "oldpwd" to oldPassword,
                        "newpwd" to newPassword,
                    )
                )

                val (jsonObject, failure) = parseResponse(response)

                when {
                    failure != null -> {
                        val errorMessage = failure.message

                        // The server's message text is compared exactly. Only "no user found" maps
                        // to the password-specific error; any other failure message becomes
                        // CommunicationError.
                        if (errorMessage == "no user found") {
                            callback.onError(ApiError.PasswordChangeAuthFailedError)
                        } else {
                            callback.onError(ApiError.CommunicationError)
                        }
                    }
                    jsonObject == null -> {
                        callback.onError(ApiError.CommunicationError)
                    }
                    else -> {
                        callback.onSuccess()
                    }
                }

            } catch (e: Exception) {
                callback.onError(ApiError.CommunicationError)
            }
        }
    }


    override fun verifyAppVersion(callback: SuccessCallback<Boolean, ApiError>) {
        runInBackground {
            // The flag is set before the request and cleared when the check finishes, whatever the
            // outcome. While it is set, other calls return true without asking the server.
            if (versionCheckInProgress) {
                // Only one call at a time asks the server; calls made meanwhile report success
                callback.onSuccess(true)
                return@runInBackground
            }

            // Set before the try so that the finally block clears it on every exit, including the
            // not-logged-in early return and any exception.
            versionCheckInProgress = true

            try {
                val token = sessionStore.userToken

                if (token == null) {
                    callback.onError(ApiError.AuthenticationError.NotLoggedIn)
                    return@runInBackground
                }

                val response = get(
                    url = "$baseUrl/verify/version",
                    headers = buildHeaders(),
                )

                val (jsonObject, failure) = parseResponse(response)

                when {
                    // A 200 reply whose body is not a JSON object with status "success" is
                    // reported as onSuccess(false) rather than as an error. Example: 200 with
                    // {"status":"error"} gives false, while 500 with the same body reaches the
                    // else branch.
                    jsonObject == null && response.statusCode == 200 -> {
                        callback.onSuccess(false)
                    }
                    jsonObject != null && failure == null -> {
                        callback.onSuccess(true)
                    }
                    else -> {
                        callback.onError(ApiError.CommunicationError)
                    }
                }


            } catch (e: Exception) {
                callback.onError(ApiError.CommunicationError)
            } finally {
                versionCheckInProgress = false
            }
        }
    }

    /**
     * Needs no session token: only the email is posted. buildHeaders still adds the auth header if
     * a session exists.
     */
    override fun requestPasswordReset(email: String, callback: ApiCallback<ApiError>) {
        runInBackground {
            try {
                val response = post(
                    url = "$baseUrl/pwdresetrequest",
                    headers = buildHeaders(),
                    data = mapOf("email" to email)
                )

                val (jsonObject, failure) = parseResponse(response)

                when {
                    failure != null -> {
                        val errorMessage = failure.message

                        // Same exact match as in changePassword, but here it maps to
                        // PasswordRequestUnknownUserError.
                        if (errorMessage == "no user found") {
                            callback.onError(ApiError.PasswordRequestUnknownUserError)
                        } else {
                            callback.onError(ApiError.CommunicationError)
                        }
                    }
                    jsonObject == null -> {
                        callback.onError(ApiError.CommunicationError)
                    }
                    else -> {
                        callback.onSuccess()
                    }
                }

            } catch (e: Exception) {
                callback.onError(ApiError.CommunicationError)
            }
        }
    }


    override fun logEvent(
        name: String,
        type: String,
        parameters: Map<String, Any>?,
        callback: ApiCallback<ApiError>
    ) {
        runInBackground {
            try {
                // Parameters travel as one JSON string inside a form field. For example,
                // mapOf("screen" to "home") becomes {"screen":"home"}, and null becomes an empty
                // string.
                val preparedParams: String = if (parameters != null) {
                    Gson().toJson(parameters)
                } else {
                    ""
                }

                val response = post(
                    url = "$baseUrl/logevent",
                    headers = buildHeaders(),
                    data = mapOf(
                        "event_name" to name,
                        "event_type" to type,
                        "event_parameters" to preparedParams
                    )
                )

                val (jsonObject, failure) = parseResponse(response)

                when {
                    jsonObject != null && failure == null -> {
                        callback.onSuccess()
                    }
                    else -> {
                        callback.onError(ApiError.CommunicationError)
                    }
                }


            } catch (e: Exception) {
                callback.onError(ApiError.CommunicationError)
            }
        }
    }

    override fun getStudioIpByPin(pin: String,  callback: SuccessCallback<StudioAddressData, ApiError>) {
        runInBackground {
            try {
                val response = post(
                    url = "$baseUrl/getstudioipbypin",
                    headers = buildHeaders(),
                    data = mapOf("camera_pin" to pin)
                )

                val (jsonObject, failure) = parseResponse(response)

                when {
                    jsonObject != null && failure == null -> {
                        val ip = jsonObject.getString("ip")
                        val deviceId = jsonObject.getString("device_id")
                        // The port is optional in the reply. When present, it is read as a string
                        // and parsed, so a non-numeric value throws and ends in the catch as
                        // CommunicationError.
                        val port = if (jsonObject.has("port")) {
                            jsonObject.getString("port").toInt()
                        } else {
                            null
                        }

                        callback.onSuccess(StudioAddressData(ip, deviceId, port))
                    }
                    // A 404 from the server, with any message, is the only case treated as a wrong
                    // PIN. Other failures, including parse failures with status 0, become
                    // CommunicationError.
                    failure != null && failure.statusCode == 404 -> {
                        callback.onError(ApiError.AuthenticationError.InvalidPIN)
                    }
                    else -> {
                        callback.onError(ApiError.CommunicationError)
                    }
                }
            } catch (e: Exception) {
                callback.onError(ApiError.CommunicationError)
            }
        }
    }

    override fun addNotificationToken(
        pushToken: String,
        callback: ApiCallback<ApiError>
    ) {
        runInBackground {
            try {
                val token = sessionStore.userToken

                if (token == null) {
                    callback.onError(ApiError.AuthenticationError.NotLoggedIn)
                    return@runInBackground
                }

                // The body's device_os value is the upper-case "ANDROID", while the header from
                // buildHeaders sends "Android".
                val response = post(
                    url = "$baseUrl/addpushtoken",
                    headers = buildHeaders(),
                    data = mapOf(
                        "token" to token,
                        "push_token" to pushToken,
                        "device_os" to "ANDROID"
                    )
                )

                val (jsonObject, failure) = parseResponse(response)


                when {
                    jsonObject != null && failure == null -> {
                        callback.onSuccess()
                    }
                    else -> {
                        callback.onError(ApiError.CommunicationError)
                    }
                }

            } catch (e: Exception) {
                callback.onError(ApiError.CommunicationError)
            }
        }
    }


    override fun loadNews(callback: SuccessCallback<String, ApiError>) {
        runInBackground {
            try {
                // Fetches a plain web page rather than the API, so it sends no custom headers and
                // skips parseResponse.
                val response = get(
                    newsUrl
                )

                if (response.statusCode == 200) {
                    // Hack: Find contents of div tag containing news
                    val page = response.text
                    // 26 is the length of the marker string itself, so the index lands on the
                    // first character after the opening tag.
                    val contentStartIndex =
                        page.indexOf("<div class=\"post-wrapper\">") + 26
                    // The content runs up to the closing div that sits directly before </body>. If
                    // that marker is absent, indexOf returns -1 and substring throws, which the
                    // catch turns into CommunicationError.
                    val contentEndIndex = page.indexOf("</div></body>")
                    val content = page.substring(contentStartIndex, contentEndIndex)

                    callback.onSuccess(content)
                } else {
                    callback.onError(ApiError.CommunicationError)
                }
            } catch (e: Exception) {
                callback.onError(ApiError.CommunicationError)
            }
        }
    }

    override fun register(
        email: String,
        password: String,
        newsLetter: Boolean,
        callback: ApiCallback<ApiError>
    ) {
        runInBackground {
            try {
                // The newsletter flag goes to optin1. The other two fields are fixed, and Booleans
                // are sent as form values.
                val response = post(
                    url = "$baseUrl/signup",
                    headers = buildHeaders(),
                    data = mapOf(
                        "email" to email,
                        "password" to password,
                        "optin1" to newsLetter,
                        "optin2" to false,
                        "disable_mail" to true
                    )
                )

                val (jsonObject, failure) = parseResponse(response)

                when {
                    failure != null -> {
                        val errorMessage = failure.message

                        // The server's message passes straight into RegisterError. When the reply
                        // had no message or was not JSON, that message is the generic
                        // "Communication Error" text set by parseResponse.
                        callback.onError(ApiError.RegisterError(errorMessage))
                    }

                    jsonObject == null -> {
                        callback.onError(ApiError.CommunicationError)
                    }

                    else -> {
                        callback.onSuccess()
                    }
                }

            } catch (e: Exception) {
                callback.onError(ApiError.CommunicationError)
            }
        }
    }

    /**
     * Looks up the address stored for the logged-in user. Unlike getStudioIpByPin, it does not
     * single out 404: every failure becomes CommunicationError.
     */
    override fun getStudioIp(callback: SuccessCallback<StudioAddressData, ApiError>) {
        runInBackground {
            try {
                val token = sessionStore.userToken

                val response = post(
                    url = "$baseUrl/getstudioip",
                    headers = buildHeaders(),
                    data = mapOf("token" to token)
                )

                val (jsonObject, failure) = parseResponse(response)

                when {
                    jsonObject != null && failure == null -> {
                        val ip = jsonObject.getString("ip")
                        val deviceId = jsonObject.getString("device_id")
                        val port = if (jsonObject.has("port")) {
                            jsonObject.getString("port").toInt()
                        } else {
                            null
                        }

                        callback.onSuccess(StudioAddressData(ip, deviceId, port))
                    }
                    else -> {
                        callback.onError(ApiError.CommunicationError)
                    }
                }
            } catch (e: Exception) {
                callback.onError(ApiError.CommunicationError)
            }
        }
    }

    override fun setStudioIp(
        ip: String,
        port: Int,
        deviceId: String,
        disableNewPin: Boolean,
        callback: SuccessCallback<String, ApiError>
    ) {
        runInBackground {
            try {
                val token = sessionStore.userToken

                val response = post(
                    url = "$baseUrl/setstudioip",
                    headers = buildHeaders(),
                    data = mapOf(
                        "token" to token,
                        "ip" to ip,
                        "port" to port,
                        "device_id" to deviceId,
                        "disable_pin_generation" to disableNewPin
                    ),
                )

                val (jsonObject, failure) = parseResponse(response)

                when {
                    jsonObject != null && failure == null -> {
                        val cameraPin = jsonObject.getString("camera_pin")
                        // Stored on the instance before the callback runs, so code reading
                        // cameraPin from the callback already sees the new value.
                        this.cameraPin = cameraPin
                        callback.onSuccess(cameraPin)
                    }
                    else -> {
                        callback.onError(ApiError.CommunicationError)
                    }
                }
            } catch (e: Exception) {
                callback.onError(ApiError.CommunicationError)
            }
        }
    }

    override fun login(email: String, password: String, callback: SuccessCallback<String, ApiError>) {
        runInBackground {
            try {
                val response = post(
                    url = "$baseUrl/login",
                    headers = buildHeaders(),
                    data = mapOf("email" to email, "password" to password)
                )

                val (jsonObject, failure) = parseResponse(response)

                when {
                    // Only the messages "auth_failed" and "email_not_confirmed" get specific
                    // errors. Any other failure is reported as CommunicationError.
                    failure != null -> {
                        val errorMessage = failure.message

                        when (errorMessage) {
                            "auth_failed" -> {
                                callback.onError(
                                    ApiError.AuthenticationError.Credentials(
                                        email,
                                        password
                                    )
                                )
                            }
                            "email_not_confirmed" -> {
                                callback.onError(ApiError.AuthenticationError.EmailNotVerified)
                            }
                            else -> {
                                callback.onError(ApiError.CommunicationError)
                            }
                        }
                    }
                    jsonObject == null -> {
                        callback.onError(ApiError.CommunicationError)
                    }
                    else -> {
                        // A missing token field throws JSONException here, which the outer catch
                        // reports as CommunicationError before anything is stored.
                        val token = jsonObject.getString("token")
                        // The token must be saved before the next request, because buildHeaders
                        // reads it from sessionStore to add the RECnGO-Auth header to the Stripe
                        // lookup.
                        sessionStore.userToken = token
                        sessionStore.userEmail = email
                        // Get Stripe ID
                        val getStripeResponse = get(
                            url = "$baseUrl/getstripeid",
                            headers = buildHeaders(),
                            params = mapOf("token" to token)
                        )

                        val (jsonObjectStipe, failureStripe) = parseResponse(getStripeResponse)

                        when {
                            jsonObjectStipe != null && failureStripe == null -> {
                                val stripeId = jsonObjectStipe.getString("stripe_id")
                                sessionStore.userStripeId = stripeId

                                callback.onSuccess(stripeId)
                            }
                            else -> {
                                // The token and email stay saved when this lookup fails. The
                                // caller then receives an error even though the session is already
                                // stored.
                                callback.onError(ApiError.CommunicationError)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                callback.onError(ApiError.CommunicationError)
            }
        }
    }

    /**
     * Rebuilt for every request, so the auth header always reflects the token currently in
     * sessionStore, including one written moments earlier by login.
     */
    private fun buildHeaders(): Map<String, String> {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from Android P (API 28). Older devices use the int versionCode
        // widened to Long, giving for example an app-version header of "1.2.3 (45)".
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }

        val staticHeaders = mapOf(
            "RECnGO-Device-Id" to sessionStore.deviceId,
            "RECnGO-Device-OS" to "Android",
            "RECnGO-Device-OS-Version" to Build.VERSION.RELEASE,
            "RECnGO-Device-Type" to "${Build.MANUFACTURER} ${Build.MODEL}",
            "RECnGO-App-Version" to "${packageInfo.versionName} (${versionCode})",
        )

        val headers = buildMap {
            putAll(staticHeaders)
            // The auth header is added only while a session token exists; without one, the request
            // carries just the device and app headers.
            sessionStore.userToken?.let { this["RECnGO-Auth"] = it }
        }

        return headers
    }

    // return a success (JSON when success else null) and failure case (error code and message or null when success)
    private fun parseResponse(response: Response): Pair<JSONObject?, ApiFailure?> {
        // A body that is not a JSON object makes the parse throw JSONException, handled below with
        // status 0.
        try {
            val responseObject = response.jsonObject

            // Defaults to "error", so a body without a status field counts as a failure even with
            // HTTP 200.
            var status = "error"
            val hasStatus = responseObject.has("status")
            if (hasStatus) {
                status = responseObject.getString("status")
            }

            // Success needs both HTTP 200 and status "success". For example, 200 with
            // {"status":"error","message":"no user found"} returns (null, ApiFailure(200, "no user
            // found")).
            return if (response.statusCode == 200 && status == "success") {
                Pair(responseObject, null)
            } else {
                // Try to get error-message based on response JSON, otherwise get generic API Error
                if (responseObject.has("message")) {
                    val message = responseObject.getString("message")
                    loggerOld.e("API Error: $message")

                    return Pair(
                        null, ApiFailure(
                            statusCode = response.statusCode,
                            message = message
                        )
                    )
                } else {
                    loggerOld.e("API Error: API Responded with error without message")
                    return Pair(
                        null, ApiFailure(
                            statusCode = response.statusCode,
                            message = "Communication Error"
                        )
                    )
                }
            }
        } catch (e: JSONException) {
            loggerOld.e("API Error: Failed to parse JSON response")

            // Status 0 marks a body that could not be parsed, whatever HTTP status the server
            // actually sent. Callers that test for 404 therefore never match this case.
            return Pair(null, ApiFailure(statusCode = 0, message = "Communication Error"))
        }
    }

    /**
     * Carries the HTTP status, or 0 for an unparseable body, together with the server's message or
     * the generic "Communication Error" text. Callers compare this message text exactly to choose
     * specific errors.
     */
    class ApiFailure(
        val statusCode: Int,
        val message: String
    )
}
