/*
 * Listens to the delete view's alpha animation; the visible flag records whether that animation
 * was a fade-in, so only the end of a fade-out leads to hiding.
 */
package framework.context.list.adapter.display

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

/** Hides the delete view once its fade-out has finished. */
class DeleteHideListener<T>(private val visible: Boolean,
                            private val holder: EditableListItemHolder<T>) : AnimatorListenerAdapter()
{
  override fun onAnimationEnd(animation: Animator)
  {
    // A delete view that is already hidden is left alone.
    if(!visible && holder.deleteView.visibility == View.VISIBLE)
    {
      holder.deleteView.visibility = View.INVISIBLE
      holder.deleteView.isClickable = false
      holder.deleteView.isFocusable = false
    }
  }
}
