/*
 * Robolectric tests that run the projects screen's account flows from its drawer and forms against
 * a backend started once for the class. They then check the resulting toasts, on-screen texts,
 * shared preferences and backend accounts. Accounts are set up through signUp or loggedIn before
 * open(), and settle() waits for each asynchronous outcome. logInFromTheDrawer() fills the compose
 * login fields found by their visible labels, while form() returns the overlay's view only when
 * the overlay holds the wanted fragment type. unpaidStore() runs before each test, and Koin is
 * stopped after it.
 */
package app.screen.projects

import android.view.View
import android.widget.EditText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import app.screen.projects.ProjectsScreen.backend
import app.screen.projects.ProjectsScreen.screenTexts
import app.screen.projects.ProjectsScreen.drawer
import app.screen.projects.ProjectsScreen.loggedIn
import app.screen.projects.ProjectsScreen.menuItemVisible
import app.screen.projects.ProjectsScreen.open
import app.screen.projects.ProjectsScreen.prefs
import app.screen.projects.ProjectsScreen.settle
import app.screen.projects.ProjectsScreen.signUp
import app.screen.projects.ProjectsScreen.string
import app.screen.projects.ProjectsScreen.tap
import app.framework.DI
import app.screen.projects.login.ChangePasswordFragment
import app.screen.projects.login.CreateAccountFragment
import callbacks.SuccessCallback
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import app.screen.projects.login.PasswordResetFragment
import com.google.android.material.navigation.NavigationView
import com.recngo.release.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import unnamed.AccountViewModel
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The account jobs of the projects screen's drawer (login, create account, password reset, logout) against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * One backend serves every test in the class; each test uses its own email address, so no two
     * tests depend on the same account.
     */
    companion object {
        @JvmStatic @BeforeClass fun startBackend() = ProjectsScreen.startBackend()
        @JvmStatic @AfterClass fun stopBackend() = ProjectsScreen.stopBackend()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun unpaidStore() = ProjectsScreen.unpaidStore()

    /**
     * Koin is stopped after each test, since Robolectric builds a new application for the next
     * one.
     */
    @After
    fun tearDown() = stopKoin()

    /**
     * The fields are matched by the text they show, so renaming their labels breaks this helper.
     */
    private fun logInFromTheDrawer(screen: ProjectsActivity, email: String, password: String) {
        drawer(screen, R.id.login)
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput(password)
        compose.onNodeWithText("Login").performClick()
    }

    /**
     * Null when the overlay is empty, holds another fragment type, or has no view yet, which lets
     * settle() wait for a form to open.
     */
    private fun <F> form(screen: ProjectsActivity, type: Class<F>): View? =
        screen.supportFragmentManager.findFragmentById(R.id.overlay_container)?.takeIf { type.isInstance(it) }?.view

    @Test
    fun logInWithGoodCredentials() {
        signUp("ann@example.org", "Secret12")
        val screen = open()

        logInFromTheDrawer(screen, "ann@example.org", "Secret12")

        // The screen's texts serve as the failure message, so a failed login reports what was
        // displayed instead.
        assertTrue(screenTexts().toString(), settle { menuItemVisible(screen, R.id.logout) })
        assertEquals(string(R.string.login_success, "ann@example.org"), ShadowToast.getTextOfLatestToast())
        // The backend's stripeId for the account must be copied into the userStripeId preference.
        assertEquals(backend.account("ann@example.org").stripeId, prefs.getString("userStripeId", null))
    }

    @Test
    fun logInWithAWrongPasswordShowsTheCredentialsError() {
        signUp("bob@example.org", "Secret12")
        val screen = open()

        logInFromTheDrawer(screen, "bob@example.org", "Wrong123")

        // A wrong password leaves the view model in its Error state, shows the credentials error,
        // stores no token and keeps Login in the drawer.
        assertTrue(settle { screen.getAccountViewModel().uiState.value is AccountViewModel.UiState.Error })
        assertTrue(compose.onAllNodesWithText(string(R.string.error_credentials)).fetchSemanticsNodes().isNotEmpty())
        assertNull(prefs.getString("userToken", null))
        assertTrue(menuItemVisible(screen, R.id.login))
    }

    @Test
    fun createAccountRefusesAWeakPasswordThenSignsUp() {
        val screen = open()
        drawer(screen, R.id.login)
        compose.onNodeWithText(string(R.string.register)).performClick()
        assertTrue(settle { form(screen, CreateAccountFragment::class.java) != null })
        val form = form(screen, CreateAccountFragment::class.java)!!
        form.findViewById<EditText>(R.id.email)!!.setText("cid@example.org")
        // A four-character password, so the short-password error is expected.
        form.findViewById<EditText>(R.id.password)!!.setText("weak")
        form.findViewById<EditText>(R.id.password_confirm)!!.setText("weak")
        // Both agreements are ticked so that only the password rule can refuse the form.
        form.findViewById<View>(R.id.eula_check)!!.performClick()
        form.findViewById<View>(R.id.privacy_check)!!.performClick()

        tap(form.findViewById<View>(R.id.submit)!!)
        assertTrue(screenTexts().toString(), settle { screenTexts().any { string(R.string.register_error_password1_short) in it } })
        // Closes the error dialog before the form is changed and sent again.
        ShadowDialog.getLatestDialog().dismiss()
        form.findViewById<EditText>(R.id.password)!!.setText("Secret12")
        form.findViewById<EditText>(R.id.password_confirm)!!.setText("Secret12")
        // An address the server already has: its refusal is shown and the form can be sent again.
        signUp("taken@example.org", "Secret12")
        form.findViewById<EditText>(R.id.email)!!.setText("taken@example.org")
        tap(form.findViewById<View>(R.id.submit)!!)
        // The refusal alone is not enough: the submit button must be enabled again so the same
        // form can be resent.
        assertTrue(screenTexts().toString(), settle { screenTexts().any { "email already registered" in it } && form.findViewById<View>(R.id.submit)!!.isEnabled })
        ShadowDialog.getLatestDialog().dismiss()
        form.findViewById<EditText>(R.id.email)!!.setText("cid@example.org")
        // Same form, with the fixed password and an address the server does not have yet.
        tap(form.findViewById<View>(R.id.submit)!!)

        assertTrue(screenTexts().toString(), settle { string(R.string.register_success) in screenTexts() })
        // Success means the backend now holds the account and the app stored a session token.
        assertTrue(backend.account("cid@example.org") != null && prefs.getString("userToken", null) != null)
        // The drawer shows the new account logged in, as after Login.
        assertTrue(settle { menuItemVisible(screen, R.id.logout) && !menuItemVisible(screen, R.id.login) })
        // The drawer header shows only the new account's address.
        assertEquals(listOf("cid@example.org"), ProjectsScreen.texts(screen.findViewById<NavigationView>(R.id.main_nav_view)!!.getHeaderView(0)))
    }

    @Test
    fun passwordResetForAnUnknownAddressShowsTheError() {
        val screen = open()
        drawer(screen, R.id.login)
        compose.onNodeWithText(string(R.string.recover)).performClick()
        assertTrue(settle { form(screen, PasswordResetFragment::class.java) != null })
        val form = form(screen, PasswordResetFragment::class.java)!!

        // No account was ever made for this address, so the server refuses the reset.
        form.findViewById<EditText>(R.id.email)!!.setText("nobody@example.org")
        tap(form.findViewById<View>(R.id.submit)!!)

        assertTrue(screenTexts().toString(), settle { string(R.string.reset_password_error_title) in screenTexts() })
    }

    @Test
    fun logoutClearsTheSession() {
        // The session is set up before the screen opens, so the drawer starts logged in.
        loggedIn("dee@example.org")
        val screen = open()
        assertTrue(menuItemVisible(screen, R.id.logout))

        drawer(screen, R.id.logout)

        assertTrue(settle { menuItemVisible(screen, R.id.login) })
        // Logout clears the token, email and userStripeId preferences alike.
        assertNull(prefs.getString("userToken", null))
        assertNull(prefs.getString("userEmail", null))
        assertNull(prefs.getString("userStripeId", null))
    }

    @Test
    fun changePasswordFromTheDrawerTakesTheNewPassword() {
        loggedIn("eve@example.org")
        val screen = open()
        drawer(screen, R.id.change_password)
        assertTrue(settle { form(screen, ChangePasswordFragment::class.java) != null })
        val form = form(screen, ChangePasswordFragment::class.java)!!

        // The test expects the account made by loggedIn to have Secret12 as its password.
        form.findViewById<EditText>(R.id.old_password)!!.setText("Secret12")
        form.findViewById<EditText>(R.id.new_password_1)!!.setText("Better34")
        form.findViewById<EditText>(R.id.new_password_2)!!.setText("Better34")
        tap(form.findViewById<View>(R.id.submit)!!)

        assertTrue(screenTexts().toString(), settle { string(R.string.change_password_success) in screenTexts() })
        // Both the success and the failure callback complete the future, so get() returns whatever
        // came back within 20 seconds. Only the backend's stripeId for the account passes as a
        // login with the new password.
        val login = CompletableFuture<Any?>()
        DI.framework.api.login("eve@example.org", "Better34", SuccessCallback({ login.complete(it) }, { login.complete(it) }))
        assertEquals(backend.account("eve@example.org").stripeId, login.get(20, TimeUnit.SECONDS))
    }

    @Test
    fun changePasswordWithAWrongOldPasswordShowsTheError() {
        loggedIn("fay@example.org")
        val screen = open()
        drawer(screen, R.id.change_password)
        assertTrue(settle { form(screen, ChangePasswordFragment::class.java) != null })
        val form = form(screen, ChangePasswordFragment::class.java)!!

        // A wrong old password is refused, and the refusal is reported by toast.
        form.findViewById<EditText>(R.id.old_password)!!.setText("Wrong123")
        form.findViewById<EditText>(R.id.new_password_1)!!.setText("Better34")
        form.findViewById<EditText>(R.id.new_password_2)!!.setText("Better34")
        tap(form.findViewById<View>(R.id.submit)!!)

        assertTrue(settle { ShadowToast.getTextOfLatestToast() == string(R.string.change_password_error_invalid_old) })
    }
}
