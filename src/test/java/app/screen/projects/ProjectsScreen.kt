package app.screen.projects

import BackendServer
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.framework.DI
import app.framework.FrameworkServices
import domain.services.StoreManagerApi
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import java.lang.reflect.Proxy
import app.screen.NavigationTarget
import callbacks.ApiCallback
import callbacks.SuccessCallback
import com.google.android.material.navigation.NavigationView
import com.recngo.release.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import utils.UserPreferences
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** Drives the projects screen as a user does, against the backend stand-in (started before the app reads its address). */
object ProjectsScreen {
    lateinit var backend: BackendServer

    fun startBackend() {
        // Port 0 lets the system pick a free port, which port() reports.
        backend = BackendServer.start("127.0.0.1", 0)
        // These properties must be set before the app reads its API and news addresses.
        System.setProperty("recngo.api.url", "http://127.0.0.1:${backend.port()}${BackendServer.API_PATH}")
        System.setProperty("recngo.news.url", "http://127.0.0.1:${backend.port()}${BackendServer.NEWS_PATH}")
    }

    fun stopBackend() {
        backend.stop()
        // Cleared so that a later class starts with no address left over.
        System.clearProperty("recngo.api.url")
        System.clearProperty("recngo.news.url")
    }

    /**
     * The store (RevenueCat) has no key on this host, so its client refuses to start: a plain stand-in
     * that grants nothing takes its place, for the view models (Koin) and the interactors (DI.framework).
     */
    fun unpaidStore() {
        // Every method answers false when it returns a primitive boolean and null otherwise. A
        // method returning any other primitive would fail to unbox that null.
        val store = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(StoreManagerApi::class.java)) { _, m, _ ->
            if (m.returnType == java.lang.Boolean.TYPE) false else null
        } as StoreManagerApi
        loadKoinModules(module { single { store } })
        FrameworkServices::class.java.getDeclaredField("storeManager").apply { isAccessible = true }.set(DI.framework, store)
    }

    /**
     * A new UserPreferences is made on each read.
     */
    val prefs get() = UserPreferences(ApplicationProvider.getApplicationContext()).prefs

    /**
     * Only the most recently opened screen, which deliverStarted works on.
     */
    private var controller: ActivityController<PhoneProjectsActivity>? = null

    /** Opens the projects screen the way the router does. */
    fun open(): PhoneProjectsActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), PhoneProjectsActivity::class.java)
            .putExtra("NavigationTarget", NavigationTarget.Projects)
        // setup takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(PhoneProjectsActivity::class.java, intent).setup()
        return controller!!.get().also { idle() }
    }

    /** The system's part: the router's intent for the projects activity on top reaches it through onNewIntent (singleTop). */
    private fun deliverStarted() {
        val activity = controller?.get() ?: return
        // Peeking leaves other started intents queued, such as the Facebook login that a test
        // reads itself.
        val next = shadowOf(activity).peekNextStartedActivity() ?: return
        // Only an intent for this activity is consumed and delivered to the open one.
        if (next.component?.className == PhoneProjectsActivity::class.java.name) controller!!.newIntent(shadowOf(activity).nextStartedActivity)
    }

    /** Runs the main looper until the condition holds (work runs on other threads), at most the timeout. */
    fun settle(timeout: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeout
        while (System.currentTimeMillis() < end) {
            // Runs the main looper's due work, and sleep then gives background threads real time.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            deliverStarted()
            // The condition is checked after each pass. Callers assert on the false returned at
            // timeout.
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    /**
     * The condition never holds, so this always runs the full 300 ms.
     */
    fun idle() = settle(300) { false }

    /** A user's tap: buttons ignore taps within a second of the last one (of the device's uptime), so time passes first. */
    fun tap(view: View) {
        // 1100 ms is past the one-second window in which buttons ignore a repeat tap.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS)
        view.performClick()
        idle()
    }

    fun drawer(activity: ProjectsActivity, itemId: Int) {
        // Acts as if the item had been picked from the drawer.
        activity.findViewById<NavigationView>(R.id.main_nav_view)!!.menu.performIdentifierAction(itemId, 0)
        idle()
    }

    fun menuItemVisible(activity: ProjectsActivity, itemId: Int) =
        activity.findViewById<NavigationView>(R.id.main_nav_view)!!.menu.findItem(itemId).isVisible

    fun texts(view: View?): List<String> = when {
        // A hidden view hides its whole subtree. Blank texts are dropped.
        view == null || view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts shown in every window: the screen, its dialogs and popups. */
    fun screenTexts(): List<String> = windows().flatMap { texts(it) }

    /** An account on the backend, made through the app's own API client. */
    fun signUp(email: String, password: String) {
        val done = CompletableFuture<Any?>()
        DI.framework.api.register(email, password, false, ApiCallback({ done.complete(null) }, { done.complete(it) }))
        // Success completes with null and an error completes with the error itself, so anything
        // but null fails.
        check(done.get(20, TimeUnit.SECONDS) == null)
    }

    /** Signs up and logs in through the app's API client, as an earlier session of the app would have (token in the settings). */
    fun loggedIn(email: String) {
        signUp(email, "Secret12")
        val done = CompletableFuture<Any?>()
        DI.framework.api.login(email, "Secret12", SuccessCallback({ done.complete(it) }, { done.complete(it) }))
        // A successful login yields the account's Stripe id.
        check(done.get(20, TimeUnit.SECONDS) == backend.account(email).stripeId)
    }

    fun string(id: Int, vararg args: Any): String = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id, *args)
}

/** The root views of all windows, newest last. */
fun windows(): List<View> {
    // WindowManagerGlobal keeps the root view of every added window in mViews, read here by
    // reflection.
    val global = Class.forName("android.view.WindowManagerGlobal")
    return (global.getDeclaredField("mViews").apply { isAccessible = true }.get(global.getMethod("getInstance").invoke(null)) as List<*>).map { it as View }
}

/** Clicks the shown text in any window (popups and dialogs too): its nearest clickable view. */
fun clickText(text: String) {
    fun find(view: View): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text?.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    // The newest window is searched first, so a popup's text wins over the same text underneath
    // it.
    var target: View? = windows().reversed().firstNotNullOfOrNull { find(it) } ?: error("no \"$text\" in ${windows().size} windows: ${ProjectsScreen.screenTexts()}")
    // Climbs to the nearest ancestor with a click listener. If none has one, target is null and
    // the !! below throws.
    while (target != null && !target.hasOnClickListeners()) target = target.parent as? View
    ProjectsScreen.tap(target!!)
}
