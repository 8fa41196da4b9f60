/*
 * Adapts an observable Boolean into a RecyclerView list of at most one item: while activeValue is
 * true the list holds one row inflated from a fixed layout, otherwise it holds none. Attaching to
 * a RecyclerView subscribes to activeValue, and each change is posted to the main looper. There
 * _activeState, which is 0 or 1, serves as the item count and drives the insert or remove
 * notification. Subclasses only fill the inflated view in bindItemView, and detaching from the
 * RecyclerView drops the subscription.
 */
package app.components.ui.list

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.recngo.release.R
import framework.datamodel.event.DataModels
import app.ui.base.BasePresenter

abstract class RecyclerViewWidget: RecyclerView.Adapter<RecyclerViewWidget.ItemViewHolder>() {
    class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view)

    val itemLayoutId: Int = R.layout.videosource_add_item
    val activeValue = DataModels.Value<Boolean>(true)
    private var activeSubscription: (() -> Unit)? = null
    private val pendingActions: MutableList<BasePresenter> = mutableListOf()
    private val _mainHandler = Handler(Looper.getMainLooper())
    /**
     * Doubles as the item count, so it stays 0 or 1; it only flips from 0 to 1 or from 1 to 0, so
     * repeated true or repeated false values send no extra notifications.
     */
    private var _activeState = 0

    init {
        setHasStableIds(true)
    }

    abstract fun bindItemView(view: View)

    final override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        check(pendingActions.isEmpty())
        check(activeSubscription == null)
        activeSubscription?.invoke()
        // The adapter shows a single item while activeValue is true and none otherwise.
        activeSubscription = activeValue.observe { active ->
            _mainHandler.post {
                if (active) {
                    if (_activeState == 0) {
                        // _activeState changes on the main looper together with the notification,
                        // so getItemCount never reports the new count before the insert is
                        // delivered.
                        _activeState = 1
                        notifyItemInserted(0)
                    }
                }
                else if (_activeState == 1) {
                    _activeState = 0
                    notifyItemRemoved(0)
                }
            }
        }
    }

    final override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        clearPendingActions()
        bindItemView(holder.itemView)
    }

    final override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            ItemViewHolder(
                    LayoutInflater
                    .from(parent.context)
                    .inflate(itemLayoutId, parent, false)
            )

    final override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        clearPendingActions()
        activeSubscription?.invoke()
        activeSubscription = null
    }

    final override fun getItemCount() = _activeState
    /**
     * Returns one fixed id, which is enough because position 0 is the only position; with stable
     * ids on, RecyclerView can match that row across an insert and a remove.
     */
    final override fun getItemId(position: Int) = Long.MAX_VALUE
    final override fun onViewRecycled(holder: ItemViewHolder) {
        val itemView = holder.itemView
        clearPendingActions()
    }

    fun clearPendingActions() {
        pendingActions.forEach{ it.release() }
        pendingActions.clear()
    }
}
