/*
 * Handles a failed login by recording the message with the activity's tracker and then refreshing
 * the drawer menu.
 */
package app.screen

class NavDrawerFacebookLoginFailed(private val receiver: NavDrawerActivity) : (String) -> Unit {
	override fun invoke(msg: String) {
		receiver.getSession().trackFacebookLoginFailure(msg)
		receiver.updateNavigationMenu()
	}
}
