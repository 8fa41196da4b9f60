/*
 * Handles a successful login by recording it with the activity's tracker and then refreshing the
 * drawer menu.
 */
package app.screen

class NavDrawerFacebookLoginSuccess(private val receiver: NavDrawerActivity) : () -> Unit {
	override fun invoke() {
		receiver.getSession().trackFacebookLoginSuccess()
		receiver.updateNavigationMenu()
	}
}
