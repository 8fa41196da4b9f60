/*
 * Shows or hides a view, hiding it with the given visibility (GONE unless set), and mirrors the
 * same visibility onto optional linked views. Linked views are copied into a new list and
 * immediately set to match the main view's current state. Later setVisible calls update the main
 * view and every linked view together.
 */
package framework.viewmodel.adapter.view

import android.view.View
import ui.VisibleControl

open class ViewVisibilityAdapter(private val view: View, private val hiddenVisibility: Int = View.GONE) : VisibleControl {
    @JvmField protected var childViews: ArrayList<View>? = null

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
     */
    open val shown: Boolean
        get() = view.visibility == View.VISIBLE

    fun linkViews(views: List<View>?) = setLinkedViews(views)

    fun setLinkedViews(views: List<View>?) {
        // Copies into a fresh ArrayList, so later changes to the caller's list have no effect.
        // Passing null clears the links.
        childViews = views?.fold(ArrayList<View>()) { list, view ->
            list.apply {
                add(view)
            }
        }

        childViews?.forEach { view ->
            view.visibility = if (shown) View.VISIBLE else hiddenVisibility
        }
    }

    override fun isVisible(): Boolean = shown

    override fun setVisible(visible: Boolean) {
        val visibility = if (visible) View.VISIBLE else hiddenVisibility
        view.visibility = visibility

        childViews?.forEach { child ->
            child.visibility = visibility
        }
    }
}
