/*
 * Passes a dialog's confirming click to the dialog that owns it. Kind 0 reports the colour
 * picker's colour with true, and kind 1 reports the font picker's selection with false. Kind 2
 * rebuilds a login panel's content and resumes its pending request, and any other kind confirms a
 * ConfirmationDialog.
 */
package app.screen.layers

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment

import framework.viewmodel.adapter.dialog.ConfirmationDialog

import login.PanelFragment

// Button handler shared by several dialogs; kind selects which dialog owns it.
class DialogConfirmListener(val owner : DialogFragment, val kind : Int) : DialogInterface.OnClickListener
{
	override fun onClick(di : DialogInterface?, i : Int)
	{
		when (kind)
		{
			// If kind and owner do not match, the cast throws ClassCastException.
			0 -> (owner as ColorPicker<*>).notifyResult((owner as ColorPicker<*>).picker.color, true)
			1 -> (owner as FontPicker).notifyResult((owner as FontPicker).picker?.selected as String?, false)
			2 ->
			{
				val panel = (owner as PanelFragment)
				val contentView = panel.createContentView(false)
				panel.dialog?.setContentView(contentView)
				panel.pendingRequest?.let(panel::startLogin)
			}
			else -> (owner as ConfirmationDialog<*>).deliverResult(true)
		}
	}
}
