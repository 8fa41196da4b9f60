package app.screen

import android.app.Activity
import app.interactor.AppInteractor
import app.interactor.data
import domain.services.FacebookService

/*
 * The members the drawer classes (NavItemClickListener, DispatchRunnable, ForceUpdateRunnable) and
 * the projects activity call on the drawer activity, mapped to what the activity holds.
 */

val NavDrawerActivity.accountViewModel get() = getAccountViewModel()

val NavDrawerActivity.session get() = getSession()

val NavDrawerActivity.services get() = getServices()

/** The activity's services as the drawer reads them: the interactor (logger, version check). */
fun NavDrawerActivity.getDependencies(): AppInteractor = interactor

fun NavDrawerActivity.appComponent(): AppInteractor = interactor

/** Navigation through the app's router and the store of the selected project. */
class DrawerAppModel(interactor: AppInteractor) {
    val navigation: AppInteractor.Navigator = interactor.navigator()
    val repository = Repository(interactor)

    class Repository(interactor: AppInteractor) {
        val projectStore = interactor.data.projects
    }
}

/**
 * A new DrawerAppModel is built on every read.
 */
val NavDrawerActivity.appViewModel: DrawerAppModel get() = DrawerAppModel(interactor)

/** Facebook login and logout under the drawer's names. */
fun FacebookService.logIn(activity: Activity, onSuccess: () -> Unit, onFailure: (String) -> Unit) =
    login(activity, onSuccess, onFailure)

fun FacebookService.logOut() = logout()

/**
 * The drawer's own targets, shown over the current screen: the login dialog, the about, news and
 * tutorials dialogs, and the update notice when the server no longer accepts this version.
 */
fun NavDrawerActivity.showDrawerTarget(target: NavigationTarget): Boolean {
    // Dialog targets fall through to the shared show below. ForceUpdate returns early, and any
    // other target returns false for the caller to handle.
    val dialog = when (target) {
        NavigationTarget.Login -> app.screen.projects.login.LoginDialogFragment()
        NavigationTarget.About -> InfoDialogFragment.create(InfoDialogFragment.Kind.About)
        NavigationTarget.News -> InfoDialogFragment.create(InfoDialogFragment.Kind.News)
        NavigationTarget.Tutorials -> InfoDialogFragment.create(InfoDialogFragment.Kind.Tutorials)
        NavigationTarget.ForceUpdate -> {
            showForceUpdate()
            return true
        }
        else -> return false
    }
    // Showing after the state was saved would commit a transaction Android rejects, so the dialog
    // is skipped. The target still counts as handled.
    if (!supportFragmentManager.isStateSaved) dialog.show(supportFragmentManager, dialog.javaClass.simpleName)
    return true
}

/** The app's store page: the only way on from a version the server refuses. */
private fun NavDrawerActivity.showForceUpdate() {
    // Not cancelable, so the button is the only way out. It opens the store page for this package
    // and finishes the activity.
    androidx.appcompat.app.AlertDialog.Builder(this, com.recngo.release.R.style.Dialog)
        .setTitle(com.recngo.release.R.string.force_update_title)
        .setMessage(com.recngo.release.R.string.force_update_message)
        .setCancelable(false)
        .setPositiveButton(com.recngo.release.R.string.force_update_button) { _, _ ->
            app.navigation.ScreenRouter.openUrl(this, "market://details?id=$packageName")
            // The activity ends once the store page is opened.
            finish()
        }
        .show()
}
