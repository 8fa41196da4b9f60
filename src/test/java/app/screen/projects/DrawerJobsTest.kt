/*
 * Robolectric tests for drawer entries of the projects screen that need no form: developer mode,
 * the server's version check, the news and tutorial web pages, and Facebook login and logout. Each
 * test opens the screen and acts through drawer() or a direct view click. It then waits with
 * settle() for preferences, screen texts, web view state or the current access token to change.
 * The backend runs for the whole class; the Facebook test also starts a local graph server and
 * stops it in finally. loginResult() builds the result intent that the SDK's login activity would
 * return.
 */
package app.screen.projects

import FacebookGraphServer
import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import app.screen.projects.ProjectsScreen.backend
import app.screen.projects.ProjectsScreen.drawer
import app.screen.projects.ProjectsScreen.loggedIn
import app.screen.projects.ProjectsScreen.menuItemVisible
import app.screen.projects.ProjectsScreen.open
import app.screen.projects.ProjectsScreen.prefs
import app.screen.projects.ProjectsScreen.screenTexts
import app.screen.projects.ProjectsScreen.settle
import app.screen.projects.ProjectsScreen.string
import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.login.LoginClient
import com.facebook.login.LoginFragment
import app.screen.welcome.WelcomeJsBridge
import com.recngo.release.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Drawer jobs of the projects screen: developer mode shown in About, the version check, the news, the tutorials, Facebook login and logout. */
@RunWith(RobolectricTestRunner::class)
class DrawerJobsTest {
    companion object {
        @JvmStatic @BeforeClass fun startBackend() = ProjectsScreen.startBackend()
        @JvmStatic @AfterClass fun stopBackend() = ProjectsScreen.stopBackend()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun tearDown() = stopKoin()

    @Test
    fun fiveQuickTapsOnTheLogoTurnOnDeveloperModeWhichAboutShows() {
        loggedIn("ann@example.org")
        val screen = open()
        val logo = screen.findViewById<View>(R.id.logo)!!

        // Five clicks in a row, with no pause between them.
        repeat(5) { logo.performClick() }

        assertEquals("Debug mode enabled!", ShadowToast.getTextOfLatestToast())
        // Developer mode must set both preference flags checked here.
        assertTrue(prefs.getBoolean("devMode", false) && prefs.getBoolean("recngoEmployee", false))
        drawer(screen, R.id.about)
        compose.onNodeWithText("DEBUG INFO").assertExists()
        compose.onNodeWithText("1.0").assertExists() // the manifest's versionName
        // About shows the logged-in session token among its debug info.
        compose.onNodeWithText(prefs.getString("userToken", null)!!).assertExists()
    }

    @Test
    fun aVersionTheServerNoLongerAcceptsShowsTheUpdateNotice() {
        loggedIn("bob@example.org")
        // No version code can reach Long.MAX_VALUE, so the server treats the app as too old.
        backend.setMinimumVersionCode(Long.MAX_VALUE)

        open()

        assertTrue(screenTexts().toString(), settle { string(R.string.force_update_title) in screenTexts() })
    }

    @Test
    fun theVersionCheckSendsTheAppsVersion() {
        loggedIn("dan@example.org")
        open()

        // The backend records the version as versionName followed by versionCode in parentheses.
        assertTrue(settle { backend.appVersion() == "1.0 (1)" })
    }

    @Test
    fun whatsNewShowsTheNewsLoadedFromTheBackend() {
        val screen = open()
        drawer(screen, R.id.whatsnew)

        // Collects the JavaScript last evaluated in every web view of every window; the news
        // arrives as a setNews( call carrying the backend's text.
        val news = { windows().flatMap { webViews(it) }.mapNotNull { shadowOf(it).lastEvaluatedJavascript }.joinToString() }
        assertTrue(news(), settle { "This server stands in for the app" in news() })
        assertTrue(news().startsWith("setNews("))
    }

    @Test
    fun videoTutorialsShowTheTutorialsPageWhichItsCancelCloses() {
        val screen = open()
        drawer(screen, R.id.video_tutorials)

        val page = { windows().flatMap { webViews(it) }.firstOrNull() }
        assertTrue(settle { page() != null })
        // The page is loaded from a string through loadDataWithBaseURL, not from a URL.
        assertTrue(shadowOf(page()).lastLoadDataWithBaseURL.data.contains("<title>Tutorials</title>"))
        // The page's script calls the bridge with the clicked element's id.
        (shadowOf(page()).getJavascriptInterface("ClickHandler") as WelcomeJsBridge).onClick("cancel")
        // Cancel must remove the page's web view from all windows.
        assertTrue(settle { page() == null })
    }

    /**
     * Depth-first collection of every WebView under view, the view itself included.
     */
    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** What Facebook's login dialog returns for the SDK's login intent: the stand-in's user signed in. */
    private fun loginResult(loginIntent: Intent): Intent {
        // The SDK puts its login request in a bundle inside the intent; a missing bundle or
        // request throws here.
        val request = loginIntent.getBundleExtra(LoginFragment.REQUEST_KEY)!!.getParcelable<LoginClient.Request>(LoginFragment.EXTRA_REQUEST)!!
        // The token takes the local graph server's user and token with the request's app id and
        // permissions; the remaining fields are left null.
        val token = AccessToken(FacebookGraphServer.USER_TOKEN, request.applicationId, FacebookGraphServer.USER_ID,
            request.permissions, null, null, null, null, null, null)
        return Intent().putExtra(LoginFragment.RESULT_KEY, LoginClient.Result.createTokenResult(request, token))
    }

    @Test
    fun facebookLoginFromTheDrawerSwapsItsItemsAndLogoutSwapsThemBack() {
        val graph = FacebookGraphServer.start()
        try {
            val screen = open()
            drawer(screen, R.id.login_facebook)
            // The drawer entry launches the SDK's FacebookActivity for a result rather than
            // showing anything in the screen itself.
            val login = shadowOf(screen).nextStartedActivityForResult
            assertEquals(FacebookActivity::class.java.name, login.intent.component!!.className)

            // The built result is delivered to the screen with RESULT_OK, as if the user had
            // signed in.
            shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK, loginResult(login.intent))

            assertTrue(settle { menuItemVisible(screen, R.id.logout_facebook) && !menuItemVisible(screen, R.id.login_facebook) })
            assertEquals(FacebookGraphServer.USER_TOKEN, AccessToken.getCurrentAccessToken()!!.token)
            drawer(screen, R.id.logout_facebook)
            assertTrue(settle { menuItemVisible(screen, R.id.login_facebook) && !menuItemVisible(screen, R.id.logout_facebook) })
            // Logout from the drawer also clears the SDK's current token.
            assertNull(AccessToken.getCurrentAccessToken())
        } finally {
            graph.stop()
        }
    }
}
