package app.screen.master

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import app.screen.NavigationTarget
import com.recngo.release.R

/**
 * The studio's fragment navigation shared by the phone and tablet layouts: transactions on the
 * activity's fragment manager and the overlay container (overlays slide or fade in over the panes).
 */
abstract class MasterFragmentManager(activity: FragmentActivity) : MasterFragmentNavigator(activity) {

    /** Fragment transactions can no longer run once the activity finishes or saved its state. */
    override fun canNavigate(): Boolean =
        !activity.isFinishing && !activity.supportFragmentManager.isStateSaved

    /** Returns true when the back press was consumed. */
    open fun handleBackPress(): Boolean = _handleBackPress()

    /**
     * By default nothing is consumed.
     */
    open fun _handleBackPress(): Boolean = false

    /**
     * Both names run the same transaction.
     */
    fun transaction(scope: FragmentTransaction.() -> Unit) = runTransaction(scope)

    fun beginTransaction(scope: FragmentTransaction.() -> Unit) = runTransaction(scope)

    fun slideInOverlay(fragment: Fragment) = runTransaction(SlideInOverlayTransaction(this, fragment))

    fun fadeInOverlay(fragment: Fragment) = runTransaction(FadeInOverlayTransaction(this, fragment))

    @JvmName("setFragmentIn")
    fun setFragment(transaction: FragmentTransaction, fragment: Fragment?, containerId: Int, enterAnim: Int, exitAnim: Int) {
        // Calls the FragmentTransaction extension below, with animate left true.
        transaction.setFragment(fragment, containerId, enterAnim, exitAnim)
    }

    /** The tablet panes' replacement with the animations given for entering and leaving. */
    fun FragmentTransaction.setFragment(
        fragment: Fragment?,
        containerViewId: Int,
        popEnterAnim: Int,
        popExitAnim: Int,
        animate: Boolean = true
    ) = setFragment(fragment, containerViewId, if (animate) popEnterAnim else 0, if (animate) popExitAnim else 0)
}

/** Shows [target] in the studio's panes and overlay, unless fragments can no longer change. */
fun MasterFragmentNavigator.navigate(target: NavigationTarget.Master) {
    // A target asked for after the state is saved is dropped, not queued.
    if (canNavigate()) navigateTo(target)
}

/** Returns true when the back press closed something in the studio's panes or overlay. */
fun MasterFragmentNavigator.handleBack(): Boolean =
    (this as? MasterFragmentManager)?.handleBackPress() ?: false
