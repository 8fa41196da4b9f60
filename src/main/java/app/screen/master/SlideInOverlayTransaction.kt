/*
 * Fills in a fragment transaction that puts the given fragment into the manager's container, with
 * an enter-from-bottom animation and a fade-out exit animation.
 */
package app.screen.master

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.recngo.release.R

internal class SlideInOverlayTransaction(
    private val navigator: MasterFragmentManager,
    private val fragment: Fragment
) : (FragmentTransaction) -> Unit {
    /**
     * Fixed at true, so both animation ids below come from R.anim; if it were false, each would be
     * 0.
     */
    private val animate = true

    override operator fun invoke(t: FragmentTransaction) {
        navigator.setFragment(
            transaction = t,
            fragment = fragment,
            containerId = navigator.containerId,
            enterAnim = if (animate) R.anim.fragment_enter_from_bottom else 0,
            exitAnim = if (animate) R.anim.fragment_fade_out else 0
        )
    }
}
