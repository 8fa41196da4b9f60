/*
 * Runs the backend API client under Robolectric against a local HTTP backend started on a loopback
 * port for each test. The server's API and news URLs are put into system properties before the
 * client is constructed, and they are cleared after each test. Callback-based calls become
 * blocking results through CompletableFutures. A helper registers an account and logs it in for
 * tests that need a session.
 */
package app.framework

import BackendServer
import android.app.Application
import androidx.test.core.app.ApplicationProvider
import callbacks.ApiCallback
import callbacks.SuccessCallback
import domain.model.ApiError
import domain.model.StudioAddressData
import framework.logger.Logger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import utils.UserPreferences
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The backend client against the backend stand-in (stubs/backend), started here on a free loopback port. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DefaultRecngoApiTest {
    private lateinit var server: BackendServer
    private lateinit var prefs: UserPreferences
    private lateinit var api: DefaultRecngoApi

    private object QuietLogger : Logger {
        override fun verbose(msg: String?, vararg args: Any?) {}
        override fun debug(msg: String?, vararg args: Any?) {}
        override fun info(msg: String?, vararg args: Any?) {}
        override fun warn(msg: String?, vararg args: Any?) {}
        override fun error(msg: String?, vararg args: Any?) {}
        override fun logThrowable(e: Throwable?) {}
    }

    @Before
    fun startBackend() {
        server = BackendServer.start("127.0.0.1", 0)
        // Set before the client is constructed. stopBackend clears both so they do not carry into
        // other tests.
        System.setProperty("recngo.api.url", "http://127.0.0.1:${server.port()}${BackendServer.API_PATH}")
        System.setProperty("recngo.news.url", "http://127.0.0.1:${server.port()}${BackendServer.NEWS_PATH}")
        val context = ApplicationProvider.getApplicationContext<Application>()
        prefs = UserPreferences(context)
        api = DefaultRecngoApi(QuietLogger, prefs, context)
    }

    @After
    fun stopBackend() {
        server.stop()
        System.clearProperty("recngo.api.url")
        System.clearProperty("recngo.news.url")
    }

    /** Runs a call without a result value; null when it succeeded, else its error. */
    private fun outcome(call: (ApiCallback<ApiError>) -> Unit): ApiError? {
        // Waits at most 20 seconds, so a call that never answers fails with a TimeoutException
        // instead of hanging.
        val result = CompletableFuture<ApiError?>()
        // Success completes with null and failure completes with the error, so null means success.
        call(ApiCallback({ result.complete(null) }, { result.complete(it) }))
        return result.get(20, TimeUnit.SECONDS)
    }

    /** Runs a call with a result value; the value, or the error. */
    private fun <T> result(call: (SuccessCallback<T, ApiError>) -> Unit): Any? {
        val result = CompletableFuture<Any?>()
        // Both branches complete the same future, so callers tell a value from an ApiError by
        // comparing or casting.
        call(SuccessCallback({ result.complete(it) }, { result.complete(it) }))
        return result.get(20, TimeUnit.SECONDS)
    }

    private fun signUpAndLogIn(email: String, password: String): Any? {
        // Registration is asserted to succeed, so a failed login cannot come from a missing
        // account.
        assertNull(outcome { api.register(email, password, false, it) })
        return result<String> { api.login(email, password, it) }
    }

    @Test
    fun signUpThenLogInGivesTheAccountsStripeId() {
        val stripeId = signUpAndLogIn("ann@example.org", "secret1")

        assertEquals(server.account("ann@example.org").stripeId, stripeId)
        // Login also stores the id and a token in the preferences.
        assertEquals(stripeId, prefs.getUserStripeId())
        assertTrue(prefs.getUserToken() != null)
    }

    @Test
    fun logInWithAWrongPasswordIsACredentialsError() {
        assertNull(outcome { api.register("bob@example.org", "right", false, it) })

        val error = result<String> { api.login("bob@example.org", "wrong", it) }

        // The credentials error carries the email and password that were tried.
        assertEquals(ApiError.AuthenticationError.Credentials("bob@example.org", "wrong"), error)
    }

    @Test
    fun aVersionCheckWhileLoggedOutLeavesTheNextCheckToTheServer() {
        // Logged out, the check fails as NotLoggedIn. After logging in, the second check leaves
        // the server holding an app version.
        assertEquals(ApiError.AuthenticationError.NotLoggedIn, result<Boolean> { api.verifyAppVersion(it) })
        signUpAndLogIn("gus@example.org", "pw")
        result<Boolean> { api.verifyAppVersion(it) }
        assertTrue(server.appVersion() != null)
    }

    @Test
    fun passwordResetForAnUnknownEmailIsUnknownUser() {
        assertEquals(ApiError.PasswordRequestUnknownUserError, outcome { api.requestPasswordReset("nobody@example.org", it) })
    }

    @Test
    fun changingThePasswordWithAWrongOldOneFails() {
        signUpAndLogIn("cid@example.org", "old-one")

        assertEquals(ApiError.PasswordChangeAuthFailedError, outcome { api.changePassword("not-it", "new-one", it) })
    }

    @Test
    fun theStudioIsFoundByThePinSetStudioIpReturned() {
        signUpAndLogIn("dee@example.org", "pw")
        // The cast throws, failing the test, if an ApiError came back instead of a pin.
        val pin = result<String> { api.setStudioIp("10.0.0.7", 31355, "studio-1", false, it) } as String

        // StudioAddressData takes the address, then the name, then the port, which differs from
        // the order of setStudioIp's arguments.
        assertEquals(StudioAddressData("10.0.0.7", "studio-1", 31355), result<StudioAddressData> { api.getStudioIpByPin(pin, it) })
        // The client also keeps the pin it looked up.
        assertEquals(pin, api.cameraPin)
    }

    @Test
    fun aWrongPinIsInvalidPin() {
        signUpAndLogIn("eve@example.org", "pw")
        val pin = result<String> { api.setStudioIp("10.0.0.8", 31355, "studio-2", false, it) } as String

        // Appending a digit gives a pin other than the one just issued.
        assertEquals(ApiError.AuthenticationError.InvalidPIN, result<StudioAddressData> { api.getStudioIpByPin(pin + "9", it) })
    }

    @Test
    fun logOutRemovesThePushToken() {
        signUpAndLogIn("fay@example.org", "pw")
        assertNull(outcome { api.addNotificationToken("push-1", it) })
        // The server now lists the token under the account, so the check after logout is
        // meaningful.
        assertEquals(setOf("push-1"), server.pushTokens("fay@example.org"))

        assertNull(outcome { api.logout("push-1", it) })

        assertEquals(emptySet<String>(), server.pushTokens("fay@example.org"))
    }
}
