/*
 * Fills in a fragment transaction that puts the given fragment into the manager's own container,
 * using fade-in and fade-out animations.
 */
package app.screen.master

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.recngo.release.R

internal class FadeInOverlayTransaction(
    private val navigator: MasterFragmentManager,
    private val fragment: Fragment
) : (FragmentTransaction) -> Unit {
    /**
     * Always true here, so both conditionals below choose the fade animations; if it were false,
     * each animation id would be 0.
     */
    private val animate = true

    override operator fun invoke(t: FragmentTransaction) {
        navigator.setFragment(
            transaction = t,
            fragment = fragment,
            containerId = navigator.containerId,
            enterAnim = if (animate) R.anim.fragment_fade_in else 0,
            exitAnim = if (animate) R.anim.fragment_fade_out else 0
        )
    }
}
