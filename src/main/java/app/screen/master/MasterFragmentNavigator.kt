/*
 * Base class for navigators that show master-screen fragments in the overlay container of a
 * FragmentActivity. Subclasses implement canNavigate and navigateTo and build their changes inside
 * runTransaction. In that block, pushFromRight, fadeFragment, slideFromBottom and pushFromLeft
 * choose an enter and exit animation pair, or 0 for none when animate is false, and pass it to
 * setFragment. setFragment then checks the activity's fragment manager before it replaces or
 * removes anything.
 */
package app.screen.master

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import app.screen.NavigationTarget
import com.recngo.release.R

abstract class MasterFragmentNavigator(val activity: FragmentActivity) {

    val containerId = R.id.overlay_container

    abstract fun canNavigate(): Boolean

    abstract fun navigateTo(target: NavigationTarget.Master)

    fun runTransaction(scope: FragmentTransaction.() -> Unit) {
        // Once the activity is finishing, the scope block is never run and no transaction is begun
        // or committed.
        if (activity.isFinishing) return
        activity.supportFragmentManager.beginTransaction().apply {
            scope(this)
        }.commit()
    }

    fun FragmentTransaction.pushFromRight(fragment: Fragment?, containerViewId: Int, animate: Boolean) {
        setFragment(
            fragment,
            containerViewId,
            if (animate) R.anim.fragment_enter_from_right else 0,
            if (animate) R.anim.fragment_exit_to_left else 0
        )
    }

    fun FragmentTransaction.fadeFragment(fragment: Fragment?, containerViewId: Int, animate: Boolean) {
        setFragment(
            fragment,
            containerViewId,
            if (animate) R.anim.fragment_fade_in else 0,
            if (animate) R.anim.fragment_fade_out else 0
        )
    }

    fun FragmentTransaction.slideFromBottom(fragment: Fragment?, containerViewId: Int, animate: Boolean) {
        setFragment(
            fragment,
            containerViewId,
            if (animate) R.anim.fragment_enter_from_bottom else 0,
            if (animate) R.anim.fragment_exit_to_bottom else 0
        )
    }

    fun FragmentTransaction.pushFromLeft(fragment: Fragment?, containerViewId: Int, animate: Boolean) {
        setFragment(
            fragment,
            containerViewId,
            if (animate) R.anim.fragment_enter_from_left else 0,
            if (animate) R.anim.fragment_exit_to_right else 0
        )
    }

    /* Replaces the fragment in the container unless an equal one of the same class is already there; a null fragment removes the current one. */
    fun FragmentTransaction.setFragment(fragment: Fragment?, containerViewId: Int, enter: Int, exit: Int) {
        // The same pair is also passed as the pop enter and pop exit animations, so popping this
        // change animates the same way. A value of 0 means no animation.
        setCustomAnimations(enter, exit, enter, exit)
        when (fragment) {
            null -> {
                val existing = activity.supportFragmentManager.findFragmentById(containerViewId)
                if (existing != null) remove(existing)
            }
            else -> {
                val existing = activity.supportFragmentManager.findFragmentById(containerViewId)
                // The check compares only the class and the tag. For example, if the container
                // holds class A with tag null, a new A with tag null is dropped, while a new A
                // with tag "x" replaces it.
                if (existing == null || existing::class.java != fragment::class.java || existing.tag != fragment.tag)
                    replace(containerViewId, fragment)
            }
        }
    }
}
