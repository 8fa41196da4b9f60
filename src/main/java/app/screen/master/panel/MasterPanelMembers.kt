/*
 * Exposes the toolbar fragment's interactor, its opening tab and its factory under the names its
 * callers use.
 */
package app.screen.master.panel

import androidx.fragment.app.Fragment
import app.interactor.FragmentInteractor
import app.screen.NavigationTarget

fun MasterPanelToolbarFragment.getInteractor(): FragmentInteractor = interactor

/** The tab the toolbar opens on (its argument). */
fun MasterPanelToolbarFragment.getInitialValue(): NavigationTarget = requireParams()

/**
 * Creates the toolbar opening on initialTarget.
 */
fun MasterPanelToolbarFragment.Companion.create(initialTarget: NavigationTarget): Fragment = newInstance(initialTarget)
