package app.screen.master.control

import androidx.annotation.DrawableRes
import domain.model.Transition

/** Icon of a transition type in the transition spinner; the app's drawables hold none. */
@DrawableRes
fun transitionIcon(type: Transition.TransitionType?): Int? = null
