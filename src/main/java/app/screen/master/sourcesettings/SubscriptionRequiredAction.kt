package app.screen.master.sourcesettings

import app.interactor.services
import app.screen.projects.subscription.SubscriptionRequiredDialog

/**
 * Does nothing when the fragment is detached, since there is no activity to host the dialog.
 */
private fun CameraSettingsFragment.subscriptionRequiredAction(): () -> Unit = {
    activity?.let {
        SubscriptionRequiredDialog.show(
            it,
            viewInteractor.services.subscription.getPlan()
        )
    }
}

/** The action of a refused camera setting, under the name the settings observer uses. */
fun ViewCreatedLambda3(fragment: CameraSettingsFragment) = fragment.subscriptionRequiredAction()
