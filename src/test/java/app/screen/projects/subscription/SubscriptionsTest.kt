/*
 * Each test starts its own RevenueCatServer on a free port and points the app at it through a
 * system property. It grants INTERNET and installs PlayBillingService before building
 * PhoneProjectsActivity with Robolectric, and it shares the class-wide backend that ProjectsScreen
 * starts. Two tests read the monthly plan's card on the subscriptions screen and check that
 * Subscription.isActive agrees with it. The other two log in through the drawer's Compose form and
 * check whether choosing the custom RTMP target shows its URL field. Payment state lives only in
 * the store server, so setPaid must come before the screen first asks for it.
 */
package app.screen.projects.subscription

import PlayBillingService
import RevenueCatServer
import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import app.framework.DI
import app.interactor.Subscription
import app.screen.NavigationTarget
import app.screen.projects.PhoneProjectsActivity
import app.screen.projects.ProjectsScreen
import app.screen.projects.ProjectsScreen.drawer
import app.screen.projects.ProjectsScreen.idle
import app.screen.projects.ProjectsScreen.menuItemVisible
import app.screen.projects.ProjectsScreen.settle
import app.screen.projects.ProjectsScreen.tap
import app.screen.projects.projects.EditProjectPresenter
import com.recngo.release.R
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The subscriptions screen over RevenueCat, with RevenueCat's backend and Google Play played by the billing stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionsTest {
    /**
     * The backend lives for the whole class. startBackend sets the api and news URL properties,
     * and stopBackend clears them after the last test.
     */
    companion object {
        @JvmStatic @BeforeClass fun startBackend() = ProjectsScreen.startBackend()
        @JvmStatic @AfterClass fun stopBackend() = ProjectsScreen.stopBackend()
    }

    /**
     * A new server is made for each test, so a setPaid in one test never reaches the next.
     */
    private lateinit var store: RevenueCatServer

    /**
     * This rule launches no activity. It only lets the tests find and drive Compose nodes, here
     * the login form, in the activity that the test builds itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun startStore() {
        // Port 0 lets the system pick a free port, and store.port() reads it back for the URL
        // below.
        store = RevenueCatServer.start("127.0.0.1", 0)
        // The property is set before PlayBillingService is installed and before any activity is
        // built.
        System.setProperty("recngo.revenuecat.url", "http://127.0.0.1:${store.port()}")
        // The host grants the app's install-time permissions, as Android does (RevenueCat checks INTERNET).
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.INTERNET)
        // Billing is installed again for each test on the application context, after INTERNET is
        // granted.
        PlayBillingService.install(ApplicationProvider.getApplicationContext())
    }

    @After
    fun tearDown() {
        store.stop()
        // The property is cleared so that it cannot point the next test at this stopped server.
        System.clearProperty("recngo.revenuecat.url")
        // This clears the global Koin context started during the test, so the next test's start
        // can begin a new one.
        stopKoin()
    }

    /** Opens the subscriptions screen and waits until the monthly plan is shown; returns the plan's card. */
    private fun openSubscriptions(): View {
        val activity = Robolectric.buildActivity(PhoneProjectsActivity::class.java,
            Intent().putExtra("NavigationTarget", NavigationTarget.Projects)).setup().get()
        // The looper is drained so that work posted during setup runs before navigateTo.
        ShadowLooper.idleMainLooper()
        activity.navigateTo(NavigationTarget.Subscriptions)
        // Plans arrive from the store server on other threads, so the main looper is idled in
        // steps of about 20 ms until the card becomes VISIBLE, for at most 15 s.
        val end = System.currentTimeMillis() + 15_000
        while (activity.findViewById<View>(R.id.layout_monthly)?.visibility != View.VISIBLE && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        // After a timeout the card is still returned, even though it is hidden, so the caller's
        // assertions are what report it. A missing view throws here instead.
        return activity.findViewById<View>(R.id.layout_monthly)!!
    }

    @Test
    fun theScreenShowsTheUserUnpaidAndTheRemoteCameraGateRefuses() {
        val monthly = openSubscriptions()
        val buy = monthly.findViewById<TextView>(R.id.buy)!!
        // The buy button shows the plan's price text rather than an active state.
        assertEquals("€4.99", buy.text.toString())
        assertTrue(buy.isShown && buy.isEnabled)
        assertEquals(View.GONE, monthly.findViewById<View>(R.id.active)!!.visibility)
        // Both the store manager and the Subscription gate must report unpaid.
        assertFalse(DI.framework.storeManager.isSubscribed)
        assertFalse(Subscription(DI.framework).isActive())
    }

    @Test
    fun afterTheStoreIsSetToPaidTheRemoteCameraGateLetsThrough() {
        // The product is marked paid before the screen opens, so the first fetch already reports
        // it.
        store.setPaid("pro_monthly")
        val monthly = openSubscriptions()
        assertEquals(View.VISIBLE, monthly.findViewById<View>(R.id.active)!!.visibility)
        assertTrue(Subscription(DI.framework).isActive())
    }

    /** Logs in from the projects screen's drawer (Subscriptions not opened) and picks Custom RTMP as a new project's target: are its settings shown? */
    private fun customRtmpShownAfterLogIn(email: String): Boolean {
        // The account is created through the app's API client first, so that the login form has a
        // real account to accept.
        ProjectsScreen.signUp(email, "Secret12")
        val screen = ProjectsScreen.open()
        drawer(screen, R.id.login)
        compose.onNodeWithText("Email").performTextInput(email)
        compose.onNodeWithText("Password").performTextInput("Secret12")
        compose.onNodeWithText("Login").performClick()
        // The logout item becomes visible only once the session is logged in.
        assertTrue(settle { menuItemVisible(screen, R.id.logout) })
        // The result is not asserted. A paid user passes as soon as the gate opens, while an
        // unpaid one just waits out the 5 s.
        settle(5000) { Subscription(DI.framework).isActive() } // the store reports the user's purchaser info
        tap(screen.findViewById<View>(R.id.create)!!)
        // The fragment is looked up again on each call, because the overlay may not exist yet or
        // may be replaced.
        val form = { screen.supportFragmentManager.findFragmentById(R.id.overlay_container)?.view }
        assertTrue(settle { form() != null })
        // Selecting the spinner by index has the same effect as the user picking Custom RTMP.
        form()!!.findViewById<View>(R.id.target_selector)!!.findViewById<Spinner>(R.id.spinner)!!.setSelection(EditProjectPresenter.TARGET_CUSTOM)
        idle()
        // isShown is true only if the field and every ancestor are visible, so a hidden settings
        // group counts as refused.
        return form()!!.findViewById<View>(R.id.custom_rtmp_url)!!.isShown
    }

    @Test
    fun aPaidUserGetsCustomRtmpWithoutOpeningSubscriptions() {
        store.setPaid("pro_monthly")
        assertTrue(customRtmpShownAfterLogIn("eve@example.org"))
    }

    @Test
    fun anUnpaidUserIsRefusedCustomRtmp() {
        assertFalse(customRtmpShownAfterLogIn("fay@example.org"))
    }
}
