package app.screen.master.sourcesettings

import android.view.View
import android.widget.TextView
import com.recngo.release.R

/**
 * The safe call makes a row without a title view a no-op rather than a crash.
 */
private val cameraSelectorItemBinder = { view: View, text: String ->
    view.findViewById<TextView>(R.id.title)?.setText(text)
}

/** The camera selector's row binder, under the name the settings observer uses. */
val CameraSelectorLambda2: (View, String) -> Unit = { view, text -> cameraSelectorItemBinder(view, text) }
