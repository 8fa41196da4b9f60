package framework.viewmodel.adapter.dialog

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import app.reactive.ObservableValue
import java.io.Serializable

/**
 * Shows an [InputDialog] for the given fragment, which receives the entered text and whether it was
 * confirmed through the callback. Like [ConfirmationDialog.show], it does nothing while the
 * fragment is not added.
 */
fun <F : Fragment, P : Serializable> InputDialog.Companion.show(
    fragment: F,
    style: Int,
    layoutId: Int,
    layoutInit: (View, P) -> ObservableValue<String>,
    positive: ((Context) -> CharSequence?)?,
    negative: ((Context) -> CharSequence?)?,
    callback: ((F, String?, Boolean) -> Unit)?,
    input: P
) {
    // parentFragmentManager is only usable while the fragment is added, so otherwise the call is
    // dropped silently.
    if (fragment.isAdded) {
        val dialog = InputDialog<F, P>()
        // The dialog gets all it needs, including the callback, through its arguments.
        dialog.withArgs(InputDialog.Arguments(fragment.javaClass, style, layoutId, layoutInit, positive, negative, input, callback))
        BaseDialog.show(dialog, fragment.parentFragmentManager)
    }
}
