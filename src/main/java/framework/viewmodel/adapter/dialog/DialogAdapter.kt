package framework.viewmodel.adapter.dialog

import android.content.Context
import androidx.fragment.app.Fragment
import app.reactive.EventTrigger
import com.recngo.release.R
import framework.datamodel.event.DataModels.TypedEvent

/**
 * Event trigger that shows a [ConfirmationDialog] and reports its boolean result.
 */
class DialogAdapter<F : Fragment>(
    fragment: F,
    /**
     * Reference used to find the current dialog adapter when the dialog result event
     * returns.  This should return this object instance on executing a call.
     */
    val selfReference: ((F) -> DialogAdapter<*>)?
) : EventTrigger<Boolean> {

    /** The fragment that holds the trigger event. */
    val fragment: F = fragment as F
    /** The display style id. */
    val style: Int = R.style.Dialog
    /** The display title text. */
    var titleText: ((Context) -> CharSequence)? = null
    /** The display message text. */
    var messageText: ((Context) -> CharSequence)? = null
    /** The positive outcome text. */
    var positiveText: ((Context) -> CharSequence)? = null
    /** The negative outcome text. */
    var negativeText: ((Context) -> CharSequence)? = null
        private set
    /** The event trigger for dialogs that return a result. */
    val resultEvent: TypedEvent<Boolean> = TypedEvent()

    override fun request() {
        // The callback captures only this function, not the adapter. The result is emitted on
        // whatever adapter selfReference returns for the fragment the callback receives.
        val thisDialog = selfReference
        ConfirmationDialog.show(
            fragment,
            style,
            titleText?.let { { context: Context -> it(context) } },
            messageText?.let { { context: Context -> it(context) } },
            positiveText?.let { { context: Context -> it(context) } },
            negativeText?.let { { context: Context -> it(context) } },
            { fragment: F, result: Boolean ->
                thisDialog?.invoke(fragment)?.resultEvent?.emit(result)
            })
    }

    override fun observe(callback: (Boolean) -> Unit): () -> Unit {
        // selfReference must resolve back to this instance. Otherwise results are emitted on
        // another adapter and this observer never fires.
        check(selfReference == null || selfReference.invoke(fragment) == this) { "Invalid self reference returned." }
        return resultEvent.observe(callback)
    }

    /**
     * Creates a callback to load resources within the delegated context.
     * @param textId the string resource
     * @param args string format arguments
     * @return a callback provider for the method delegate
     */
    fun fromResource(textId: Int, args: Array<out Any> = emptyArray()): (Context) -> CharSequence {
        for (arg in args) {
        }
        // The format args are captured now, but the string is only resolved when the lambda gets a
        // context.
        return { context -> context.getString(textId, *args) }
    }

    /** The resource text of this id, as fromResource(id) gives it. */
    fun Int.fromResource(): (Context) -> CharSequence = fromResource(this)

    /** Runs the action each time the dialog is confirmed. */
    fun onPositive(action: () -> Unit): () -> Unit = observe { if (it) action() }

    /** Sets the negative outcome text. */
    fun string(textId: Int): (Context) -> CharSequence = fromResource(textId)

    /** Completes a confirmation: it gets the cancel button. */
    fun build(): DialogAdapter<F> = negative()

    /**
     * Uses the cancel string, formatted with args, as the negative text.
     */
    fun negative(vararg args: Any): DialogAdapter<F> {
        negativeText = fromResource(R.string.dialog_cancel, args)
        return this
    }
}
