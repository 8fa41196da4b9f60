/*
 * Clears mutableCanCopy on the view model when invoked.
 */
package app.screen.master.layers

import callbacks.ActionSource

private class OrientationErrorDismissAction(val layerListViewModel: LayerListViewModel) : ActionSource<Unit> {
    override fun invoke() {
        layerListViewModel.mutableCanCopy.set(false)
    }
}
