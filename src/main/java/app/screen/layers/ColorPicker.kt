/*
 * Shows a color picker dialog with alpha and brightness sliders and reports the chosen color to a
 * fragment. Arguments carry the target fragment class, an optional starting color and a callback.
 * OK, Cancel and cancelling the dialog all go through notifyResult, which differ only in the
 * success flag. Adapter opens the dialog from a fragment and re-emits confirmed colors as an
 * event.
 */
package app.screen.layers

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.recngo.release.R
import com.skydoves.colorpickerview.ColorPickerView
import framework.datamodel.event.DataModels.TypedEvent
import framework.viewmodel.adapter.dialog.BaseDialog
import app.reactive.Launcher
import java.io.Serializable

class ColorPicker<F> : BaseDialog<ColorPicker.Arguments<F>>() where F: Fragment {

    companion object
    /**
     * Being Serializable, every field must serialize too, including the callback, which is why
     * Adapter.launch marks its lambda serializable.
     */
    data class Arguments<F: Fragment>(
        val type: Class<F>,
        val initial: Int?,
        val callback: ((F, Int, Boolean) -> Unit)?
    ): Serializable

    /**
     * Set in onCreateDialog; the button handlers and onCancel read its current color from here.
     */
    lateinit var picker: ColorPickerView

    @SuppressLint("InflateParams")
    override fun onCreateDialog(bundle: Bundle?): Dialog {
        val builder = AlertDialog.Builder(getAttachedContext(), R.style.InputDialog)
        val ui = LayoutInflater.from(getAttachedContext()).inflate(R.layout.dialog_color_picker, null, false)
        val initial = getArgs().initial

        fun findById(id: Int) = ui.findViewById<View>(id)
        fun <T: View> find(id: Int) = findById(id) as T

        picker = find(R.id.picker)
        val sample = find<ImageView>(R.id.sample)
        val sampleHexCode = find<TextView>(R.id.sample_hexcode)

        picker.attachAlphaSlider(find(R.id.alpha))
        picker.attachBrightnessSlider(find(R.id.brightness))
        picker.setInitialColor(initial ?: -1)
        picker.setColorListener(ColorSwatchBinder(sample, sampleHexCode))

        builder.setView(ui)
        builder.setPositiveButton(R.string.dialog_ok) { _, _ -> notifyResult(picker.color, true) }
        builder.setNegativeButton(R.string.dialog_cancel) { _, _ -> notifyResult(picker.color, false) }

        return builder.create()
    }
    fun notifyResult(color: Int, success: Boolean) {
        // If no fragment of the given class is found, the callback is skipped but the dialog is
        // still dismissed.
        findFragment(getArgs().type)?.apply {
            val args = getArgs()
            args.callback?.invoke(this, color, success)
        }
        dismiss()
    }
    /**
     * Cancelling the dialog is reported like the negative button, with success false.
     */
    override fun onCancel(dialog: DialogInterface) {
        notifyResult(picker.color, false)
    }
    class Adapter<F>(val fragment: F) : Launcher<Int?, Int> where F: Fragment, F: AdapterProvider {
        val event = TypedEvent<Int>()
        override fun launch(input: Int?) {
            val initial = input as Int?

            // The picked color is routed back through the host fragment's adapter once confirmed
            val dialog: BaseDialog<Arguments<F>> = ColorPicker()
            // The callback reaches the event through the fragment handed to it at call time, not
            // through this adapter, so the lambda captures nothing; cancelled picks emit nothing.
            dialog.setArgs(
                Arguments(fragment.javaClass, initial) @JvmSerializableLambda { self, draftColor, success ->
                    if(success) self.adapter().event.emit(draftColor)
                }
            )
            BaseDialog.show(dialog, fragment.childFragmentManager)
        }
        override fun observe(listener: (Int) -> Unit) = event.observe(listener)
    }
    interface AdapterProvider {
        fun adapter(): Adapter<*>
    }

}
