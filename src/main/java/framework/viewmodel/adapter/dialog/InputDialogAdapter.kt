/*
 * Adapts a text-input dialog to the Launcher contract. launch shows the dialog in fragment with a
 * fixed style and layout, and each answer reaches observe's listeners as one O. layoutInit
 * prepares the view for the input and returns an observable string, while positive and negative
 * build the button labels from a Context.
 */
package framework.viewmodel.adapter.dialog

import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import com.recngo.release.R
import app.reactive.Launcher
import app.reactive.ObservableValue
import framework.datamodel.event.DataModels.TypedEvent
import java.io.Serializable

class InputDialogAdapter<F : Fragment, I: Serializable, O>(
        val fragment: F,
        val layoutInit: (View, I) -> ObservableValue<String>,
        private val positive: (Context) -> CharSequence,
        private val negative: (Context) -> CharSequence,
        private val thisDialog: (F) -> InputDialogAdapter<F, I, O>,
        private val result: (I, String?, Boolean) -> O
) : Launcher<I, O> {

    private val dialogStyle = R.style.InputDialog

    private val layoutRes = R.layout.dialog_input

    private val resultEvent = TypedEvent<O>()

    @Suppress("UNCHECKED_CAST")
    override fun launch(input: I) {
        InputDialog.show(
                fragment,
                dialogStyle,
                layoutRes,
                layoutInit,
                positive,
                negative,
                { f, text, confirmed ->
                    val adapter = thisDialog(f as F)
                    // The answer goes through thisDialog on the fragment the dialog hands back, so
                    // it reaches that fragment's adapter and its result mapper, not necessarily
                    // this captured instance.
                    adapter.resultEvent.emit(adapter.result(input, text, confirmed))
                },
                input)
    }

    override fun observe(update: (O) -> Unit): () -> Unit {
        return resultEvent.observe(update)
    }
}
