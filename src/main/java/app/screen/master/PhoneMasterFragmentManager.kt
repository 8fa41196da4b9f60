/*
 * Maps master-screen navigation targets on a phone layout to fragment transactions across three
 * containers: a toolbar, a content area and an overlay. Construction fills the toolbar and the
 * content area for the source list. After that, SourceList and Layers swap the content area and
 * keep layerListVisible in step, while most other targets slide or fade a fragment into the
 * overlay. Back presses empty the overlay first.
 */
package app.screen.master

import androidx.fragment.app.FragmentActivity
import app.screen.NavigationTarget
import app.screen.layers.LayerEditorFragment
import app.screen.master.audiomix.AudioMixFragment
import app.screen.master.layers.LayerListFragment
import app.screen.master.panel.MasterPanelToolbarFragment
import app.screen.master.sources.AddSourceFragment
import app.screen.master.sources.SourceManagerFragment
import app.screen.master.sourcesettings.SourceSettingsFragment
import app.screen.master.sourcesettings.newInstance
import app.screen.projects.projects.EditProjectFragment
import app.screen.projects.projects.SelectFacebookTargetFragment
import app.screen.projects.subscription.SubscriptionsFragment
import com.recngo.release.R
import app.reactive.MutableValue

/**
 * Written only by navigateTo: false after SourceList, true after Layers.
 */
class PhoneMasterFragmentManager(
    activity: FragmentActivity,
    private val layerListVisible: MutableValue<Boolean>,
) : MasterFragmentManager(activity) {

    private val toolbarContainerId = R.id.panel_toolbar_container
    private val contentContainerId = R.id.panel_content_container
    private val overlayContainerId = R.id.overlay_container

    /**
     * Runs once at construction, so the content area is never empty before the first navigateTo
     * call.
     */
    init {
        transaction {
            replace(toolbarContainerId, MasterPanelToolbarFragment.newInstance(NavigationTarget.Master.SourceList))
            replace(contentContainerId, SourceManagerFragment())
        }
    }

    // Closes the overlay if one is shown.
    override fun handleBackPress(): Boolean {
        // Returning false when no overlay fragment exists leaves the back press to the caller.
        if (activity.supportFragmentManager.findFragmentById(overlayContainerId) != null) {
            transaction { slideFromBottom(null, overlayContainerId, true) }
            return true
        }
        return false
    }

    override fun navigateTo(target: NavigationTarget.Master) {
        when (target) {
            is NavigationTarget.Master.Main -> {
                // Passing null clears the overlay and leaves the content area as it is.
                transaction { slideFromBottom(null, overlayContainerId, true) }
            }
            is NavigationTarget.Master.SourceList -> {
                transaction {
                    pushFromLeft(SourceManagerFragment(), contentContainerId, true)
                    // Set inside the same transaction block as the push, so the flag changes
                    // together with the content swap.
                    layerListVisible.value = false
                }
            }
            is NavigationTarget.Master.Layers -> {
                transaction {
                    pushFromRight(LayerListFragment(), contentContainerId, true)
                    layerListVisible.value = true
                }
            }
            is NavigationTarget.Master.AudioMix -> slideInOverlay(AudioMixFragment())
            is NavigationTarget.Master.AddSource -> slideInOverlay(AddSourceFragment())
            is NavigationTarget.Master.SourceSettings -> {
                // A null source gives a null fragment, so the overlay is cleared rather than
                // filled.
                val source = target.source
                transaction {
                    slideFromBottom(source?.let { SourceSettingsFragment.newInstance(it) }, overlayContainerId, true)
                }
            }
            is NavigationTarget.Master.LayerEditor -> slideInOverlay(LayerEditorFragment.newInstance(target.layerId))
            is NavigationTarget.Master.LayerTextEditor -> fadeInOverlay(LayerEditorFragment.newInstance(target.layerId))
            is NavigationTarget.Subscriptions -> slideInOverlay(SubscriptionsFragment())
            is NavigationTarget.EditProject -> slideInOverlay(EditProjectFragment.newInstance(target))
            is NavigationTarget.SelectFacebookTarget -> slideInOverlay(SelectFacebookTargetFragment.newInstance(target.editTarget))
        }
    }
}
