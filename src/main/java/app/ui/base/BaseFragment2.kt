package app.ui.base

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import java.io.Serializable

/**
 * Base of the app's fragments. It keeps the fragment's argument (of type Args) in the arguments
 * bundle, so the argument survives the fragment being recreated, and it destroys the presenters of
 * the view, then runs the actions registered for it, when the view is destroyed.
 */
abstract class BaseFragment2<Args>(layoutResId: Int = 0) : Fragment(layoutResId) {

    /** The context the fragment was last attached to. */
    lateinit var attachedContext: Context
        private set

    /** The presenters built for the current view. */
    val presenters: MutableList<BasePresenter> = ArrayList()
    val destroyHelpers: MutableList<BasePresenter>
        get() = presenters

    private val onDestroyViewActions = ArrayList<() -> Unit>()

    override fun onAttach(context: Context) {
        attachedContext = context
        super.onAttach(context)
    }

    /** The fragment's argument, null when none was set. */
    @Suppress("UNCHECKED_CAST")
    var args: Args?
        get() = arguments?.getSerializable(ARGS_KEY) as Args?
        set(value) {
            // The bundle already set is written in place, which is allowed even after the fragment
            // has been added.
            val bundle = arguments
            if (bundle != null) bundle.putSerializable(ARGS_KEY, value as Serializable?)
            else arguments = Bundle().apply { putSerializable(ARGS_KEY, value as Serializable?) }
        }

    var argument: Args?
        get() = args
        set(value) { args = value }

    var navigationTarget: Args?
        get() = args
        set(value) { args = value }

    fun getParam(): Args? = args

    fun setParam(value: Args?) { args = value }

    fun setInitialValue(value: Args?) { args = value }

    fun setTarget(value: Args?) { args = value }

    /** The argument; throws when none was set. */
    fun getTarget(): Args = requireParams()

    /** The argument; throws when none was set. */
    fun requireParams(): Args = args ?: throw IllegalStateException("Fragment $this has no arguments.")

    /** Registers an action to run when the current view is destroyed. */
    fun onDestroyView(action: () -> Unit) {
        onDestroyViewActions.add(action)
    }

    fun onDestroyViewAlways(action: () -> Unit) = onDestroyView(action)

    fun doOnDestroyView(action: () -> Unit) = onDestroyView(action)

    /** Destroys the presenters first, then runs the registered actions in the order they were added. */
    override fun onDestroyView() {
        super.onDestroyView()
        val destroyed = presenters.toList()
        presenters.clear()
        destroyed.forEach { it.destroy() }
        val actions = onDestroyViewActions.toList()
        onDestroyViewActions.clear()
        actions.forEach { it() }
    }

    private companion object {
        const val ARGS_KEY = "args"
    }
}
