/*
 * Allows drag reordering of RecyclerView rows only while editState is true. Each drag step is
 * reported as a move event carrying the dragged and target adapter positions. No swipe flags are
 * set, so onSwiped has nothing to handle.
 */
package app.screen.layers

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import app.reactive.EventSource2
import app.reactive.MutableValue

class ReorderTouchCallback(
        val editState: MutableValue<Boolean>,
        val move: EventSource2<Int, Int>
) : ItemTouchHelper.Callback() {

    // dragging in every direction is allowed only while editing
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) =
            if (editState.value) makeFlag(
                    ItemTouchHelper.ACTION_STATE_DRAG,
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
            ) else 0

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        // Returning true makes ItemTouchHelper treat the move as done. The adapter is not changed
        // here; only the event is emitted.
        move.emit(viewHolder.adapterPosition, target.adapterPosition)
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

    }
}
