package app.screen.layers

import androidx.fragment.app.FragmentManager
import app.interactor.AppInteractor
import app.interactor.BaseInteractor
import framework.viewmodel.adapter.control.SpinnerAdapter
import framework.viewmodel.adapter.dialog.BaseDialog

/** The dialog's arguments, under the names the pickers use; set ones are kept in its bundle. */
internal fun <T : Any> BaseDialog<T>.getArgs(): T = args

/**
 * Stored through withArgs.
 */
internal fun <T : Any> BaseDialog<T>.setArgs(args: T) {
    withArgs(args)
}

internal fun BaseDialog<*>.getAttachedContext() = attachedContext

/** BaseDialog.show, under the name the font picker calls it. */
internal val BaseDialog.Companion.showHelper: BaseDialog.Companion get() = this

/**
 * Forwards to BaseDialog.show unchanged.
 */
internal fun BaseDialog.Companion.showIfAbsent(dialog: BaseDialog<*>, fragmentManager: FragmentManager) =
    show(dialog, fragmentManager)

/** The spinner's current value, under the name the font picker's OK listener reads. */
internal val SpinnerAdapter<*, *>.selected get() = value

/** The screen's string lookup, under the names the item editor presenter uses. */
internal val BaseInteractor.stringProvider: AppInteractor.Navigator get() = navigator

/**
 * The same navigator as stringProvider, reached from an AppInteractor.
 */
internal fun AppInteractor.strings(): AppInteractor.Navigator = navigator
