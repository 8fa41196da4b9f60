package app.screen.master.sourcesettings

import app.screen.projects.subscription.SubscriptionRequiredDialog

/**
 * Does nothing when the fragment is detached, since there is no activity to host the dialog.
 */
private fun CameraSettingsFragment.subscriptionRequiredAction(): () -> Unit = {
    activity?.let {
        SubscriptionRequiredDialog.show(
            context = it,
            platform = appEnvironment.config.platform.id
        )
    }
}
