package framework.context.list.adapter.display

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import app.reactive.Observable
import com.recngo.release.R
import framework.context.list.adapter.ItemViewHolder

/**
 * Item view holder that can animate between displaying only the content view (by default) and
 * displaying the content view as well as delete functionality.
 */
class EditableListItemHolder<T>(view: View,
                                slidingViewIds: List<Int>,
                                fadingViewIds: List<Int>,
                                contentViewId: Int,
                                val editState: Observable<Boolean>)
  : ItemViewHolder<T>(view)
{
  val slidingViews = slidingViewIds.mapNotNull { view.findViewById<View>(it) }
  val fadingViews = fadingViewIds.mapNotNull { view.findViewById<View>(it) }

  val contentView = view.findViewById<View>(contentViewId)!!
  val deleteView = view.findViewById<View>(R.id.delete)!!

  val canDelete: (T) -> Boolean = { true }

  /** Removes the edit state observer of the last bind; a new bind replaces it. */
  private var editStateObserver: (() -> Unit)? = null

  /**
   * Hidden and inert from the start so a freshly created row shows no delete control.
   */
  init
  {
    deleteView.visibility = View.INVISIBLE
    deleteView.alpha = 0f
    deleteView.isClickable = false
    deleteView.isFocusable = false
  }

  override fun onBind()
  {
    // Recycled holders may keep a half-finished edit layout, so every view is reset before
    // observing.
    deleteView.visibility = View.INVISIBLE
    deleteView.alpha = 0f
    deleteView.isClickable = false
    deleteView.isFocusable = false
    slidingViews.forEach { it.translationX = 0f }
    fadingViews.forEach { it.alpha = 1f }
    editStateObserver?.invoke()
    editStateObserver = editState.observe {
      // Before layout the view positions are zero, so the animation is deferred until after the
      // next layout pass.
      if(itemView.measuredWidth == 0 || itemView.measuredHeight == 0)
      {
        itemView.post(AnimateRunnable(this))
      }
      else
      {
        animateEditState(this, it)
      }
    }
  }

  companion object
  {
    fun <T> animateEditState(holder: EditableListItemHolder<T>, editing: Boolean)
    {
      // Only animate when there is an item that allows deletion
      val item = holder.item
      // With no item bound, or one that cannot be deleted, nothing is animated and the views keep
      // their reset state.
      if(item != null && holder.canDelete(item))
      {
        // The start and end x position of each view that is translated during the animation
        val startX = holder.contentView.translationX
        val endX = if(editing)
        // In edit mode, shift the sliding views by the distance to the delete view's right edge
          holder.deleteView.right.toFloat() - holder.contentView.left - holder.contentView.paddingLeft
        else
          0f

        AnimatorSet().apply {
          playTogether(holder.slidingViews.map {
            ObjectAnimator.ofFloat(it, "translationX", startX, endX)
          })
          interpolator = AccelerateDecelerateInterpolator()
          duration = 300L
        }.start()

        // Fading views are the reverse of the delete view: opaque when not editing.
        val displayMode = !editing
        AnimatorSet().apply {
          playTogether(holder.fadingViews.map { view ->
            ObjectAnimator.ofFloat(view, "alpha", view.alpha, if(displayMode) 1f else 0f).apply {
              interpolator = LinearInterpolator()
              duration = 300L
            }
          })
          start()
        }

        // If coming into edit mode and the delete view is not visible
        if(editing && holder.deleteView.visibility != View.VISIBLE)
        {
          holder.deleteView.visibility = View.VISIBLE
          holder.deleteView.isClickable = true
          holder.deleteView.isFocusable = true
          // Start with the delete view alpha set to 0 so that it can be faded in
          holder.deleteView.alpha = 0f
        }
        ObjectAnimator.ofFloat(holder.deleteView,
                               "alpha",
                               holder.deleteView.alpha,
                               if(editing) 1f else 0f).apply {
          interpolator = LinearInterpolator()
          if(editing)
          {
            // Delay the fade-in when entering edit state
            startDelay = 150L
          }
          duration = 150L
          addListener(DeleteHideListener(editing, holder))
          start()
        }
      }
    }
  }
}
