/*
 * Passes a dialog's other outcome to its owner. Kind 0 reports the colour picker's current colour
 * with false, and kind 1 dismisses the subscription dialog with true. Any other kind delivers
 * false to a ConfirmationDialog.
 */
package app.screen.layers

import android.content.DialogInterface
import androidx.fragment.app.DialogFragment

import app.screen.projects.subscription.SubscriptionRequiredDialog

import framework.viewmodel.adapter.dialog.ConfirmationDialog

// Button handler shared by several dialogs; kind selects which dialog owns it.
class DialogResultListener(val owner : DialogFragment, val kind : Int) : DialogInterface.OnClickListener
{
	override fun onClick(di : DialogInterface?, i : Int)
	{
		when (kind)
		{
			0 -> (owner as ColorPicker<*>).notifyResult((owner as ColorPicker<*>).picker.color, false)
			1 -> (owner as SubscriptionRequiredDialog).dismissAndNotify(true)
			else -> (owner as ConfirmationDialog<*>).deliverResult(false)
		}
	}
}
