/*
 * Turns an input dialog answer into the adapter's result through resultHandler with the stored
 * input, then emits it on the adapter returned by selfReference.
 */
package framework.viewmodel.adapter.dialog

import androidx.fragment.app.Fragment
import java.io.Serializable

internal class InputDialogAdapterRequestCallback(
    private val adapter: InputDialogAdapter<Fragment, Serializable, Any>,
    private val input: Serializable
) : (Fragment, String, Boolean) -> Unit {
    override fun invoke(fragment: Fragment, string: String, positive: Boolean) {
        val data = adapter.resultHandler(input, string, positive)
        adapter.selfReference(fragment).resultEvent.emit(data)
    }
}
