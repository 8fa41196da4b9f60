package app.interactor

import androidx.fragment.app.Fragment
import app.framework.FrameworkServices
import z9.AttachedContextFragment

class FragmentInteractor(fragment: Fragment, framework: FrameworkServices) :
    BaseInteractor(
        framework, fragment,
        {
            /**
             * Fragments of this type supply their attached context. Any other fragment goes
             * through q().
             */
            if (fragment is AttachedContextFragment) fragment.attachedContext else fragment.q()
        }
    )
