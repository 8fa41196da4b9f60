/*
 * Interactor bound to a Fragment; the context is resolved on every access, and requireContext
 * throws when the fragment is detached.
 */
package app.interactor

import androidx.fragment.app.Fragment
import app.framework.FrameworkServices
import app.ui.base.BaseFragment2

class FragmentInteractor(fragment: Fragment, framework: FrameworkServices) :
    BaseInteractor(
        framework, fragment,
        {
            if (fragment is BaseFragment2<*>) fragment.attachedContext else fragment.requireContext()
        }
    )
