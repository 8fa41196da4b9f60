/*
 * Wraps a yes/no confirmation dialog as a Launcher that reports a Boolean, optionally paired with
 * the input it was launched for. Builder-style setters store text factories that take a Context
 * and the input. launch binds them to the current input and passes them to
 * ConfirmationDialog.show. The answer is emitted on the resultEvent of the adapter that thisDialog
 * returns for the callback's fragment, so thisDialog must lead back to this object, which observe
 * checks.
 */
package framework.viewmodel.adapter.dialog

import android.content.Context
import androidx.fragment.app.Fragment
import com.recngo.release.R
import app.reactive.Launcher
import app.reactive.BinaryFlowSource
import framework.datamodel.event.DataModels.DoubleTypedEvent
import java.io.Serializable

class ParamDialogAdapter<F : Fragment, I : Serializable>(
        fragment: F,
        private val thisDialog: ((F) -> ParamDialogAdapter<F, I>)?
) : Launcher<I, Boolean>, BinaryFlowSource<I, Boolean> {

    @Suppress("UNCHECKED_CAST")
    private val fragment = fragment as F
    private val resultEvent = DoubleTypedEvent<I, Boolean>()
    private val dialogStyle: Int = R.style.Dialog
    private var positiveText: ((Context, I) -> CharSequence)? = null
    private var titleText: ((Context, I) -> CharSequence)? = null
    private var messageText: ((Context, I) -> CharSequence)? = null

    override fun observe(update: (Boolean) -> Unit): () -> Unit {
        // Fails fast when thisDialog maps the fragment to a different adapter, since answers would
        // then be emitted on an adapter other than the one being observed.
        if (thisDialog != null && thisDialog.invoke(fragment) != this)
            throw IllegalStateException("Invalid self reference returned.")
        return resultEvent.observe { _, result -> update(result) }
    }

    @Suppress("UNCHECKED_CAST")
    override fun launch(input: I) {
        // Generic parameters are erased, so widening the lambda lets the callback accept a plain
        // Fragment; with a null thisDialog the answer is dropped.
        val thisDialog = thisDialog as ((Fragment) -> ParamDialogAdapter<Fragment, Serializable>)?

        ConfirmationDialog.show(
                fragment,
                dialogStyle,
                title = titleText?.let { ParamLambda1(input, it) },
                message = messageText?.let { ParamLambda2(input, it) },
                positiveText = positiveText?.let { ParamLambda3(input, it) },
                negativeText = null,
                callback = { f: Fragment, confirmed: Boolean -> thisDialog?.invoke(f)?.resultEvent?.emit(input, confirmed) }
        )
    }

    /**
     * Binds the launch input to a text factory, so ConfirmationDialog receives a one-argument
     * (Context) -> CharSequence.
     */
    private class ParamLambda1<T>(
            private val input: T,
            private val action: (Context, T) -> CharSequence
    ) : (Context) -> CharSequence {
        override fun invoke(parameter: Context): CharSequence {
            return action.invoke(parameter, input)
        }
    }

    private class ParamLambda2<T>(
            private val input: T,
            private val action: (Context, T) -> CharSequence
    ) : (Context) -> CharSequence {
        override fun invoke(parameter: Context): CharSequence {
            return action.invoke(parameter, input)
        }
    }

    private class ParamLambda3<T>(
            private val input: T,
            private val action: (Context, T) -> CharSequence
    ) : (Context) -> CharSequence {
        override fun invoke(parameter: Context): CharSequence {
            return action.invoke(parameter, input)
        }
    }

    override fun observe(listener: (I, Boolean) -> Unit): () -> Unit {
        // Runs the same self-reference check as the Boolean-only observe; here the listener also
        // receives the input.
        if (thisDialog != null && thisDialog.invoke(fragment) != this)
            throw IllegalStateException("Invalid self reference returned.")
        return resultEvent.observe(listener)
    }

    // positive button text from R.string.dialog_ok
    fun setPositiveText(vararg formatArgs: Any): ParamDialogAdapter<F, I> {
        positiveText = fromResource(R.string.dialog_ok, formatArgs)
        return this
    }

    /**
     * Replaces any earlier title; the format arguments are spread into Context.getString.
     */
    fun setTitleFromResource(resId: Int, vararg formatArgs: Any): ParamDialogAdapter<F, I> {
        titleText = fromResource(resId, formatArgs)
        return this
    }

    fun setMessage(creator: (I) -> CharSequence): ParamDialogAdapter<F, I> {
        // The Context argument is ignored, so only the input shapes the message.
        messageText = { _, input -> creator(input) }
        return this
    }

    fun message(creator: (I) -> CharSequence): ParamDialogAdapter<F, I> = setMessage(creator)

    // the string is resolved when the dialog asks for it
    private fun fromResource(textId: Int, args: Array<out Any>): (Context, I) -> CharSequence =
            { context, _ -> context.getString(textId, *args) }
}
