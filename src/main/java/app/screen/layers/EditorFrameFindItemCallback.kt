/*
 * Hit-tests a point against the items' normalized positions and passes each match to the callback.
 */
package app.screen.layers

import domain.model.LayerItemInfo

// Reports every item whose normalized rectangle contains the given point.
private class EditorFrameFindItemCallback(
    val x: Float,
    val y: Float,
    val callback: (LayerItemInfo) -> Unit,
) : (List<LayerItemInfo>) -> Unit {
    override fun invoke(list: List<LayerItemInfo>) {
        // Iterates a copy, so callbacks that change the source list do not disturb this pass.
        // Edges are excluded: left 0.2 and width 0.3 match only when 0.2 < x < 0.5.
        list.toList().forEach {
            if (
                it.position.left < x && it.position.left + it.position.width > x
                && it.position.top < y && it.position.top + it.position.height > y
            ) {
                callback(it)
            }
        }
    }
}
