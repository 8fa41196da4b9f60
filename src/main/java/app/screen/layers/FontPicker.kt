/*
 * Shows a dialog where the user picks one font from a fixed list in a spinner, then hands the
 * chosen font id back to the fragment that opened it. Adapter.launch builds the dialog with
 * Arguments holding the target fragment's class, the initial id and a serializable callback, then
 * shows it in that fragment's child fragment manager. OK, Cancel and dialog cancel all go through
 * notifyCallback, which finds the target by class, passes it the spinner's value with a complete
 * flag, and dismisses. The callback emits on the target's Adapter event only when complete is
 * true, so observers get only confirmed choices.
 */
package app.screen.layers

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.recngo.release.R
import framework.datamodel.event.DataModels.TypedEvent
import framework.viewmodel.adapter.control.SpinnerAdapter
import framework.viewmodel.adapter.dialog.BaseDialog
import app.reactive.Launcher
import app.render.LayerRenderer
import java.io.Serializable

class FontPicker<F: Fragment>: BaseDialog<FontPicker.Arguments<F>>() {

    /**
     * Lets the callback reach the Adapter through whatever fragment findFragment returns, instead
     * of capturing an Adapter instance inside the lambda.
     */
    interface AdapterProvider {
        val adapter: Adapter<*>
    }

    class Adapter<F>(private val fragment: F): Launcher<String?, String> where F: Fragment, F: AdapterProvider {
        /**
         * Fires only for choices confirmed with OK.
         */
        private val event = TypedEvent<String>()
        override fun launch(value: String?) {
            FontPicker<F>().apply {
                // The lambda is made serializable so Arguments can be Serializable, and it takes
                // the target as a parameter rather than capturing the fragment. A null value
                // becomes an empty initial id, which onCreateDialog handles like any other id
                // missing from the list.
                setArgs(Arguments(fragment.javaClass, value.orEmpty()) @JvmSerializableLambda { target, selected, complete ->
                    if(complete)
                        target.adapter.event.emit(selected)
                })
            }.also {
                BaseDialog.showHelper.showIfAbsent(it, fragment.childFragmentManager)
            }
        }

        override fun observe(l: (String) -> Unit) = event.observe(l)
    }

    class Arguments<F: Fragment>(
            val type: Class<F>,
            val initial: String,
            val callback: ((F, String, Boolean) -> Unit)?
    ): Serializable

    companion object {
        private val fonts = listOf( // font id, display name
                "merriweather"  to "Merriweather",
                "montserrat"    to "Montserrat",
                "opensans"      to "OpenSans",
                "oswald"        to "Oswald",
                "roboto"        to "Roboto",
                "roboto_mono"   to "Roboto Mono",
                "roboto_slab"   to "Roboto Slab"
        ).sortedWith(PairFirstComparator())

        /**
         * Maps font id to display name, and also serves as the membership test for the initial id.
         */
        private val fontNames = fonts.toMap()

        /** Display names by font id, as the item editor shows the chosen font. */
        val fontDisplayNames: Map<String, String> get() = fontNames
    }

    /**
     * Stays null until onCreateDialog runs; a null value here makes notifyCallback skip the
     * callback.
     */
    private var spinnerAdapter: SpinnerAdapter<String?, View>? = null

    /**
     * Back or outside-tap cancel reports the current value with complete false, so the Adapter
     * emits nothing.
     */
    override fun onCancel(dialog: DialogInterface) =
            notifyCallback(spinnerAdapter?.value, false)

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(attachedContext, R.style.InputDialog)
        val view = LayoutInflater.from(attachedContext)
                .inflate(R.layout.layer_editor_font_picker, null, false)

        val spinner = view.findViewById<Spinner>(R.id.spinner)!!
        val inflater = LayoutInflater.from(spinner.context)
        spinnerAdapter = SpinnerAdapter<String?, View>(
                spinner,
                { parent -> inflater.inflate(R.layout.layer_editor_font_selection, parent, false) },
                { itemView, item ->
                    itemView.findViewById<TextView>(R.id.title)?.text = fontNames[item] ?: spinner.context.getString(R.string.layer_editor_text_font_unselected)
                    itemView.findViewById<TextView>(R.id.title)?.typeface = LayerRenderer.fontResolver.resolve(spinner.context, item)
                },
                { parent -> inflater.inflate(R.layout.layer_editor_font_selector_item, parent, false) },
                defaultValue = null,
                popupOffset = { width, height ->
                    -height - spinner.resources.getDimensionPixelSize(R.dimen.spinner_dropdown_margin)
                }
        ).also {
            it.setItems(fonts.map{ pair -> pair.first })
            // An initial id not in the list, including an empty one, falls back to the first entry
            // of the sorted list.
            if(args.initial in fontNames)
                it.value = args.initial
            else
                it.value = fonts.first().first
        }

        builder.setView(view)
        // Only this button reports complete true; Cancel below reports false.
        builder.setPositiveButton(R.string.dialog_ok, DialogInterface.OnClickListener { _, _ -> notifyCallback(spinnerAdapter?.value, true) })
        builder.setNegativeButton(R.string.dialog_cancel, DialogInterface.OnClickListener { _, _ -> notifyCallback(spinnerAdapter?.value, false) })

        return builder.create()
    }

    /** The spinner's adapter and the result call, under the names the OK button's listener uses. */
    val fontAdapter get() = spinnerAdapter

    /**
     * Runs the same path as the buttons, including the dismiss.
     */
    fun selectFont(selected: String?, complete: Boolean) = notifyCallback(selected, complete)

    private fun notifyCallback(selected: String?, complete: Boolean) {
        // The target is looked up by class on each call; with no target or a null selection no
        // callback runs.
        findFragment(args.type)?.let { target ->
            selected?.let {
                args.callback?.invoke(target, selected, complete)
            }
        }
        // Dismisses in every case, whether or not a callback ran.
        dismiss()
    }
}
