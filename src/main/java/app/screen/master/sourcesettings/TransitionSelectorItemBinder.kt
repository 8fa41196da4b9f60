package app.screen.master.sourcesettings

import android.view.View
import android.widget.TextView
import com.recngo.release.R

/**
 * A missing title view leaves the row untouched instead of throwing.
 */
private val transitionSelectorItemBinder = { view: View, item: String ->
    view.findViewById<TextView>(R.id.title)?.setText(item)
}

/** The camera selector's popup row binder, under the name the settings observer uses. */
val CameraSelectorLambda4: (View, String) -> Unit = { view, text -> transitionSelectorItemBinder(view, text) }
