package app.screen.master.sourcesettings

import android.view.LayoutInflater
import android.view.ViewGroup
import com.recngo.release.R

/**
 * attachToRoot is false because the list container adds the row itself; the parent only supplies
 * layout params.
 */
private fun LayoutInflater.cameraSelectorItemInflater() = { parent: ViewGroup ->
    inflate(R.layout.camera_type_selection, parent, false)
}

/** The camera selector's row inflater, under the name the settings observer uses. */
fun CameraSelectorLambda1(inflater: LayoutInflater) = inflater.cameraSelectorItemInflater()
