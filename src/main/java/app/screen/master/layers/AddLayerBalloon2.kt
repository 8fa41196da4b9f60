/*
 * Pastes a copied layer into the active project when canPasteLayers() holds and both the project
 * from activeProjectObservable.d() and the clipboard orientation are non-null. When the
 * orientations match, it appends the copied layer, retagged by nextLayerTag, and passes the new
 * project to updateProject. When they differ, it only calls mutableCanCopy.l(true). Only an append
 * counts as success and gets logged.
 */
package app.screen.master.layers

import kotlin.Lazy
import tags.nextLayerTag
import tracking.AnalyticsTracker

internal class AddLayerBalloon2(
    val layerListViewModel: LayerListViewModel?,
    private val analyticsDelegate: Lazy<AnalyticsTracker>,
) : () -> Unit {
    override operator fun invoke() {
        // The !! throws NullPointerException for a null view model, whereas the navigation actions
        // use ?. instead.
        layerListViewModel!!.apply {
            var pasteSuccess = false
            if (canPasteLayers()) {
                val clipboardLayerInfo = clipboard.copiedLayer()
                val clipBoardOrientation = clipboard.copiedOrientation()
                val activeProject = masterViewModel.activeProjectObservable.d()
                if (activeProject != null && clipBoardOrientation != null) {
                    if (activeProject.orientation != clipBoardOrientation) {
                        mutableCanCopy.l(true)
                    } else {
                        if (clipboardLayerInfo != null) {
                            // The pasted copy gets its first field derived from the project's layers
                            val tag = nextLayerTag(activeProject.layers)
                            val pastedLayer = clipboardLayerInfo.copy(tag)
                            val newProject = activeProject.copy(layers = activeProject.layers + pastedLayer)
                            masterViewModel.updateProject(newProject)
                            pasteSuccess = true
                        }
                    }
                }
            }
            // Analytics
            if (pasteSuccess) {
                // Because value is read only here, the tracker is resolved only after a successful
                // paste.
                val tracker = analyticsDelegate.value
                tracker.logLayerPasted()
            }
        }
    }
}
