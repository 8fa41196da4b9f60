/*
 * Provides a DialogFragment base that carries one Serializable argument of type T and can look up
 * other fragments. A caller builds the dialog, calls withArgs, then passes it to show. onAttach
 * keeps the context, and onCreate reads the value back into args. findFragment depends on the kept
 * context, so it works only after attach.
 */
package framework.viewmodel.adapter.dialog

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import java.io.Serializable

abstract class BaseDialog<T : Any> : DialogFragment() {

    lateinit var attachedContext: Context
        private set

    override fun onAttach(context: Context) {
        this.attachedContext = context
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads the value that withArgs put under the same key, so withArgs must be called before
        // the fragment is created.
        @Suppress("UNCHECKED_CAST")
        args = arguments?.getSerializable("arguments") as T
    }

    fun <F : Fragment> findFragment(type: Class<F>): F? {
        // Searches the parent fragment's child manager, then its parent manager, then the
        // activity's manager, and returns the first match or null.
        return findFragmentIn(type, parentFragment?.childFragmentManager) ?: findFragmentIn(type, parentFragment?.parentFragmentManager)
        ?: findFragmentIn(type, (attachedContext as? FragmentActivity)?.supportFragmentManager)
    }

    fun <F : Fragment> findFragmentIn(type: Class<F>, fragmentManager: FragmentManager?): F? {
        // state 7 is the resumed state
        return fragmentManager?.fragments?.filterIsInstance(type)?.firstOrNull {
            it.isAdded && it.isResumed
        }
    }

    fun withArgs(args: T): BaseDialog<T> {
        // Reuses any existing Bundle so other arguments are kept; a T that is not Serializable
        // fails this cast with ClassCastException.
        val bundle = arguments ?: Bundle()
        bundle.putSerializable("arguments", args as Serializable)
        arguments = bundle
        return this
    }

    lateinit var args: T
        private set

    companion object {
        // skipped while the manager reports Q() or a dialog of the same class with the same arguments is present
        fun show(dialog: BaseDialog<*>, fragmentManager: FragmentManager) {
            // Once the manager's state is saved, the dialog is silently dropped; the class name is
            // used as the fragment tag.
            if (!fragmentManager.isStateSaved) {
                val alreadyShown = fragmentManager.fragments.any {
                    it.javaClass == dialog.javaClass && it.arguments == dialog.arguments
                }
                if (!alreadyShown) {
                    dialog.show(fragmentManager, dialog.javaClass.name)
                }
            }
        }
    }
}
