/*
 * Adds to BaseFragment2 a FragmentInteractor built on first use from this fragment and the
 * framework services; the three accessor methods all return that same instance.
 */
package app.components.system

import app.framework.DI
import app.interactor.FragmentInteractor
import app.ui.base.BaseFragment2

abstract class BaseFragment<Args>(
    //Layout
    layoutResId: Int = 0
) : BaseFragment2<Args>(layoutResId) {
    val interactor by lazy {
        FragmentInteractor(this, DI.framework)
    }

    fun fragmentInteractor(): FragmentInteractor = interactor

    fun interactor(): FragmentInteractor = interactor

    fun requireInteractor(): FragmentInteractor = interactor
}
