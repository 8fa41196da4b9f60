/*
 * Base for activities that have a navigation drawer. onCreate wires item clicks to
 * NavItemClickListener and shows the subscriptions group only when RecngoApp.gmsAvailable is set.
 * It passes account UI state changes to LoginMenuObserver and then lets subclasses adjust the menu
 * through configureMenu. Analytics tracking of "user_menu" starts in onCreate and stops in
 * onDestroy. Each resume checks the app version, and navigation requests go to showDrawerTarget.
 */
package app.screen

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import androidx.drawerlayout.widget.DrawerLayout
import app.components.system.BaseActivity
import app.interactor.appInfo
import app.navigation.RecngoApp
import callbacks.SuccessCallback
import com.google.android.material.navigation.NavigationView
import com.recngo.release.R
import domain.model.ApiError
import domain.services.FacebookService
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import tracking.AnalyticsTracker
import unnamed.AccountViewModel

abstract class NavDrawerActivity : BaseActivity, Navigator {

	constructor(contentLayoutId: Int) : super(contentLayoutId)

	/**
	 * Koin resolves these lazily, on the first call to the matching getter.
	 */
	private val accountViewModelLazy = viewModel<AccountViewModel>()
	private val sessionLazy = inject<AnalyticsTracker>()
	private val servicesLazy = inject<FacebookService>()

	private val handler = Handler(Looper.getMainLooper())

	/**
	 * The work is posted to the main-looper handler, so it runs later on the main thread, after
	 * the current message, even when this is called from a callback.
	 */
	fun updateNavigationMenu() {
		val menu = findViewById<NavigationView>(R.id.main_nav_view)
		handler.post(DispatchRunnable(menu, this, 0))
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val drawer = findViewById<DrawerLayout>(R.id.drawer)
		// Layouts without R.id.drawer skip all menu setup. If a drawer exists but has no
		// main_nav_view, the nav!! check throws.
		if (drawer != null) {
			val nav = drawer.findViewById<NavigationView>(R.id.main_nav_view)
			nav?.setNavigationItemSelectedListener(NavItemClickListener(this, drawer))
			nav?.menu?.setGroupVisible(R.id.subscriptions_group, RecngoApp.gmsAvailable)
			getAccountViewModel().uiState.observe(this, LoginMenuObserver(nav!!, this))
			configureMenu(nav!!.menu)
		}
		getSession().startTracking("user_menu")
	}

	override fun onResume() {
		super.onResume()

		// A false result posts ForceUpdateRunnable to the main thread. Errors are only logged, so
		// a failed check never blocks the screen.
		getDependencies().appInfo.versionCheck.subscribe(SuccessCallback({ success: Boolean ->
			if (!success) {
				(Handler(Looper.getMainLooper())).post(ForceUpdateRunnable(this))
			}
		}, { error: ApiError ->
			getDependencies().logger.e("Could not check app version: $error")
		}))
	}

	open fun configureMenu(menu: Menu) {
	}

	open fun isMenuItemEnabled(itemId: Int): Boolean = false

	fun getAccountViewModel(): AccountViewModel = accountViewModelLazy.value
	fun getSession(): AnalyticsTracker = sessionLazy.value
	fun getServices(): FacebookService = servicesLazy.value

	override fun onDestroy() {
		super.onDestroy()
		getSession().stopTracking("user_menu")
	}

	override fun navigate(target: NavigationTarget): Boolean = showDrawerTarget(target)
}
