/*
 * Runs LayerListPreview with fixed landscape arguments for the larger size inside a restart group
 * that can be run again on its own.
 */
package app.screen.master.layers

import androidx.compose.runtime.Composer
import domain.model.ProjectInfo
import callbacks.BinaryAction

// Restartable body of the landscape tablet preview.
private class PreviewTabletLandContent(val changed: Int) : BinaryAction<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        // The low bit is always forced on, so a stored 0 becomes 1.
        val dirty = this.changed or 1
        val restartComposer = composer.startRestartGroup(-1482584234)
        if (dirty == 0 && restartComposer.skipping) {
            restartComposer.skipToGroupEnd()
        } else {
            LayerListPreview(400, ProjectInfo.Orientation.Landscape, restartComposer, 54)
        }
        // When Compose returns a scope, it stores a fresh instance carrying dirty, so later runs
        // start from these flags.
        restartComposer.endRestartGroup()?.updateScope(PreviewTabletLandContent(dirty))
    }
}
