package app.screen.master.sourcesettings

import android.view.LayoutInflater
import android.view.ViewGroup
import com.recngo.release.R

/**
 * Same contract as the camera row inflater: inflate against the parent without attaching.
 */
private fun transitionSelectorItemInflater(inflater: LayoutInflater) =
    { parent: ViewGroup ->
        inflater.inflate(R.layout.transition_selector_item, parent, false)
    }

/** The camera selector's popup row inflater, under the name the settings observer uses. */
fun CameraSelectorLambda3(inflater: LayoutInflater) = transitionSelectorItemInflater(inflater)
