/*
 * Shows an alert dialog around an inflated layout and returns the string that layout tracks,
 * together with whether it was confirmed. onCreateDialog inflates layoutId and passes the view and
 * the serializable input to layoutInit, which returns the observable value that deliverResult
 * later reads. Both buttons and cancelling lead to deliverResult, which finds the fragment by
 * type, passes it the current text and the flag, then dismisses.
 */
package framework.viewmodel.adapter.dialog

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.reactive.ObservableValue
import java.io.Serializable

/**
 * Dialog Fragment that shows an input layout and returns a string result.
 */
class InputDialog<F : Fragment, P : Serializable> : BaseDialog<InputDialog.Arguments<F, P>>() {

    /**
     * Lateinit and set only in onCreateDialog, so deliverResult must not run before the dialog is
     * created.
     */
    lateinit var input: ObservableValue<String>

    @SuppressLint("InflateParams")
    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val builder = AlertDialog.Builder(attachedContext, args.style)

        // Add the layout.
        val view = LayoutInflater.from(attachedContext).inflate(args.layoutId, null, false)
        input = args.layoutInit(view, args.input)
        builder.setView(view)

        // Add the text buttons
        args.positive?.invoke(attachedContext)?.let { text ->
            builder.setPositiveButton(text) { _, _ ->
                deliverResult(true)
            }
        }
        args.negative?.invoke(attachedContext)?.let { text ->
            builder.setNegativeButton(text) { _, _ ->
                deliverResult(false)
            }
        }
        return builder.create()
    }

    fun deliverResult(positive: Boolean) {
        // If no fragment of this type is found, nothing is reported, but the dialog still closes.
        findFragment(args.type)?.let { fragment ->
            args.callback?.invoke(fragment, input.value, positive)
        }
        dismiss()
    }

    override fun onCancel(dialog: DialogInterface) {
        // Cancelling reports false but still passes the current text.
        deliverResult(false)
    }

    class Arguments<F : Fragment, P : Serializable> constructor(
        val type: Class<F>,
        val style: Int,
        val layoutId: Int,
        /**
         * Initializer method called to set up the [View].
         * <br></br>
         * <br></br>Note: The input must be serializable to properly save state on Android.
         */
        val layoutInit: (View, P) -> ObservableValue<String>,
        val positive: ((Context) -> CharSequence?)?,
        val negative: ((Context) -> CharSequence?)?,
        /** @see layoutInit
         */
        val input: P,
        val callback: ((F, String?, Boolean) -> Unit)?
    ) : Serializable

    companion object
}
